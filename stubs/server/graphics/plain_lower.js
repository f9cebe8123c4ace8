// Stand-in template module (served by stubs/server/standin/AiStandIns.kt as a graphics pack file):
// a plain lower third, a name on a dark box over a coloured bar with the role.
export default {
  name: "Plain lower third", category: "text",
  defaultBox: { xPercent: 50, yPercent: 70, widthPercent: 70 }, defaultDurationMs: 4000,
  params: [
    { type: "text", key: "name", label: "Name", default: "Your name", maxLength: 24 },
    { type: "text", key: "role", label: "Role", default: "What you do", maxLength: 32 },
    { type: "color", key: "box", label: "Box", default: "#111827" },
    { type: "color", key: "bar", label: "Bar", default: "#F59E0B" },
    { type: "color", key: "ink", label: "Text", default: "#FFFFFF" }
  ],
  shapes: [
    { x: 0, y: 0.55, w: 1, h: 0.25, fill: "box", text: "name", ink: "ink", size: 0.12 },
    { x: 0, y: 0.8, w: 0.7, h: 0.15, fill: "bar", text: "role", ink: "box", size: 0.07 }
  ]
};
