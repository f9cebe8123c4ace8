package com.rentaro.render.captions.looks.lark

import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.kit.PxBox

// A held follow source: the draw input together with its rect.
internal class HeldFollow(val input: DrawInput, val rect: PxBox)
