// Stand-in template module (served by stubs/server/standin/AiStandIns.kt as a graphics pack file):
// a plain label, one short word on a rounded solid shape.
export default {
  name: "Plain label", category: "decor",
  defaultBox: { xPercent: 75, yPercent: 20, widthPercent: 35 }, defaultDurationMs: 2500,
  params: [
    { type: "text", key: "label", label: "Label", default: "NEW", maxLength: 12 },
    { type: "color", key: "box", label: "Shape", default: "#DC2626" },
    { type: "color", key: "ink", label: "Text", default: "#FFFFFF" }
  ],
  shapes: [{ x: 0.05, y: 0.3, w: 0.9, h: 0.4, fill: "box", text: "label", ink: "ink", size: 0.2, round: 0.2 }]
};
