/*
 * Holds one face track's latest box, last-seen frame number and smoothing filter.
 */
package com.rentaro.app.ai

import com.rentaro.core.ai.OneEuro

class FaceScanScanAtTrack(var box: DoubleArray, var seen: Int, val euro: OneEuro)
