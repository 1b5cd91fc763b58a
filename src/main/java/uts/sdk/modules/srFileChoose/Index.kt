/*
 * Opens the system document picker, lets the user pick one or more files of any type, and reports
 * each picked content URI with its display name and size. chooseFileFromModule starts the picker
 * with request code 100 and registers an activity-result callback. That callback collects URIs
 * from clip data or the single data URI, queries the content resolver for each, and reports
 * through the success, fail and complete callbacks of ChooseFileOptions. chooseFileFromModuleByJs
 * wraps a JSON-style options object so its optional callbacks reach that same path.
 */
package uts.sdk.modules.srFileChoose

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.lastIndexOf
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.substring
import io.dcloud.uts.toString

val chooseFileFromModule = fun(options: ChooseFileOptions) {
    val context = UTSAndroid.getUniActivity() as Activity
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
    intent.setType("*/*")
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    context.startActivityForResult(intent, 100)
    // The handler accepts results for any request code, but only request code 100 is processed;
    // offAppActivityResult is called on every path that leaves it.
    UTSAndroid.onAppActivityResult(fun(requestCode: Int, resultCode: Int, resultData: Intent?) {
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                val selectedUris = UTSArray<Uri>()
                val clipDataObj: ClipData? = resultData?.getClipData()
                // With multiple selection allowed, the picked URIs arrive in clip data, while a
                // single pick may only set the intent's data URI.
                if (clipDataObj !== null) {
                    var i: Number = 0
                    while(i < clipDataObj.getItemCount()){
                        val item = clipDataObj.getItemAt(i.toInt())
                        if (item !== null) {
                            val uri = item.getUri()
                            if (uri !== null) {
                                selectedUris.push(uri)
                            }
                        }
                        i++
                    }
                } else {
                    val dataUri: Uri? = resultData?.getData()
                    if (dataUri !== null) {
                        selectedUris.push(dataUri)
                    }
                }
                // An empty selection returns without calling success, fail or complete. The early
                // return skips the final unregister, so it unregisters here.
                if (numberEquals(selectedUris.length, 0)) {
                    UTSAndroid.offAppActivityResult()
                    return
                }
                val resultItems = UTSArray<ChooseFileResultItem>()
                val resolver = UTSAndroid.getUniActivity()!!.getContentResolver()!!
                var j: Number = 0
                while(j < selectedUris.length){
                    val uri = selectedUris[j]
                    val uriStr = uri.toString()
                    var fileName: String = ""
                    var fileSize: Number = 0
                    var cursor: Cursor? = null
                    try {
                        // These are the standard openable-column names; only the first cursor row
                        // is read.
                        val projection = _uA("_display_name", "_size").toTypedArray()
                        cursor = resolver.query(uri, projection, null, null, null)
                        if (cursor != null && cursor.moveToFirst()) {
                            val nameIndex = cursor.getColumnIndex("_display_name")
                            val sizeIndex = cursor.getColumnIndex("_size")
                            fileName = cursor.getString(nameIndex) ?: ""
                            // getColumnIndex returns -1 for a missing column, so the size then
                            // stays 0.
                            if (sizeIndex != -1) {
                                fileSize = cursor.getLong(sizeIndex)
                            }
                        }
                    } catch (e: Throwable) {
                        console.error("Failed to query file info:", e)
                    } finally {
                        cursor?.close()
                    }
                    // Fall back to the last path segment of the URI when no display name is available
                    if (fileName == "") {
                        val lastSlash = uriStr.lastIndexOf("/")
                        if (lastSlash >= 0) {
                            fileName = uriStr.substring(lastSlash + 1)
                        } else {
                            fileName = uriStr
                        }
                    }
                    resultItems.push(ChooseFileResultItem(size = fileSize, path = uriStr, name = fileName))
                    console.log("Selected File: " + fileName + " (" + fileSize.toString(10) + " bytes)")
                    j++
                }
                // Each selected URI adds exactly one item, so index 0 exists here; the first
                // file's fields are mirrored at the top level, and the whole list goes in
                // tempFiles.
                val first = resultItems[0]
                val finalResult = ChooseFileResult(size = first.size, path = first.path, name = first.name, tempFiles = resultItems)
                if (options.success != null) {
                    options.success!!(finalResult)
                }
                if (options.complete != null) {
                    options.complete!!(finalResult)
                }
            } else {
                // Any result code other than RESULT_OK, including a plain cancel, passes the same
                // message string to both fail and complete.
                console.log("User canceled or failed")
                if (options.fail != null) {
                    options.fail!!("User canceled or failed")
                }
                if (options.complete != null) {
                    options.complete!!("User canceled or failed")
                }
            }
        }
        // Runs after every request code, including ones this handler ignores.
        UTSAndroid.offAppActivityResult()
    })
}

/**
 * Each optional JSON callback is invoked only when present, so a missing one is silently skipped.
 */
fun chooseFileFromModuleByJs(options: ChooseFileOptionsJSONObject) {
    return chooseFileFromModule(ChooseFileOptions(success = fun(res: ChooseFileResult) {
        options.success?.invoke(res)
    }, fail = fun(res: Any) {
        options.fail?.invoke(res)
    }, complete = fun(res: Any) {
        options.complete?.invoke(res)
    }))
}
