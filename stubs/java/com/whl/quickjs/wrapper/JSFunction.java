/*
 * Stand-in for the QuickJS Android wrapper (com.whl.quickjs), running on Mozilla Rhino.
 */
package com.whl.quickjs.wrapper;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/** A JavaScript function, called with the object it was read from as `this`. */
public class JSFunction extends JSObject {
    private final Scriptable thisObject;

    JSFunction(QuickJSContext context, Function fn, Scriptable thisObject) {
        super(context, fn);
        this.thisObject = thisObject;
    }

    /** Calls the function; Java arguments become JavaScript values and the result comes back as Java. */
    public Object call(Object... args) {
        return context.run(cx -> {
            Object[] jsArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) jsArgs[i] = context.toJs(args[i]);
            Object r = ((Function) value).call(cx, context.scope, thisObject == null ? context.scope : thisObject, jsArgs);
            return context.toJava(r, null);
        });
    }
}
