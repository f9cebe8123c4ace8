package com.rentaro.render.captions.looks.lark

/**
 * Singleton with no fields; cascade alone decides the returned pieces.
 */
internal object CascadePlan : (PlanArgs) -> List<Piece> {
    override fun invoke(p0: PlanArgs): List<Piece> {
        return cascade(p0)
    }
}
