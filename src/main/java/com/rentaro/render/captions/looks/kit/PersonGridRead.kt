/*
 * Pairs a body box with a list of PersonRow entries, both set once.
 */
package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.NBox

internal class PersonGridRead(val body: NBox, val rows: List<PersonRow>)
