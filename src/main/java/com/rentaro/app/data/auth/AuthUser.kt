package com.rentaro.app.data.auth

/** The signed-in account. */
data class AuthUser(
    val id: String,
    val email: String?,
    val fullName: String?,
    val avatarUrl: String?,
    /** Sign-in methods tied to the account, e.g. "email". */
    val providers: List<String>,
) {
    /** Email/password is one of its sign-in methods. */
    val hasPassword: Boolean get() = "email" in providers && email != null
}
