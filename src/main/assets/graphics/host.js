// Stand-in for the graphics engine's host script (not in the first commit; the engine is not
// rebuilt). GraphicsEngine evaluates it in each QuickJS host and calls the globals below:
//   __rentaroRegister(id, module)  keeps a loaded template module ({ default: template });
//   __rentaroMeta(id)              the template's meta as JSON (TemplateMeta.parse reads it);
//   __rentaroDraw(args)            one frame as the op stream GraphicRenderer reads: a JSON array
//                                  of nodes { t, s, c }. The r3 answer table the engine splices in
//                                  under "answer" is not read; the reply is a plain array, so the
//                                  engine clears its answer.
// A template module lists params (with defaults) and solid shapes in fractions of its frame; a
// shape with `text` writes that field's value in it.
var __templates = {};

globalThis.__rentaroRegister = function (id, mod) {
  __templates[id] = (mod && mod["default"]) || {};
};

globalThis.__rentaroMeta = function (id) {
  var t = __templates[id];
  if (!t) return null;
  var params = t.params || [];
  var elements = [];
  for (var i = 0; i < params.length; i++) {
    if (params[i].type === "text") elements.push({ key: params[i].key, label: params[i].label });
  }
  var meta = {
    id: id, name: t.name || id, category: t.category || "text",
    backdrop: false, fullBleed: false,
    defaultDurationMs: t.defaultDurationMs || 4000,
    defaultBox: t.defaultBox || { xPercent: 50, yPercent: 50, widthPercent: 80 },
    fonts: [], elements: elements, params: params
  };
  return JSON.stringify(meta);
};

/** The draw args. */
function __readArgs(s) {
  return JSON.parse(s);
}

globalThis.__rentaroDraw = function (argsJson) {
  var a = __readArgs(argsJson);
  var t = __templates[a.id];
  if (!t) return "[]";
  var values = {};
  var params = t.params || [];
  for (var i = 0; i < params.length; i++) values[params[i].key] = params[i]["default"];
  for (var k in (a.params || {})) if (a.params[k] !== null && a.params[k] !== undefined) values[k] = a.params[k];
  var w = a.width, h = a.height;
  // In over the first 300 ms, out over the last 300 ms.
  var tm = a.timeMs || 0, dur = a.durationMs || t.defaultDurationMs || 4000;
  var fade = Math.max(0, Math.min(1, Math.min(tm / 300, (dur - tm) / 300)));
  var nodes = [];
  var shapes = t.shapes || [];
  for (var j = 0; j < shapes.length; j++) {
    var sh = shapes[j];
    var style = {
      position: "absolute", left: (sh.x * w) + "px", top: (sh.y * h) + "px",
      width: (sh.w * w) + "px", height: (sh.h * h) + "px",
      backgroundColor: String(values[sh.fill] || "#333333"), opacity: fade,
      display: "flex", alignItems: "center", justifyContent: "center",
      color: String(values[sh.ink] || "#FFFFFF"), fontFamily: "sans-serif", fontWeight: 700,
      fontSize: (sh.size * w) + "px", textAlign: "center", whiteSpace: "nowrap", overflow: "hidden"
    };
    if (sh.round) style.borderRadius = (sh.round * sh.h * h) + "px";
    var node = { t: "div", a: { "data-part": sh.text || ("shape" + j) }, s: style, c: [] };
    if (sh.text && values[sh.text] !== undefined) node.c.push(String(values[sh.text]));
    nodes.push(node);
  }
  return JSON.stringify(nodes);
};
