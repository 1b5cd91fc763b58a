// Stand-in for the system's document picker and provider: the picker's answer for the files it is
// given, as content URIs, and a ContentProvider that answers _display_name and _size for them.
package standin

import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class DocumentProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "standin.documents"
        private val files = CopyOnWriteArrayList<File>()

        /** What the picker hands back for [picked]: several as ClipData, one as data. */
        fun pickerAnswer(picked: List<File>): Intent {
            val uris = picked.map { files.add(it); Uri.parse("content://$AUTHORITY/document/${files.size - 1}") }
            if (uris.size == 1) return Intent().setData(uris[0])
            val clip = ClipData.newRawUri("", uris[0])
            uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
            return Intent().apply { clipData = clip }
        }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val file = uri.lastPathSegment?.toIntOrNull()?.let { files.getOrNull(it) } ?: return null
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file.name, file.length())) }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
