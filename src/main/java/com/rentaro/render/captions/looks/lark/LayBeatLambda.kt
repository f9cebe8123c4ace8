/*
 * Holds two layout contexts, a beat, a reference, a set and two strings, and forwards them with
 * its argument to layBeatLambda0.
 */
package com.rentaro.render.captions.looks.lark

import java.util.HashSet
import kotlin.jvm.internal.Ref

class LayBeatLambda(
    private val ctx: LayoutCtx,
    private val beat: Beat,
    private val ref: Ref.ObjectRef<*>,
    private val set: HashSet<*>,
    private val text: String,
    private val label: String,
    private val ctx2: LayoutCtx,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // Null passes this cast, but any non-Double argument throws ClassCastException.
        return layBeatLambda0(ctx, beat, ref, set, text, label, ctx2, p1 as Double?)
    }
}
