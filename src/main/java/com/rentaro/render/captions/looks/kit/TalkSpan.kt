package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.contract.UserCaption

/** A timed span with its words in time order and its big-word picks; `caption` is
 *  present only where a caption holds the span's first id. */
data class TalkSpan(
    override val ids: List<String>,
    override val start: Double,
    override val end: Double,
    override val open: Double,
    override val leave: Double,
    override val close: Double,
    val index: Int,
    val words: List<CleanWord>,
    val picks: List<BigPick>,
    val caption: UserCaption? = null,
    val cut: String,
    val own: Boolean,
) : TimedSpanLike
