/*
 * Checks paidNotice's confirmation line for each purchase type, and paidCheck's reading of what
 * changed between the credits before and after a purchase.
 */
package com.rentaro.app.ui.account

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.paywall.PaidWhat
import com.rentaro.app.ui.paywall.paidCheck
import com.rentaro.core.plan.UserCredits
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** What a finished purchase is read as, and the line that confirms it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PurchaseRulesTest {
    /**
     * Credits with the given plan and watermark credits. sub sets the status to active and passes
     * true in the slot after it, and every other field is empty or zero.
     */
    private fun credits(plan: String = "free", wm: Int = 0, sub: Boolean = false) = UserCredits(
        plan, plan, null, null, null, wm, 0, null, 0, null, null, if (sub) "active" else null, sub, null, null, emptyList(),
    )

    @Test fun theConfirmationNamesWhatWasBought() {
        val graph = AppGraph(RuntimeEnvironment.getApplication())
        val notice = mutableStateOf<Pair<Boolean, String>?>(null)
        // Runs paidNotice with the purchase type and the credits before it, then returns the text
        // half of the notice it sets.
        fun said(type: String, before: UserCredits?): String {
            paidNotice(graph, notice, type, before)
            return notice.value!!.second
        }
        assertEquals("30 AI minutes added. They never expire.", said("ai_pack_30", credits()))
        assertEquals("Week Pass added: 7 more days, on top of the time you had left.", said("week_pass", credits()))
        // The same subscription reads as renewal turned back on when the plan before was already
        // editor, and as a welcome when it was starter.
        assertEquals("Automatic renewal is back on for Editor.", said("subscription_editor", credits("editor")))
        assertEquals("Welcome to Editor!", said("subscription_editor", credits("starter")))
        assertTrue(said("starter_month", credits("starter")).startsWith("Renewed: 30 more days of Starter"))
    }

    @Test fun aPurchaseIsReadFromTheCreditsBeforeAndAfter() {
        val before = mutableStateOf<UserCredits?>(credits())
        assertEquals(PaidWhat.PLAN, paidCheck(before, credits("starter")))
        assertEquals(PaidWhat.CLEAN_CREDIT, paidCheck(before, credits(wm = 1)))
        // No change gives null, and so does a missing before, whatever the new plan is.
        assertNull(paidCheck(before, credits()))
        assertNull(paidCheck(mutableStateOf(null), credits("pro")))
    }
}
