// Stand-in template module (served by stubs/server/standin/AiStandIns.kt as a graphics pack file):
// a plain title, one solid box with its text. graphics/host.js draws the shapes.
export default {
  name: "Plain title", category: "text",
  defaultBox: { xPercent: 50, yPercent: 30, widthPercent: 80 }, defaultDurationMs: 3000,
  params: [
    { type: "text", key: "title", label: "Title", default: "Your title", maxLength: 32 },
    { type: "color", key: "box", label: "Box", default: "#1D4ED8" },
    { type: "color", key: "ink", label: "Text", default: "#FFFFFF" }
  ],
  // Shapes in fractions of the graphic's frame; `text` names the field written in the shape.
  shapes: [{ x: 0, y: 0.3, w: 1, h: 0.4, fill: "box", text: "title", ink: "ink", size: 0.14 }]
};
