package com.rentaro.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import org.robolectric.Robolectric
import java.io.File
import java.io.FileNotFoundException

/**
 * The phone's document picker for the start command only (StartApp, `pick:FILE`): each picked file is
 * handed to the app as content://com.rentaro.start.picker/document/N, whose provider answers its name
 * and size to a query, its type from its extension, and opens it for reading.
 */
class StartPicker : ContentProvider() {
    override fun onCreate() = true

    private fun file(uri: Uri) = uri.lastPathSegment?.toIntOrNull()?.let { picked.getOrNull(it) } ?: throw FileNotFoundException("$uri")

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val file = file(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { when (it) { OpenableColumns.DISPLAY_NAME -> file.name; OpenableColumns.SIZE -> file.length(); else -> null } })
        }
    }

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(file(uri).extension.lowercase()) ?: "application/octet-stream"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        private const val AUTHORITY = "com.rentaro.start.picker"
        private val picked = ArrayList<File>()

        /** The content: Uri the picker hands back for [file]. */
        fun hand(file: File): Uri {
            if (picked.isEmpty()) Robolectric.setupContentProvider(StartPicker::class.java, AUTHORITY)
            picked += file.absoluteFile
            return Uri.parse("content://$AUTHORITY/document/${picked.size - 1}")
        }
    }
}
