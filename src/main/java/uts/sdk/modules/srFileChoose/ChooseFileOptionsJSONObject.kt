package uts.sdk.modules.srFileChoose

import io.dcloud.uts.UTSJSONObject

/**
 * JSON-object form of ChooseFileOptions. All three callbacks are optional and may be left null.
 */
open class ChooseFileOptionsJSONObject : UTSJSONObject() {
    open var success: ((res: ChooseFileResult) -> Unit)? = null
    open var fail: ((res: Any) -> Unit)? = null
    open var complete: ((res: Any) -> Unit)? = null
}
