/*
 * Lists the three modes that the login callback passes to submit through its mode state.
 */
package com.rentaro.app.ui.auth

enum class Mode { SIGNIN, SIGNUP, RESET }
