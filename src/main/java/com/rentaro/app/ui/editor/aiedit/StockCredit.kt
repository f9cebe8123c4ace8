/*
 * Holds one stock credit: a clip flag, a name, and an optional url.
 */
package com.rentaro.app.ui.editor.aiedit

class StockCredit(val clip: Boolean, val name: String, val url: String?)
