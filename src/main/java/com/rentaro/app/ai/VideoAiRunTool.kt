package com.rentaro.app.ai

import com.rentaro.app.ui.editor.aitools.AiToolError

// Runs a tool's work, turning its errors into AiToolError with a readable message.
internal suspend fun runTool(block: suspend () -> String): String = try { block() } catch (e: VideoAi.ToolError) {
    // Other exceptions propagate unchanged. A null message falls back to this text.
    throw AiToolError(e.message ?: "That did not work. Try again.")
} catch (e: Vision.NoModel) {
    throw AiToolError(e.message ?: "The finder could not be downloaded. Check the connection and try again.")
}
