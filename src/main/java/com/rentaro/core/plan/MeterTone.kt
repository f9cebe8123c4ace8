/*
 * Band that Meter.reading assigns: EMPTY at zero seconds, LOW under 180, otherwise OK.
 */
package com.rentaro.core.plan

enum class MeterTone { OK, LOW, EMPTY }
