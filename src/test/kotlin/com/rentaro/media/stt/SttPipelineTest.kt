/*
 * Runs the speech-to-text pipeline end to end under Robolectric against a local StandInServer that
 * keeps accounts and usage. Each test signs up its own account, so the transport sends that
 * account's access token. It then builds three seconds of audio with one loud stretch found by the
 * energy VAD and runs the pipeline over it. One test checks that words land inside the loud
 * stretch and that the seconds are counted; the other presets usage so the run fails as a quota
 * error.
 */
package com.rentaro.media.stt

import android.app.Application
import com.rentaro.app.data.auth.AuthRepository
import com.rentaro.media.audio.EnergyVad
import com.rentaro.media.audio.MemoryPcmSource
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SttPipelineTest {
    /**
     * One server for the whole class; every test uses a different email so accounts do not
     * collide.
     */
    private val server = StandInServer.start()
    private val app = RuntimeEnvironment.getApplication()

    /** Three seconds: silence, 1.5 s of loud noise from 0.5 s, silence. */
    private fun audio(): ExtractedAudio {
        val rnd = Random(7)
        // At 16 kHz, 48,000 samples are 3 s, and samples 8,000 to 32,000 make noise in ±0.5 from
        // 0.5 s to 2.0 s.
        val x = FloatArray(48_000) { i -> if (i in 8_000 until 32_000) (rnd.nextFloat() - 0.5f) else 0f }
        val fe = EnergyVad.FrameEnergy(16_000).apply { x.forEach { add(it) } }
        // Regions come from the same energy pass the pipeline would see, and the duration matches
        // the 3,000 ms of samples.
        return ExtractedAudio(MemoryPcmSource.ofFloats(x), 1f, EnergyVad.regions(fe.energies()), 3_000)
    }

    private suspend fun signedIn(email: String): AuthRepository =
        AuthRepository(app).apply { signUp(email, "secret-4") }

    private fun pipeline(auth: AuthRepository) =
        SttPipeline(OkHttpSttTransport({ auth.accessToken() }), SttConfig(), sleep = {})

    @Test fun speechIsTranscribedAndAlignedOntoItsRegion() = runBlocking {
        val auth = signedIn("dev@mail.example")
        val report = pipeline(auth).run(audio(), SttOptions(), "device-1", Progress {})
        val words = report.transcript.words
        assertTrue(words.isNotEmpty())
        // The loud stretch is 500–2000 ms, and the bounds allow 100 ms of slack on each side.
        assertTrue(words.all { it.startMs >= 400 && it.endMs <= 2_100 && it.startMs < it.endMs })
        assertEquals(listOf("align"), report.windowSources)
        assertEquals("hi-IN", report.transcript.languageCode)
        // A 3-second clip adds 3 to the account's used seconds.
        assertEquals(3, server.accounts.rowByEmail("dev@mail.example")!!.sttSecondsUsed)
    }

    @Test fun aSpentQuotaStopsTheRunWithTheQuotaKind() = runBlocking {
        val auth = signedIn("eve@mail.example")
        // With 119 seconds used, 1 is left, too few for the 3-second clip.
        server.accounts.rowByEmail("eve@mail.example")!!.sttSecondsUsed = 119
        val e = assertThrows(SttException::class.java) {
            // assertThrows takes a plain lambda, so the suspend call needs its own runBlocking.
            runBlocking { pipeline(auth).run(audio(), SttOptions(), "device-2", Progress {}) }
        }
        assertEquals(SttException.Kind.QUOTA, e.kind)
        assertEquals(1, e.remainingSeconds)
        assertEquals(SttPipeline.QUOTA_MESSAGE, e.message)
    }
}
