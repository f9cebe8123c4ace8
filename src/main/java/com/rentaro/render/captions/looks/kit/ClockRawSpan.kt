package com.rentaro.render.captions.looks.kit

/** Internal pre-tail-merge span. */
internal class ClockRawSpan(val ids: List<String>, val start: Double, val end: Double)
