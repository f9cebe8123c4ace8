package com.rentaro.app.ui.editor

/**
 * The style panel tabs: Templates · Text · Animation · Project.
 */
enum class StyleTab { TEMPLATES, TEXT, ANIMATION, PROJECT }
