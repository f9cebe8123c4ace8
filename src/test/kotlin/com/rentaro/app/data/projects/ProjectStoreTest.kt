/*
 * Tests ProjectStore with files in the cache folder and metadata registered for the retriever. A
 * project made from a video is copied into its own folder and read back by a new store, and the
 * same file again becomes a numbered copy. An unreadable video is either refused at stage or
 * committed for the editor and cleared by a later store's discardStandIns.
 */
package com.rentaro.app.data.projects

import android.app.Application
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProjectStoreTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Bytes 0, 1, 2 and so on wrap around as signed bytes, so the copy check compares content that
     * differs from byte to byte, not zeros.
     */
    private fun video(name: String, size: Int) = File(app.cacheDir, name).apply { writeBytes(ByteArray(size) { it.toByte() }) }

    /** What the platform's retriever reports for the project's copy of the video. */
    private fun readable(id: String, durationMs: Long, w: Int, h: Int) {
        // Registered on the path of the project's copy, projects/<id>/source.mp4, so it must be
        // called with the id create will choose, and before create.
        val path = File(app.filesDir, "projects/$id/source.mp4").path
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "$durationMs")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "$w")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "$h")
    }

    @Test fun aProjectMadeFromAVideoIsReadBackAfterARestart() = runBlocking {
        val file = video("clip one.mp4", 2048)
        // The id is f_, then the file size 2048, then _, then the name with its space turned into
        // an underscore.
        readable("f_2048_clip_one.mp4", 12_500, 1080, 1920)
        val p = ProjectStore(app).create(Uri.fromFile(file))
        assertEquals("f_2048_clip_one.mp4", p.id)
        assertEquals("clip one", p.title)
        assertEquals(12_500L, p.durationMs)
        assertEquals(1080 to 1920, p.width to p.height)
        assertArrayEquals(file.readBytes(), File(p.sourcePath).readBytes())

        val next = ProjectStore(app)
        assertEquals(p, next.get(p.id))
        assertEquals(listOf(p), next.projects.value)
        // The same file again is a new project beside the first, not the first overwritten.
        val again = next.create(Uri.fromFile(video("clip one.mp4", 2048)))
        assertEquals("clip one (2)", again.title)
        assertEquals(p.id, again.origin.copyOf)
        assertEquals(2, next.projects.value.size)
    }

    @Test fun anUnreadableVideoIsRefusedOrKeptAsAStandInThatTheNextRunClears() = runBlocking {
        val store = ProjectStore(app)
        val missing = assertThrows(IOException::class.java) {
            runBlocking { store.stage(Uri.fromFile(File(app.cacheDir, "gone.mp4"))) }
        }
        assertEquals(FILE_READ_MSG, missing.message)

        // A file the retriever can't read still opens the editor, on its error screen.
        val committed = store.commitForEditor(store.stage(Uri.fromFile(video("broken.mp4", 512))))
        assertEquals(FILE_READ_MSG, committed.unreadable)
        // The store that committed the project keeps it for the rest of its run, so it discards
        // none.
        assertEquals(0, store.discardStandIns())
        assertNotNull(store.get(committed.project.id))

        // A new store, as at the next start, removes the one unreadable project, after which a get
        // finds nothing.
        assertEquals(1, ProjectStore(app).discardStandIns())
        assertNull(ProjectStore(app).get(committed.project.id))
    }
}
