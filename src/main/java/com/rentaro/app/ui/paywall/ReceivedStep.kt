/*
 * Four steps, with ordinals following their declared order.
 */
package com.rentaro.app.ui.paywall

enum class ReceivedStep { ASK, FIXING, FIXED, ERROR }
