/*
 * Drives one export through ExportService and ExportCenter on the real application. A charged
 * export whose video can't be rendered must end Failed for its project and give the charged
 * seconds back.
 */
package com.rentaro.app.export

import android.content.Intent
import com.rentaro.app.RentaroApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class ExportServiceTest {
    private val server = StandInServer.start()

    @Test fun anExportThatCannotRenderEndsFailedInTheCenterAndIsRefunded() = runBlocking {
        // No @Config application here, so the app is RentaroApp with its graph.
        val app = RuntimeEnvironment.getApplication() as RentaroApp
        val graph = app.graph
        graph.auth.signUp("hal@mail.example", "secret-7")
        val row = server.accounts.rowByEmail("hal@mail.example")!!
        val video = java.io.File(app.cacheDir, "talk.mp4").apply { writeBytes(ByteArray(1024)) }
        val p = graph.projects.create(android.net.Uri.fromFile(video))
        val charge = graph.exportMeter.charge(p.id, 30.0, 1080, 1920, false) as com.rentaro.app.data.account.ExportMeter.Charge.Ok
        assertEquals(30, row.exportSecondsUsed)

        ExportService.start(app, p.id, 1080, chargeId = charge.chargeId)
        val intent = shadowOf(app).nextStartedService
        // The intent the app asked to start is replayed by hand on a service built for the test.
        Robolectric.buildService(ExportService::class.java, intent).create().startCommand(0, 1)
        // Polls up to 200 times, idling the main looper and sleeping 20 ms each time, about 4 s at
        // most, until the state leaves Running.
        repeat(200) { if (ExportCenter.state.value !is ExportCenter.State.Running) return@repeat; ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        val s = ExportCenter.state.value as ExportCenter.State.Failed
        assertEquals(p.id, s.projectId)
        assertEquals(0, row.exportSecondsUsed)
    }
}
