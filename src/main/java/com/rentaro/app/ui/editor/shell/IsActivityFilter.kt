/*
 * Holds a predicate that is true only for Android Activity instances; null gives false.
 */
package com.rentaro.app.ui.editor.shell

import android.app.Activity

val IsActivityFilter: (Any?) -> Boolean = { it is Activity }
