/*
 * Holds a read area as an ordered list of timed corner samples.
 */
package com.rentaro.render.captions.looks.kit

data class ReadArea(val samples: List<ReadAreaSample>)
