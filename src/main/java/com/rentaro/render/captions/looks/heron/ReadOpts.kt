/*
 * Only sides is required, while size, plan and photo count default to null.
 */
package com.rentaro.render.captions.looks.heron

import com.rentaro.render.captions.looks.kit.plan.CheckedPlan

data class ReadOpts(val sides: String, val size: SetSizesResult? = null, val plan: CheckedPlan? = null, val photos: Int? = null)
