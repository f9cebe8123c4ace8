/*
 * Stand-in for the QuickJS Android wrapper (com.whl.quickjs), running on Mozilla Rhino.
 */
package com.whl.quickjs.wrapper;

/** A Java function set as a JavaScript property; arguments arrive as String, Double, Boolean or null. */
public interface JSCallFunction {
    Object call(Object... args);
}
