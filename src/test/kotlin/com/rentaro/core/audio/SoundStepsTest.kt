/*
 * Tests SoundSteps and AudioTools on synthetic 48 kHz signals: sine tones, Gaussian hiss and a
 * click track. Results are measured with rmsDb or AudioTools.loudness and compared within
 * tolerances rather than sample by sample. SoundSteps.apply takes a list of channels and returns a
 * list, which is why single-channel tests take element [0].
 */
package com.rentaro.core.audio

import com.rentaro.core.model.SoundStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Random
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt

class SoundStepsTest {
    private val sr = 48000

    /**
     * amp is the peak level and the length is sec times sr samples, so 3.0 s gives 144000 samples.
     */
    private fun tone(sec: Double, amp: Double, hz: Double = 440.0) =
        FloatArray((sec * sr).toInt()) { (amp * sin(2 * PI * hz * it / sr)).toFloat() }

    /**
     * Mean power of x over from until to, in dB. A sine with peak 1 reads about -3 dB, and an
     * empty range divides by zero.
     */
    private fun rmsDb(x: FloatArray, from: Int, to: Int): Double {
        var s = 0.0
        for (i in from until to) s += x[i].toDouble() * x[i]
        return 10 * log10(s / (to - from))
    }

    @Test
    fun `loudness normalizes to the picked target and refuses silence`() {
        val quiet = tone(3.0, 0.05)
        val out = SoundSteps.apply(listOf(quiet, quiet.copyOf()), sr, SoundStep(SoundSteps.LOUDNESS, "podcast"))
        assertEquals(-16.0, AudioTools.loudness(out, sr), 0.3)
        assertEquals(0.05f, quiet.maxOrNull()!!, 0.001f) // the caller's channels stay as they were
        // An unknown target falls back to the first one.
        assertEquals("Normalized loudness to -14 LUFS.", SoundSteps.doneMessage(SoundStep(SoundSteps.LOUDNESS, "nope"), true))
        // Two seconds of zeros have no measurable loudness, so apply throws TooQuiet.
        assertThrows(SoundSteps.TooQuiet::class.java) {
            SoundSteps.apply(listOf(FloatArray(sr * 2)), sr, SoundStep(SoundSteps.LOUDNESS, "tiktok"))
        }
    }

    @Test
    fun `noise reduction lowers the hiss between words more than the voice`() {
        val rnd = Random(3)
        // One second of hiss alone, then a second of tone over the same hiss.
        val x = FloatArray(2 * sr) { i ->
            val hiss = rnd.nextGaussian() * 0.02
            (hiss + if (i >= sr) 0.3 * sin(2 * PI * 300.0 * i / sr) else 0.0).toFloat()
        }
        var done = 0.0
        val y = SoundSteps.apply(listOf(x), sr, SoundStep(SoundSteps.REDUCE_NOISE, "strong"), progress = { done = it })[0]
        // Each measurement leaves out 2000 samples at both ends of its second, so the tone's onset
        // and the signal edges do not count. The hiss must fall by more than 10 dB and the tone by
        // less than 1.5 dB.
        val hissDrop = rmsDb(x, 2000, sr - 2000) - rmsDb(y, 2000, sr - 2000)
        val voiceDrop = rmsDb(x, sr + 2000, 2 * sr - 2000) - rmsDb(y, sr + 2000, 2 * sr - 2000)
        assertTrue("hiss down $hissDrop dB", hissDrop > 10)
        assertTrue("voice down $voiceDrop dB", voiceDrop < 1.5)
        // The progress callback must end at exactly 1.0.
        assertEquals(1.0, done, 0.0)
    }

    @Test
    fun `beats are found on a steady click track`() {
        val x = FloatArray(8 * sr)
        // A 10 ms click every half second: 120 BPM.
        for (b in 0 until 16) for (i in 0 until 480) x[b * sr / 2 + i] = (sin(2 * PI * 1000.0 * i / sr) * (1 - i / 480.0)).toFloat()
        val beats = AudioTools.detectBeats(x, sr)
        assertEquals(120.0, beats.bpm, 3.0)
        // Allows a few beats lost or added around the 16 clicks.
        assertTrue(beats.beats.size in 14..17)
    }

    @Test
    fun `silence has no tempo and no beats`() {
        val beats = AudioTools.detectBeats(FloatArray(4 * sr), sr)
        assertEquals(0.0, beats.bpm, 0.0)
        assertTrue(beats.beats.isEmpty())
    }

    @Test
    fun `voices change the sound and an unknown voice leaves a copy`() {
        val x = tone(1.0, 0.5)
        val robot = SoundSteps.apply(listOf(x), sr, SoundStep(SoundSteps.VOICE, "robot"))[0]
        // Per-sample RMS difference; above 0.05 against a 0.5-peak tone means the robot voice
        // really changed the sound.
        val diff = sqrt(x.indices.sumOf { ((x[it] - robot[it]) * (x[it] - robot[it])).toDouble() } / x.size)
        assertTrue(diff > 0.05)
        assertEquals("Robot", SoundSteps.label(SoundStep(SoundSteps.VOICE, "robot")))
        val same = SoundSteps.apply(listOf(x), sr, SoundStep(SoundSteps.VOICE, "nope"))[0]
        // The result is a different array holding the same samples.
        assertTrue(same !== x && same.contentEquals(x))
    }
}
