package com.rentaro.app.data.payments

/** Order/payment bodies (createOrder + the two confirms + dodoPortal). */
internal val Payments.orders: SiteOrders
    get() = (store as DirectStore).orders
