package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * 移动主体轨迹序列：时间点 [t] 与对应的主体坐标 [cx]/[cy]，缺省时均为空数组。
 */
@Serializable
data class MoveSubject(
    val t: List<Double> = emptyList(),
    val cx: List<Double> = emptyList(),
    val cy: List<Double> = emptyList(),
)
