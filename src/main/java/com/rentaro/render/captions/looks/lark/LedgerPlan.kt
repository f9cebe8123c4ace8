/*
 * Singleton function object that delegates to ledger, as FallbackLedgerPlan also does.
 */
package com.rentaro.render.captions.looks.lark

internal object LedgerPlan : (PlanArgs) -> List<Piece> {
    override fun invoke(args: PlanArgs): List<Piece> {
        return ledger(args)
    }
}
