package com.rentaro.core.model

import kotlinx.serialization.Serializable

/** The durable project record: media, transcript, captions, style and canvas. */
@Serializable
data class Project(
    val id: String,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
    val sourcePath: String,
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val transcript: Transcript? = null,
    val captions: List<CaptionLine> = emptyList(),
    val style: CaptionStyle = CaptionStyle(),
    val aspect: Aspect = Aspect.PORTRAIT_9_16,
    /** Source frame rate (frames per second). 0 = unknown. */
    val fps: Float = 0f,
    val matte: MatteRef? = null,
    val lastExportPath: String? = null,
    /** Motion-graphics items. Empty by default. */
    val graphics: List<GraphicsInstance> = emptyList(),
    /** Whole-scene canvas (the canvas under everything). */
    val canvas: ProjectCanvas = ProjectCanvas(),
    /** Time editing state. */
    val timeline: Timeline = Timeline(),
    /** Editing tools state. */
    val tools: EditTools = EditTools(),
    /** AI Edit state. */
    val aiEdit: AiEdit = AiEdit(),
    /** Persisted repaint strokes for the cutout mask. */
    val cutoutFixes: List<CutoutStroke> = emptyList(),
    /** Room camera state. */
    val room: RoomCamera = RoomCamera(),
    /** Where this project came from. Defaulted, so older projects still decode. */
    val origin: ProjectOrigin = ProjectOrigin(),
)
