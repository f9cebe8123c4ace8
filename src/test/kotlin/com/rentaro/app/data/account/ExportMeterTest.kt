/*
 * Checks ExportMeter's charge and refund against the signed-in user's row, which counts the export
 * seconds used this month.
 */
package com.rentaro.app.data.account

import android.app.Application
import com.rentaro.app.data.auth.AuthRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExportMeterTest {
    private val server = StandInServer.start()
    private val app = RuntimeEnvironment.getApplication()

    @Test fun anExportIsChargedRefundedAndRefusedPastTheMonthsMinutes() = runBlocking {
        val auth = AuthRepository(app).apply { signUp("fay@mail.example", "secret-5") }
        val row = server.accounts.rowByEmail("fay@mail.example")!!
        val meter = ExportMeter(auth)

        // A 90-second export charges 90 seconds, and refunding its chargeId takes them back off
        // the row.
        val ok = meter.charge("f_1_a.mp4", 90.0, 1080, 1920, aiLook = false) as ExportMeter.Charge.Ok
        assertEquals(90, row.exportSecondsUsed)
        assertTrue(meter.refund(ok.chargeId!!).isSuccess)
        assertEquals(0, row.exportSecondsUsed)

        // 402 export_minutes: the paywall's case, with the server's sentence.
        row.exportSecondsUsed = 580
        // 580 seconds used plus 90 asked is over the month. The message's 20 seconds left implies
        // a 600-second month, fewer than the 90 this export needs.
        val refused = meter.charge("f_1_a.mp4", 90.0, 1080, 1920, aiLook = false)
        assertEquals("You have 20 export seconds left this month.", (refused as ExportMeter.Charge.ExportMinutes).message)
    }
}
