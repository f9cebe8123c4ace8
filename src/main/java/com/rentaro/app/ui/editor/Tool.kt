package com.rentaro.app.ui.editor

/** Editor rail tools, each with a display label and an icon name. */
enum class Tool(val label: String, val icon: String) {
    /**
     * Icon names differ from labels (STYLE uses "Palette"), so renaming a label leaves its icon
     * unchanged.
     */
    CAPTIONS("Captions", "Captions"),
    STYLE("Style", "Palette"),
    TEXT("Text", "Type"),
    ELEMENTS("Elements", "Shapes"),
    AUDIO("Audio", "Music2"),
    AI_TOOLS("AI tools", "Bot"),
    AI_EDIT("AI edit", "Clapperboard"),
    MEDIA("Media", "Film"),
    ADJUST("Adjust", "SlidersHorizontal"),
    POSITION("Position", "Move"),
    MOVE_VIDEO("Move video", "Scaling"),
    LAYERS("Layers", "Layers"),
}
