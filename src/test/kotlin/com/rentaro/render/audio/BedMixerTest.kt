/*
 * Tests the audio bed: EditRender.bed mixes a project's sound into a 48 kHz stereo WAV in a cache
 * folder, reuses it while the mix state is unchanged and deletes the older file once the state
 * changes. BedMixer.needed says whether a project's sound differs from the plain source.
 * BedMixer.mix writes what it can and names the sources it could not open.
 */
package com.rentaro.render.audio

import android.app.Application
import com.rentaro.app.render.EditRender
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.Project
import com.rentaro.core.model.ProjectCanvas
import com.rentaro.core.model.Timeline
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BedMixerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A 2-second project whose video path does not exist, with music off.
     */
    private val plain = Project("p", "take", 0, 0, "/nowhere.mp4", 2_000, 1080, 1920, timeline = Timeline(musicChoice = "off"))

    @Test fun `a muted edit's bed is mixed once into a full-length WAV and kept under its mix state`() {
        val dir = File(app.cacheDir, "beds")
        val muted = plain.copy(canvas = ProjectCanvas(videoSound = false))
        val first = EditRender.bed(app, muted, dir)!!
        assertEquals(2_000, first.durationMs); assertEquals(0, first.sources)
        // Reads the 44-byte header little-endian: channels at offset 22, sample rate at 24, data
        // length at 40.
        val h = ByteBuffer.wrap(first.file.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(48_000, h.getInt(24)); assertEquals(2.toShort(), h.getShort(22))
        // 2,000 ms × 48 frames per ms × 4 bytes per frame (two 16-bit channels) is 384,000 bytes.
        assertEquals(2_000L * 48 * 4, h.getInt(40).toLong())
        assertEquals(44L + 2_000 * 48 * 4, first.file.length())
        assertTrue(EditRender.bedReady(muted, dir))
        // A duration of 0 marks that the kept file was returned without mixing again.
        assertEquals("a kept bed is not mixed again", 0, EditRender.bed(app, muted, dir)!!.durationMs)
        // Changing the sfx level changes the mix state, so a new file is mixed and the old one is
        // deleted.
        val louder = muted.copy(timeline = muted.timeline.copy(sfxLevel = 0.5f))
        val second = EditRender.bed(app, louder, dir)!!
        assertNotEquals(first.file, second.file)
        assertFalse("the older bed is dropped", first.file.exists())
    }

    @Test fun `the mix is needed only when the sound changes, and a source that is gone is named and the rest still mixes`() {
        assertFalse(BedMixer.needed(plain))
        // One clip covering 0–2000 ms at the default gain sounds the same as the source, so no mix
        // is needed. Trimming the start or setting a gain of 0.5 does need one.
        assertFalse(BedMixer.needed(plain.copy(timeline = plain.timeline.copy(clips = listOf(MainClip("a", inMs = 0, outMs = 2_000))))))
        val trimmed = plain.copy(timeline = plain.timeline.copy(clips = listOf(MainClip("a", inMs = 500, outMs = 2_000))))
        assertTrue(BedMixer.needed(trimmed))
        assertTrue(BedMixer.needed(plain.copy(timeline = plain.timeline.copy(clips = listOf(MainClip("a", inMs = 0, outMs = 2_000, gain = 0.5f))))))
        val r = BedMixer.mix(app, trimmed, File(app.cacheDir, "mix.wav"))
        // The missing video is named "main_p" after the project id "p", yet the mix still
        // completes.
        assertEquals(listOf("main_p"), r.missing)
        // The trimmed clip runs 2,000 − 500 = 1,500 ms, giving 44 + 1,500 × 48 × 4 bytes.
        assertEquals(1_500, r.durationMs); assertEquals(44L + 1_500 * 48 * 4, r.file.length())
    }
}
