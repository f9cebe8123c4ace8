package com.rentaro.app.ui.editor

import android.net.Uri
import com.rentaro.app.AppGraph
import com.rentaro.app.RentaroApp
import com.rentaro.app.ai.SmallClip
import com.rentaro.app.ui.ScreenRule
import com.rentaro.core.edit.CaptionEdits
import com.rentaro.core.model.Project
import com.rentaro.core.model.TWord
import com.rentaro.core.model.Transcript
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

/**
 * Mounts EditorScreen as MainActivity's editor/{id} route does: the app's own graph, a project made
 * from a picked (small, real) video through the project store, with a transcript broken into
 * caption lines and saved. Use as `@get:Rule val chain = editor.chain`, then `editor.open()`.
 * Remote calls reach the servers' stand-in; the user has seen the editor's first-run tour.
 * Robolectric's default screen is small: a class may set `@Config(qualifiers = "w400dp-h860dp-xxhdpi")`.
 */
class EditorRule {
    val screen = ScreenRule()
    val chain get() = screen.chain
    val compose get() = screen.compose
    val app get() = RuntimeEnvironment.getApplication() as RentaroApp
    val graph: AppGraph get() = app.graph
    var backs = 0
    val server: StandInServer = StandInServer.start()

    /** A signed-in user on the free plan, as the app reaches the editor. */
    fun signIn(email: String = "eda@mail.example") = runBlocking { graph.auth.signUp(email, "secret-7") }

    /** "Hello there friends. See you soon." over the clip's one second, three words a line. */
    fun project(words: List<TWord> = WORDS): Project = runBlocking {
        val picked = File(app.cacheDir, "talk.mp4")
        // The retriever answers for the project's own copy of the video (the store probes that).
        SmallClip.at(File(app.filesDir, "projects/f_64_talk.mp4/source.mp4"))
        SmallClip.at(picked)
        val p = graph.projects.create(Uri.fromFile(picked))
        graph.projects.save(CaptionEdits.rebreak(p.copy(transcript = Transcript(words)), 3))
    }

    fun open(p: Project = project()): Project {
        app.getSharedPreferences("rentaro_tour", 0).edit().putBoolean("rentaro_tour_seen_editor_mobile", true).commit()
        compose.setContent { EditorScreen(graph, p) { backs++ } }
        compose.waitForIdle()
        return p
    }

    companion object {
        val WORDS = listOf("Hello", "there", "friends.", "See", "you", "soon.")
            .mapIndexed { i, w -> TWord("w$i", w, i * 150L, i * 150L + 120) }
    }
}
