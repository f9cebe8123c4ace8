package com.rentaro.render.captions.looks.lark

/**
 * Holds no state, so one shared instance serves every flush call.
 */
internal object FlushPlan : (PlanArgs) -> List<Piece> {
    override fun invoke(p0: PlanArgs): List<Piece> {
        return flush(p0)
    }
}
