package com.rentaro.app.data.payments

/** Process-wide checkout setting shared between callers. */
object CheckoutDemo {
    /** true = pay from the phone; false (default) otherwise. */
    @Volatile var phone: Boolean = false
}
