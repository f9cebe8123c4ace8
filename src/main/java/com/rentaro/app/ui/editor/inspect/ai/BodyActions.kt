/*
 * Body beautification helpers copy a clip's Beauty with a changed body map or off map and pass it
 * to VideoAi.setBeauty, so callers must pass the latest Beauty.
 */
package com.rentaro.app.ui.editor.inspect.ai

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rentaro.app.ai.VideoAi
import com.rentaro.app.ui.editor.inspect.MiniSwitch
import com.rentaro.core.ai.Body
import com.rentaro.core.model.Beauty
import com.rentaro.core.model.MainClip

// ── 身体美化
/** 写入单个身体部位的数值，并取消「身体」的关闭状态。 */
internal fun setBody(ai: VideoAi, clip: MainClip, body: Map<String, Float>, beauty: Beauty, k: String, v: Float) {
    // Setting any part value also re-enables body, tagged with a "body-" key.
    ai.setBeauty(clip, "body-$k", beauty.copy(off = beauty.off - "body", body = Body.sanitize(body + (k to v))))
}

/** 身体部分的总开关。 */
@Composable
internal fun BodySwitch(on: Boolean, ai: VideoAi, clip: MainClip, beauty: Beauty) {
    // Keying on `on` rebuilds the click, so a tap while on switches body off.
    MiniSwitch(on, remember(ai, clip, beauty, on) { { setBodyOff(ai, clip, beauty, on) } })
}

/** 开启时把「身体」加入关闭列表，否则从中移除。 */
private fun setBodyOff(ai: VideoAi, clip: MainClip, beauty: Beauty, on: Boolean) {
    ai.setBeauty(
        clip,
        null,
        beauty.copy(off = if (on) beauty.off + ("body" to true) else beauty.off - "body"),
    )
}

/** 清空所有身体部位的数值。 */
internal fun clearBody(ai: VideoAi, clip: MainClip, beauty: Beauty) {
    // The off state is kept, so a switched-off body stays off.
    ai.setBeauty(clip, null, beauty.copy(body = emptyMap()))
}
