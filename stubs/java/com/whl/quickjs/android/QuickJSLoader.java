/*
 * Stand-in for the QuickJS Android wrapper (com.whl.quickjs), which no registry serves: the
 * members the project calls, running the scripts on Mozilla Rhino (org.mozilla:rhino).
 */
package com.whl.quickjs.android;

/** Loads the JavaScript engine before the first context; Rhino is plain Java, so nothing is loaded. */
public final class QuickJSLoader {
    private QuickJSLoader() {}

    public static void init() {}
}
