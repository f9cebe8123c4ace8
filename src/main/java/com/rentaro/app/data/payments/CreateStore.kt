/*
 * Builds the app's Store as a DirectStore over the given context and payments.
 */
@file:JvmName("DirectStoreKt")

package com.rentaro.app.data.payments

import android.content.Context
import com.rentaro.app.data.auth.AuthRepository

fun createStore(
    context: Context,
    auth: AuthRepository,
    payments: Payments,
): Store = DirectStore(context, payments)
