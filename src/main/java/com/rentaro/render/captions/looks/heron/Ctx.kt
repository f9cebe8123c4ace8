package com.rentaro.render.captions.looks.heron

import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.kit.TextKnobs

// Per-draw context shared by the variants.
internal class Ctx(
    val look: HeronLookDef, val input: DrawInput, val t: Double, val c: TextKnobs,
    val userAccent: Boolean, val userText: Boolean
)
