// Stand-in for the graphics engine's rules script (not in the first commit; the engine is not
// rebuilt). GraphicsEngine.rules(name, ...) calls __rentaroRules[name] on its background host,
// where host.js keeps the loaded template modules (__templates). Each rule answers in the form
// its caller parses, computed plainly from its arguments:
//  placing    besideSpeaker, belowFace, belowFaceAt, clearOfCaptions, popSpot, paintedRect -> a box
//             {xPercent, yPercent, widthPercent} (yPercent is the box's centre);
//  looks      lookPalette (caption colours -> palette), lookColours (palette -> colour params);
//  filling    fillableFields, rulesFill, suggestForMoment, aiExamples, catMs, graphicName, graphicAbout;
//  planning   momentPlan (sentences -> plans), asEditor (plans -> graphics), placeMoments;
//  editing    editBody, editApply, swapBase, swapAgain, editApplyAgain; svgAspect.
(function () {
  function P(s) { return typeof s === "string" ? JSON.parse(s) : s; }
  function J(v) { return JSON.stringify(v); }
  function tpl(id) { return (typeof __templates !== "undefined" && __templates[id]) || null; }
  function params(id) { var t = tpl(id); return (t && t.params) || []; }
  function textKeys(id) { return params(id).filter(function (p) { return p.type === "text"; }); }
  function clamp(v, lo, hi) { return Math.max(lo, Math.min(hi, v)); }
  /** The box's height in frame percent: width x design height / width x frame aspect (square designs). */
  function boxH(b, shape, frame) { return b.widthPercent / (shape || 1) * (frame || 1); }
  function box(x, y, w) { return { xPercent: x, yPercent: y, widthPercent: w }; }
  /** Moves [b] up or down so it stays clear of the band top..bottom. */
  function clear(b, shape, frame, top, bottom) {
    var h = boxH(b, shape, frame), t = b.yPercent - h / 2, e = b.yPercent + h / 2;
    if (e <= top || t >= bottom) return b;
    var up = top - h / 2 - 1, down = bottom + h / 2 + 1;
    var y = (up - h / 2 >= 0 || down + h / 2 > 100) ? up : down;
    return box(b.xPercent, clamp(y, h / 2, 100 - h / 2), b.widthPercent);
  }
  /** Keeps [b] below the top third of the frame, where a face sits. */
  function belowFace(b, shape, frame, faceBottom) {
    var h = boxH(b, shape, frame), line = faceBottom > 0 ? faceBottom : 35;
    return b.yPercent - h / 2 >= line ? b : box(b.xPercent, clamp(line + h / 2, h / 2, 100 - h / 2), b.widthPercent);
  }
  function hex(c) { return /^#[0-9a-fA-F]{6}$/.test(c) ? c.toUpperCase() : "#FFFFFF"; }
  function dark(c) {
    var n = parseInt(hex(c).slice(1), 16);
    return (0.299 * (n >> 16 & 255) + 0.587 * (n >> 8 & 255) + 0.114 * (n & 255)) < 128;
  }
  /** Sentences: words split after . ! ? or at a pause over 0.6 s. */
  function sentences(words) {
    var out = [], cur = [];
    for (var i = 0; i < words.length; i++) {
      var w = words[i], next = words[i + 1];
      cur.push(w);
      if (!next || /[.!?]$/.test(w.text) || next.start - w.end > 0.6) { out.push(cur); cur = []; }
    }
    return out;
  }
  function fit(text, max) {
    if (!max || text.length <= max) return text;
    var cut = text.slice(0, max), sp = cut.lastIndexOf(" ");
    return sp > 0 ? cut.slice(0, sp) : cut;
  }
  /** Each text field takes the next words that fit. */
  function fillFrom(id, line, keys) {
    var ws = String(line).split(/\s+/).filter(Boolean), at = 0, out = {};
    textKeys(id).forEach(function (f) {
      if (keys && keys.indexOf(f.key) < 0) return;
      var s = fit(ws.slice(at).join(" "), f.maxLength || 60);
      if (s) { out[f.key] = s; at += s.split(" ").length; }
    });
    return out;
  }

  globalThis.__rentaroRules = {
    besideSpeaker: function (id, shape, frame, ask) {
      var a = P(ask), sp = a.speaker, w = Math.min(45, a.max || 45);
      // Beside the speaker on the side with more room, else on the preferred side.
      var side = sp ? ((sp.left > 100 - sp.right) ? "left" : "right") : (a.prefer || "right");
      var b = box(side === "left" ? w / 2 + 3 : 100 - w / 2 - 3, 40, w);
      if (a.captions) b = clear(b, shape, frame, a.captions.top, a.captions.bottom);
      b.side = side;
      return J(b);
    },
    belowFace: function (b, shape, frame) { return J(belowFace(P(b), shape, frame, 0)); },
    belowFaceAt: function (b, shape, frame, faceBottom) { return J(belowFace(P(b), shape, frame, faceBottom)); },
    clearOfCaptions: function (b, shape, frame, top, bottom) { return J(clear(P(b), shape, frame, top, bottom)); },
    paintedRect: function (id, b, shape, frame) {
      var x = P(b), h = boxH(x, shape, frame);
      return J({ left: x.xPercent - x.widthPercent / 2, right: x.xPercent + x.widthPercent / 2,
        top: x.yPercent - h / 2, bottom: x.yPercent + h / 2 });
    },
    popSpot: function (id, shape, frame, opts) {
      var o = P(opts), w = o.min || 30, b = box(50, 25, w);
      if (o.head) b = belowFace(b, shape, frame, o.head.bottom);
      if (o.captions) b = clear(b, shape, frame, o.captions.top, o.captions.bottom);
      // Away from graphics already painted there: the other half of the frame.
      (o.busy || []).forEach(function (r) {
        if (r && b.xPercent + w / 2 > r.left && b.xPercent - w / 2 < r.right) b.xPercent = (r.left + r.right) / 2 < 50 ? 100 - w / 2 - 3 : w / 2 + 3;
      });
      return J(b);
    },
    lookPalette: function (text, accent) {
      return J({ text: hex(text), accent: hex(accent), ink: dark(accent) ? "#FFFFFF" : "#111111" });
    },
    lookColours: function (id, palette) {
      var pal = P(palette), t = tpl(id), out = {};
      if (!t) return "{}";
      // A shape's fill takes the accent and its text the ink that reads on it.
      (t.shapes || []).forEach(function (s) {
        if (s.fill && !(s.fill in out)) out[s.fill] = pal.accent;
        if (s.ink && !(s.ink in out)) out[s.ink] = pal.ink;
      });
      return J(out);
    },
    fillableFields: function (ps) {
      return J(P(ps).filter(function (p) { return p.type === "text"; })
        .map(function (p) { return { key: p.key, type: p.type, label: p.label, maxLength: p.maxLength || 60 }; }));
    },
    rulesFill: function (id, line, keys) { return J(fillFrom(id, line, P(keys))); },
    suggestForMoment: function (moment, n) {
      var m = P(moment) || {}, label = String(m.label || m.text || "");
      var ids = Object.keys(__templates || {});
      // A short label (a word or two) on the label, a longer one as a title.
      ids.sort(function (a, b) { return (a === "plain_label" ? 0 : 1) - (b === "plain_label" ? 0 : 1); });
      if (label.split(/\s+/).length > 2) ids.reverse();
      return J(ids.slice(0, Math.max(1, n | 0)).map(function (id) { return { id: id, params: fillFrom(id, label) }; }));
    },
    aiExamples: function (id) {
      return J(textKeys(id).map(function (f) { return "Change the " + f.label.toLowerCase() + " to something shorter"; })
        .concat(["Make it blue"]));
    },
    catMs: function (id) { var t = tpl(id); return String((t && t.defaultDurationMs) || 3000); },
    graphicName: function (id) { var t = tpl(id); return t ? t.name : id; },
    graphicAbout: function (id) {
      var t = tpl(id);
      return t ? t.name + " with " + textKeys(id).map(function (f) { return f.label; }).join(", ") : "";
    },
    svgAspect: function (svg) {
      var m = /viewBox\s*=\s*["']\s*[-\d.]+[\s,]+[-\d.]+[\s,]+([\d.]+)[\s,]+([\d.]+)/.exec(String(svg));
      return m && +m[2] > 0 ? String(+m[1] / +m[2]) : null;
    },
    momentPlan: function (input) {
      var a = P(input), emph = (a.analysis && a.analysis.emphasis) || {}, busy = a.busy || [], plans = [];
      sentences(a.words || []).forEach(function (s, i) {
        var start = s[0].start, end = s[s.length - 1].end;
        if (busy.some(function (b) { return start < b.end && end > b.start; })) return;
        var top = s.filter(function (w) { return emph[w.id] || w.marked; })[0];
        var text = s.map(function (w) { return w.text; }).join(" ");
        // The first sentence gets a title, an emphasised word a label, the rest nothing.
        if (i === 0) plans.push({ tpl: "plain_title", start: start, end: end, label: fit(text, 32), params: fillFrom("plain_title", text) });
        else if (top) plans.push({ tpl: "plain_label", start: top.start, end: Math.max(end, top.start + 1.5), label: top.text, params: { label: fit(top.text.toUpperCase(), 12) } });
      });
      return J(plans);
    },
    asEditor: function (byId, opts) {
      var plans = P(byId), o = P(opts), made = [], taken = (o.existing || []).slice();
      plans.forEach(function (m, i) {
        var s = o.out[String(Math.round(m.start * 1000))], e = o.out[String(Math.round(m.end * 1000))];
        if (s === null || s === undefined) return;
        if (e === null || e === undefined || e <= s) e = s + 2500;
        e = Math.min(e, o.endMs || e);
        var b = (o.boxes || {})[m.tpl] || box(50, 50, 80);
        var cap = o.captions;
        if (cap) b = clear(b, (o.aspects || {})[m.tpl] || 1, cap.frameAspect, cap.top, cap.bottom);
        var z = taken.filter(function (g) { return g.startMs < e && g.startMs + g.durationMs > s; }).length;
        var g = { id: "plan" + i + "_" + s, templateId: m.tpl, startMs: s, durationMs: e - s, box: b, params: m.params || {}, z: z };
        taken.push(g); made.push(g);
      });
      return J(made);
    },
    placeMoments: function (moments, words) {
      var ws = P(words), byId = {};
      ws.forEach(function (w) { byId[w.id] = w; });
      return J(P(moments).map(function (m) {
        var first = byId[m.fromId] || byId[m.atId] || ws[0] || { startMs: 0, endMs: 0 };
        var last = byId[m.toId] || first;
        return { startMs: first.startMs, endMs: Math.max(last.endMs, first.startMs), label: m.label || first.text || "", kind: m.kind || "" };
      }));
    },
    editBody: function (id, graphic, request, spoken, videoMs, variant) {
      return J({ template: id, fields: textKeys(id), graphic: P(graphic), request: request, spoken: spoken, videoMs: videoMs, variant: !!variant });
    },
    editApply: function (id, current, edit) {
      var g = P(current), e = P(edit) || {}, values = e.values || {}, changed = [];
      g.params = g.params || {};
      for (var k in values) if (g.params[k] !== values[k]) { g.params[k] = values[k]; changed.push(k); }
      var out = { changed: changed, graphic: g };
      if (e.note) out.note = e.note;
      return J(out);
    },
    swapBase: function (swap, next) { var g = P(next); g.templateId = swap; return J(g); },
    swapAgain: function (id, current, request) { return J({ from: id, graphic: P(current), request: request }); },
    editApplyAgain: function (swap, base, edit) {
      return __rentaroRules.editApply(swap, base, edit);
    }
  };
})();
