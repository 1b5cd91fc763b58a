/*
 * Result passed to the success and complete callbacks: size, path and name copy the first selected
 * file, and tempFiles lists every selection.
 */
package uts.sdk.modules.srFileChoose

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ChooseFileResult (
    @JsonNotNull
    open var size: Number,
    @JsonNotNull
    open var path: String,
    @JsonNotNull
    open var name: String,
    @JsonNotNull
    open var tempFiles: UTSArray<ChooseFileResultItem>,
) : UTSObject()
