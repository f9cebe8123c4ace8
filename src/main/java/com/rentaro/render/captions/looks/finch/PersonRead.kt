/*
 * Carries a PersonSnap, which may be null, together with an image flag.
 */
package com.rentaro.render.captions.looks.finch

import com.rentaro.render.captions.looks.contract.PersonSnap

internal class PersonRead(val snap: PersonSnap?, val image: Boolean)
