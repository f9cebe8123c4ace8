/*
 * Orders files lexicographically by name only, case-sensitively, ignoring parent directories.
 */
package com.rentaro.app.ui.editor.parity5

import java.io.File

class FilesByName<T> : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(a.name, b.name)
}
