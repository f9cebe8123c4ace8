package com.rentaro.app.ui.editor

import com.rentaro.render.captions.CaptionTemplates

/**
 * The gate logic for waiting on the background removal: one rule, read by every surface
 * that has to know whether the cutout is needed and ready.
 */
object CutoutWait {

    enum class Kind {
        /** The cutout is being made. */
        CUTOUT,

        /** The cutout needs fixing. */
        FIX,
    }

    /** Do the lines need a PERSON, waiting on the cutout? */
    fun needed(ctl: EditorController): Boolean {
        // A line drawn behind the person needs the cutout, whatever the template.
        if (ctl.lines.any { line -> line.behind }) return true
        // Some templates need the cutout even when no line is marked behind.
        if (CaptionTemplates.needsCutout(ctl.project.style.templateId)) return true
        return false
    }

    /**
     * Do the lines need a person, AND is it ready yet?
     *
     * Null means: render freely — no person involved, the cutout is ready, or the cutout
     * failed. When no cutout has been started yet, this starts one and reports [Kind.CUTOUT].
     */
    fun gate(ctl: EditorController): Kind? {
        if (!needed(ctl)) return null
        return when (ctl.cutout) {
            is EditorController.Cutout.Ready -> null
            is EditorController.Cutout.Failed -> null
            EditorController.Cutout.None -> {
                // Reading the gate has a side effect: it starts the cutout when none exists yet.
                ctl.ensureCutout()
                Kind.CUTOUT
            }
            is EditorController.Cutout.Making -> Kind.CUTOUT
            is EditorController.Cutout.Waiting -> Kind.CUTOUT
        }
    }

}
