package com.rentaro.app.ui.editor.inspect.ai

import com.rentaro.core.model.RelightRig

import kotlinx.serialization.Serializable

/** A relight rig stored under an id and a name. */
@Serializable
internal class Mine(
    val id: String,
    val name: String,
    val rig: RelightRig,
)
