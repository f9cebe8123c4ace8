package com.rentaro.render.ai

import com.rentaro.core.ai.Faces
import com.rentaro.core.ai.Poses
import com.rentaro.render.gpu.SubjectMask

/**
 * The ML results a pass reacts to.
 */
class AiSource(
    val pickAt: (Double) -> SourceFx.Pick?,
    val faces: () -> Faces.Pack?,
    val person: SubjectMask?,
    val personFile: String?,
    val poses: () -> Poses.Pack? = { null },
)
