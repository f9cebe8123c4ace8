/*
 * Bundles one Slot with a spread list; equality compares both fields.
 */
package com.rentaro.render.captions.looks.wren

data class CrownSlotsResult(val one: Slot, val spread: List<Slot>)
