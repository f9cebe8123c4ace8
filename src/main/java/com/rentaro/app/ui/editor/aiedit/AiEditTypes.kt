package com.rentaro.app.ui.editor.aiedit

// The types the AI edit panel's effect and media pickers (AdjustEffectsPanel.kt) are declared over.
// Those pickers draw nothing yet, so the types carry no members.

/** Which AI edit an effects panel is for. */
class AiEditMode

/** What an adjust effect takes its reference from. */
class AdjustReferenceTarget

/** A photo or clip handed to an AI effect. */
class AiMediaRef

/** A ready-made AI effect. */
class AiEffectPreset

/** An item of the curated media library. */
class AiCuratedItem

/** A thumbnail in the media library. */
class AiLibraryThumb

/** A shot in the media library. */
class AiLibraryShot

/** Gives the video a render preview plays. */
interface RenderVideoProvider
