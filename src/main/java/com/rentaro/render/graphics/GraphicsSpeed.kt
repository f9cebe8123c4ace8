package com.rentaro.render.graphics

/**
 * 图形渲染的速度档开关；@Volatile 以便跨线程读写。
 */
object GraphicsSpeed {
    @Volatile var fast = true                      // 关时树参数带 "slow":true，且不复用布局
    @Volatile var ring = true
    @Volatile var drawTimeoutMs = 2000L
    @Volatile var r3 = true                        // 开时 [GraphicRenderer] 按帧格式解析树
    /**
     * Must be empty or start with a comma.
     */
    @Volatile var hostArgs = ""                    // 原样拼到树参数 JSON 末尾
}
