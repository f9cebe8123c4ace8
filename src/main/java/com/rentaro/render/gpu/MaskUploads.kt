package com.rentaro.render.gpu

/** How subject-mask frames go to the GPU: packed as one alpha byte a pixel, or as RGBA. */
object MaskUploads {
    @Volatile var packed: Boolean = true
}
