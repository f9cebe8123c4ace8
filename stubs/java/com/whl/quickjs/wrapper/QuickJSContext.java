/*
 * Stand-in for the QuickJS Android wrapper (com.whl.quickjs), which no registry serves: the
 * members the project calls, running the scripts on Mozilla Rhino (org.mozilla:rhino) in its
 * interpreter. ES modules are turned into functions by a small rewrite of their import and
 * export statements; "bytecode" is the script text with a header, run again by execute().
 */
package com.whl.quickjs.wrapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/** One JavaScript context: a global scope with its modules. Use it from one thread at a time. */
public class QuickJSContext {

    /** Supplies module sources by name. */
    public abstract static class ModuleLoader {
        public abstract String getModuleStringCode(String moduleName);

        public abstract String moduleNormalizeName(String baseModuleName, String moduleName);
    }

    /** A loader that serves module source text. */
    public abstract static class DefaultModuleLoader extends ModuleLoader {}

    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected void onContextCreated(Context cx) {
            super.onContextCreated(cx);
            // Scripts run under Rhino's interpreter at its ES6 language level, which parses less
            // of modern JavaScript than QuickJS does, so syntax QuickJS accepts can fail here.
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setInterpretedMode(true);
        }
    };

    private static final String BYTECODE_HEADER = "rhino-script\n";

    interface Job<T> { T run(Context cx); }

    final ScriptableObject scope;
    private ModuleLoader moduleLoader;
    private int maxStackDepth = 0;
    private final Map<String, Scriptable> modules = new HashMap<>();

    private QuickJSContext() {
        Context cx = FACTORY.enterContext();
        try {
            scope = cx.initStandardObjects();
        } finally {
            Context.exit();
        }
        ScriptableObject.putProperty(scope, "globalThis", scope);
    }

    public static QuickJSContext create() {
        return new QuickJSContext();
    }

    <T> T run(Job<T> job) {
        Context cx = FACTORY.enterContext();
        try {
            if (maxStackDepth > 0) cx.setMaximumInterpreterStackDepth(maxStackDepth);
            return job.run(cx);
        } finally {
            Context.exit();
        }
    }

    /** The native stack in bytes; the interpreter takes it as a frame depth, about 1 KiB a frame. */
    public void setMaxStackSize(int bytes) {
        maxStackDepth = Math.max(64, bytes / 1024);
    }

    public void setModuleLoader(ModuleLoader loader) {
        moduleLoader = loader;
    }

    public JSObject getGlobalObject() {
        return new JSObject(this, scope);
    }

    /** Runs a script in the global scope and answers its value as Java. */
    public Object evaluate(String script, String fileName) {
        return run(cx -> toJava(cx.evaluateString(scope, script, fileName, 1, null), null));
    }

    /** Runs [script] as an ES module under [moduleName]; its imports come through the module loader. */
    public Object evaluateModule(String script, String moduleName) {
        return run(cx -> {
            module(cx, moduleName, script);
            return null;
        });
    }

    /** The script kept for [execute]; Rhino's interpreter reads source text, so that is what is kept. */
    public byte[] compile(String source, String fileName) {
        run(cx -> cx.compileString(source, fileName, 1, null));   // syntax errors show here, as a compile's would
        return (BYTECODE_HEADER + fileName + "\n" + source).getBytes(StandardCharsets.UTF_8);
    }

    public Object execute(byte[] code) {
        String text = new String(code, StandardCharsets.UTF_8);
        if (!text.startsWith(BYTECODE_HEADER)) throw new IllegalArgumentException("not a compiled script");
        int nl = text.indexOf('\n', BYTECODE_HEADER.length());
        return evaluate(text.substring(nl + 1), text.substring(BYTECODE_HEADER.length(), nl));
    }

    // ---------------------------------------------------------------- modules

    private static final Pattern IMPORT = Pattern.compile(
        "(?m)^[ \\t]*import\\s+(?:([\\w$]+)\\s*,?\\s*)?(?:\\{([^}]*)\\}|\\*\\s*as\\s+([\\w$]+))?\\s*(?:from\\s*)?[\"']([^\"']+)[\"'][ \\t]*;?");
    private static final Pattern EXPORT_FROM = Pattern.compile(
        "(?m)^[ \\t]*export\\s*(?:\\{([^}]*)\\}|\\*)\\s*from\\s*[\"']([^\"']+)[\"'][ \\t]*;?");
    private static final Pattern EXPORT_LIST = Pattern.compile("(?m)^[ \\t]*export\\s*\\{([^}]*)\\}[ \\t]*;?");
    private static final Pattern EXPORT_DEFAULT = Pattern.compile("(?m)^([ \\t]*)export\\s+default\\s+");
    private static final Pattern EXPORT_DECL = Pattern.compile(
        "(?m)^([ \\t]*)export\\s+(async\\s+function\\*?|function\\*?|const|let|var|class)\\s+([\\w$]+)");

    private Scriptable module(Context cx, String name, String source) {
        Scriptable cached = modules.get(name);
        if (cached != null) return cached;
        Scriptable exports = cx.newObject(scope);
        modules.put(name, exports);
        List<String> deps = new ArrayList<>();
        StringBuilder tail = new StringBuilder();
        String body = rewriteImports(source, deps);
        body = rewriteExports(body, deps, tail);
        // Unlike a real ES module, the body runs as plain function code: it is not strict unless
        // it says "use strict", and top-level `this` is the global scope, from the call below,
        // rather than undefined.
        String wrapped = "(function(__exports, __import) {\n" + body + "\n" + tail + "\n})";
        Function fn = (Function) cx.evaluateString(scope, wrapped, name, 0, null);
        BaseFunction importer = new BaseFunction() {
            @Override
            public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
                return load(c, name, Context.toString(args[0]));
            }
        };
        fn.call(cx, scope, scope, new Object[] {exports, importer});
        return exports;
    }

    private Scriptable load(Context cx, String base, String spec) {
        if (moduleLoader == null) throw new IllegalStateException("no module loader for " + spec);
        String name = moduleLoader.moduleNormalizeName(base, spec);
        Scriptable cached = modules.get(name);
        if (cached != null) return cached;
        return module(cx, name, moduleLoader.getModuleStringCode(name));
    }

    private static String rewriteImports(String src, List<String> deps) {
        Matcher m = IMPORT.matcher(src);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String ns = "__m" + deps.size();
            deps.add(m.group(4));
            // Each import becomes a var copied from the loaded module's exports at the point where
            // the statement stood. ES modules give live bindings instead, so here a later change
            // to an exported variable is not seen by the importer.
            StringBuilder r = new StringBuilder("var ").append(ns).append(" = __import(").append(quote(m.group(4))).append(");");
            if (m.group(1) != null) r.append(" var ").append(m.group(1)).append(" = ").append(ns).append(".default;");
            if (m.group(3) != null) r.append(" var ").append(m.group(3)).append(" = ").append(ns).append(";");
            if (m.group(2) != null) {
                for (String part : m.group(2).split(",")) {
                    String p = part.trim();
                    if (p.isEmpty()) continue;
                    String[] ab = p.split("\\s+as\\s+");
                    r.append(" var ").append(ab.length > 1 ? ab[1].trim() : ab[0]).append(" = ").append(ns).append(".").append(ab[0].trim()).append(";");
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(r.toString()));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String rewriteExports(String src, List<String> deps, StringBuilder tail) {
        Matcher m = EXPORT_FROM.matcher(src);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String ns = "__m" + deps.size();
            deps.add(m.group(2));
            StringBuilder r = new StringBuilder("var ").append(ns).append(" = __import(").append(quote(m.group(2))).append(");");
            if (m.group(1) == null) {
                r.append(" Object.keys(").append(ns).append(").forEach(function (k) { if (k !== 'default') __exports[k] = ").append(ns).append("[k]; });");
            } else {
                for (String part : m.group(1).split(",")) {
                    String p = part.trim();
                    if (p.isEmpty()) continue;
                    String[] ab = p.split("\\s+as\\s+");
                    r.append(" __exports.").append(ab.length > 1 ? ab[1].trim() : ab[0]).append(" = ").append(ns).append(".").append(ab[0].trim()).append(";");
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(r.toString()));
        }
        m.appendTail(out);
        src = out.toString();

        m = EXPORT_LIST.matcher(src);
        out = new StringBuffer();
        while (m.find()) {
            for (String part : m.group(1).split(",")) {
                String p = part.trim();
                if (p.isEmpty()) continue;
                String[] ab = p.split("\\s+as\\s+");
                tail.append("__exports.").append(ab.length > 1 ? ab[1].trim() : ab[0]).append(" = ").append(ab[0].trim()).append(";\n");
            }
            m.appendReplacement(out, "");
        }
        m.appendTail(out);
        src = out.toString();

        m = EXPORT_DECL.matcher(src);
        out = new StringBuffer();
        while (m.find()) {
            // Named exports reach __exports only in the tail, after the whole body has run. A
            // module that imports this one back while it is still running therefore finds an empty
            // object, where a real module cycle would already see hoisted function declarations.
            tail.append("__exports.").append(m.group(3)).append(" = ").append(m.group(3)).append(";\n");
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + m.group(2) + " " + m.group(3)));
        }
        m.appendTail(out);
        src = out.toString();

        return EXPORT_DEFAULT.matcher(src).replaceAll("$1__exports.default = ");
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // ---------------------------------------------------------------- values

    Object toJs(Object v) {
        if (v == null) return null;
        if (v instanceof JSObject) return ((JSObject) v).value;
        if (v instanceof Float) return ((Float) v).doubleValue();
        if (v instanceof String || v instanceof Number || v instanceof Boolean) return v;
        return Context.javaToJS(v, scope);
    }

    Object toJava(Object v, Scriptable owner) {
        if (v == null || v instanceof Undefined) return null;
        if (v instanceof ConsString || v instanceof CharSequence) return v.toString();
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof Boolean) return v;
        if (v instanceof Function) return new JSFunction(this, (Function) v, owner);
        if (v instanceof Scriptable) return new JSObject(this, (Scriptable) v);
        return v;
    }
}
