package com.rentaro.app.ui.clips

import android.app.Activity
import android.content.Context
import android.util.Log

import androidx.activity.ComponentActivity

import com.rentaro.app.ui.editor.preview.EditPlayer

import kotlinx.coroutines.delay

// Capture the editor, close the first-visit tour if it is showing, log how many frames the
// preview drew, and capture the editor again.
suspend fun runEditorTourShots(act: Activity, frames0: Int) {
    ClipsShots.shot(act, "10_editor", 6000)
    // The tour shows until it has been seen; a back press closes it.
    val dismissed = act.getSharedPreferences("rentaro_tour", Context.MODE_PRIVATE).getBoolean("rentaro_tour_seen_editor_mobile", false)
    // This only reads the flag; closing the tour here does not set it.
    if (!dismissed) {
        (act as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        Log.i("RentaroClips", "clips edit: the tour closed")
    }
    // Wait up to 15 s for the preview to draw a new frame.
    var waited = 0L
    // This polls every 250 ms, at most 60 times, and stops as soon as the count moves off frames0.
    while (EditPlayer.framesShown.get() == frames0 && waited < 15000) { kotlinx.coroutines.delay(250); waited += 250 }
    val drawn = EditPlayer.framesShown.get() - frames0
    // A count of 0 means the 15 s wait ran out without a new frame.
    Log.i("RentaroClips", "clips edit: preview frames drawn=$drawn" + if (drawn == 0) " (NONE after 15 s)" else "")
    // The second capture happens even when no frame was drawn.
    ClipsShots.shot(act, "10b_editor_after_tour", 1500)
    Log.i("RentaroClips", "clips steps done")
}
