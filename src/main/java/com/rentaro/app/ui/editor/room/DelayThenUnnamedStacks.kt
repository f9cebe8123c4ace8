/*
 * Suspends for 2,500 ms, then calls RoomDemo.unnamedStacks; cancelling the coroutine during the
 * wait skips that call.
 */
package com.rentaro.app.ui.editor.room

import kotlinx.coroutines.delay

internal suspend fun delayThenUnnamedStacks() {
    delay(2_500)
    RoomDemo.unnamedStacks()
}
