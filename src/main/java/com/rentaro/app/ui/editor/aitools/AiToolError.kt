/*
 * Defines an exception that hands its message string straight to Exception.
 */
package com.rentaro.app.ui.editor.aitools

class AiToolError(msg: String) : Exception(msg)
