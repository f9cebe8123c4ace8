/*
 * Singleton function object that delegates to ledger, the same call LedgerPlan makes.
 */
package com.rentaro.render.captions.looks.lark

internal object FallbackLedgerPlan : (PlanArgs) -> List<Piece> {
    override fun invoke(args: PlanArgs): List<Piece> {
        return ledger(args)
    }
}
