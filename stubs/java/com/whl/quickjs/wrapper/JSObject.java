/*
 * Stand-in for the QuickJS Android wrapper (com.whl.quickjs), running on Mozilla Rhino.
 */
package com.whl.quickjs.wrapper;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/** A JavaScript object of one [QuickJSContext]. */
public class JSObject {
    final QuickJSContext context;
    final Scriptable value;

    JSObject(QuickJSContext context, Scriptable value) {
        this.context = context;
        this.value = value;
    }

    /** The property [name] as an object, or null when it is not one. */
    public JSObject getJSObject(String name) {
        Object v = context.run(cx -> ScriptableObject.getProperty(value, name));
        return v instanceof Scriptable ? (JSObject) context.toJava(v, value) : null;
    }

    /** The property [name] as a function, or null when it is not one. */
    public JSFunction getJSFunction(String name) {
        Object v = context.run(cx -> ScriptableObject.getProperty(value, name));
        return v instanceof Function ? new JSFunction(context, (Function) v, value) : null;
    }

    /** Sets [name] to a function that calls [fn] with the arguments converted to Java. */
    public void setProperty(String name, JSCallFunction fn) {
        context.run(cx -> {
            BaseFunction f = new BaseFunction() {
                @Override
                public Object call(Context c, Scriptable scope, Scriptable thisObj, Object[] args) {
                    Object[] javaArgs = new Object[args.length];
                    for (int i = 0; i < args.length; i++) javaArgs[i] = context.toJava(args[i], null);
                    return context.toJs(fn.call(javaArgs));
                }
            };
            ScriptableObject.putProperty(value, name, f);
            return null;
        });
    }

    /** Rhino objects are garbage collected; there is nothing to free. */
    public void release() {}
}
