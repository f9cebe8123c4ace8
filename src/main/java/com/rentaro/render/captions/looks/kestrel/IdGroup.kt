package com.rentaro.render.captions.looks.kestrel

/** A group of ids with an own flag. */
internal class IdGroup(val ids: List<String>, val own: Boolean)
