/*
 * Suspending wrapper that passes the editor controller to RoomDemo.run and returns its result.
 */
package com.rentaro.app.ui.editor

import com.rentaro.app.ui.editor.room.RoomDemo

suspend fun runRoomDemo(controller: EditorController) = RoomDemo.run(controller)
