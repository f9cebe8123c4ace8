package com.rentaro.app.data.auth

/** Where a password-recovery link has left the app. */
enum class Recovery {
    /** No recovery in progress. */
    NONE,

    /** The next step is to set a new password. */
    CHOOSE,

    /** The recovery link can no longer be used. */
    EXPIRED,
}
