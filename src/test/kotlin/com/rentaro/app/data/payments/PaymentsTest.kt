/*
 * Checks Payments for a signed-in user. An unknown coupon comes back Refused and its message is
 * kept in couponError, and a new starter order that was never paid fails confirmDodo and appears
 * in history as created.
 */
package com.rentaro.app.data.payments

import android.app.Application
import com.rentaro.app.data.auth.AuthRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PaymentsTest {
    private val server = StandInServer.start()
    private val app = RuntimeEnvironment.getApplication()

    @Test fun anUnknownCodeIsRefusedAndAnOrderStaysUnpaid() = runBlocking {
        val auth = AuthRepository(app).apply { signUp("gus@mail.example", "secret-6") }
        val payments = Payments(app, auth)

        assertEquals(Payments.CouponResult.Refused("That code is not valid."), payments.applyCoupon("WELCOME10"))
        assertEquals("That code is not valid.", payments.couponError.value)

        // createOrder must answer with a Url reply here; any other reply fails the cast.
        val order = payments.orders.createOrder("starter", null) as SiteOrders.OrderReply.Url
        assertFalse(payments.orders.confirmDodo(order.orderId))
        assertEquals(listOf(order.orderId to "created"), payments.history()!!.map { it.id to it.status })
    }
}
