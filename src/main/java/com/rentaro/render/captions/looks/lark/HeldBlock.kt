package com.rentaro.render.captions.looks.lark

import com.rentaro.render.captions.looks.kit.PxBox
import com.rentaro.render.captions.looks.kit.StageView

// A held group: the ids of its nodes, its rect and an optional view.
data class HeldBlock(val ids: Set<String>, val box: PxBox, val view: StageView?)
