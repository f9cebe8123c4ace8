/*
 * Suspending wrapper that passes the controller to RoomRuns.watch and suspends for as long as that
 * call does.
 */
package com.rentaro.app.ui.editor

import com.rentaro.app.ui.editor.room.RoomRuns

suspend fun watchRoomRuns(controller: EditorController) = RoomRuns.watch(controller)
