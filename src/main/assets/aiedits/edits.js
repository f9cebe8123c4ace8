// Stand-in for the AI-edit engine script (not in the first commit; the engine is not rebuilt).
// EditsEngine runs it on QuickJS and calls __rentaroEdits.<name> with JSON text; each answer is
// plain and computed from what it is given:
//  plan(ask)      the edit plan for the words: sentences become scenes, each opening on a short
//                 zoom, and each sentence's longest word (or a word the reading weights) is
//                 emphasised. Answers { render, state, kept }.
//  setRender/frame  one frame of a render as the nodes EditsRenderer lays out and paints: the
//                 footage (zoomed at a scene's start) and the scene's words as a caption, the
//                 emphasised ones larger in the accent colour.
//  kesarAsk       the shown words as caption pages with their content sig (as KesarPlans.sig);
//  footage        a footage reading kept as the project's footage entry;
//  panel, revise, kesarUi, templatesFor, music: no detail, no revision, no music of their own.
var __catalogue = null, __render = null;

function __sentences(words) {
  var out = [], cur = [];
  for (var i = 0; i < words.length; i++) {
    var w = words[i], next = words[i + 1];
    cur.push(w);
    if (!next || /[.!?]$/.test(w.text) || next.start - w.end > 0.6) { out.push(cur); cur = []; }
  }
  return out;
}

/** FNV-1a over "id|text" per word and a separator per page, as KesarPlans.sig. */
function __sig(pages) {
  var h = 0x811c9dc5 | 0;
  function eat(s) { for (var i = 0; i < s.length; i++) h = Math.imul(h ^ s.charCodeAt(i), 0x01000193); }
  pages.forEach(function (p) { p.forEach(function (w) { eat(w.id + "|" + w.text); }); eat("|"); });
  return pages.length + ":" + (h >>> 0).toString(36);
}

var __rentaroEdits = {
  setCatalogue: function (c) { __catalogue = JSON.parse(c); },

  plan: function (askJson) {
    var ask = JSON.parse(askJson), words = ask.words || [];
    if (!words.length) return JSON.stringify({ error: "no words to edit" });
    var weights = (ask.analysis && ask.analysis.emphasis) || {};
    var scenes = __sentences(words).map(function (s) {
      var top = s[0];
      s.forEach(function (w) {
        var a = (weights[w.id] || 0) * 100 + w.text.length, b = (weights[top.id] || 0) * 100 + top.text.length;
        if (a > b) top = w;
      });
      return { start: s[0].start, end: s[s.length - 1].end, words: s.map(function (w) { return w.id; }), emphasis: top.id, zoom: 1.12 };
    });
    var saved = ask.saved || null;
    var state = { edits: (saved && saved.edits) || {}, emphasis: scenes.map(function (s) { return s.emphasis; }) };
    var render = {
      look: ask.lookId, accent: "#FFD400", words: words,
      footage: ask.footage || null, aspect: ask.aspect || 0.5625,
      plan: { scenes: scenes }
    };
    return JSON.stringify({ render: render, state: state, kept: !!saved && JSON.stringify(saved) === JSON.stringify(state) });
  },

  setRender: function (j) { __render = JSON.parse(j); },

  frame: function (fj) {
    var f = JSON.parse(fj), r = __render, nodes = [];
    if (!r) return "[]";
    var t = f.t, w = f.width, h = f.height, byId = {};
    r.words.forEach(function (x) { byId[x.id] = x; });
    var scene = null;
    r.plan.scenes.forEach(function (s) { if (t >= s.start - 0.05 && t <= s.end + 0.3) scene = s; });
    // A zoom in at the scene's start, settling over 0.8 s.
    var z = scene ? 1 + (scene.zoom - 1) * Math.max(0, 1 - (t - scene.start) / 0.8) : 1;
    if (f.background !== "none") nodes.push({ t: "div", s: { position: "absolute", left: 0, top: 0, width: w + "px", height: h + "px", backgroundColor: "#000000" } });
    nodes.push({ t: "rentaro-footage", a: { "data-ft": t }, s: { position: "absolute", left: 0, top: 0, width: w + "px", height: h + "px", transform: "scale(" + z + ")" } });
    if (scene) {
      var size = Math.round(h * 0.045), kids = [];
      scene.words.forEach(function (id) {
        var x = byId[id];
        if (!x) return;
        var em = id === scene.emphasis;
        kids.push({ t: "span", s: { color: em ? r.accent : "#FFFFFF", fontSize: (em ? size * 1.5 : size) + "px" }, c: [x.text] }, " ");
      });
      nodes.push({ t: "div", a: { "data-caption": scene.words[0] }, s: {
        position: "absolute", left: (w * 0.08) + "px", width: (w * 0.84) + "px", top: (h * 0.72) + "px",
        textAlign: "center", fontFamily: "sans-serif", fontWeight: 800, lineHeight: 1.2,
        textShadow: "0px 2px 6px #000000" }, c: kids });
    }
    return JSON.stringify(nodes);
  },

  panel: function () { return "{}"; },
  revise: function () { return "{}"; },
  kesarAsk: function (askJson) {
    var pages = __sentences(JSON.parse(askJson).words || []).map(function (s) {
      return s.map(function (w) { return { id: w.id, text: w.text }; });
    });
    return JSON.stringify({ sig: __sig(pages), captions: pages });
  },
  kesarUi: function () { return "{}"; },
  templatesFor: function () { return JSON.stringify({ templates: ((__catalogue && __catalogue.rows) || []).length }); },
  music: function () { return "{}"; },
  footage: function (askJson) {
    var a = JSON.parse(askJson), rd = a.reading || {};
    return JSON.stringify({ v: 1, key: rd.key, cuts: rd.cuts || [], shots: rd.shots || [], tone: rd.tone });
  },
  lookIds: function () { return JSON.stringify(["chamak", "kesar"]); }
};
