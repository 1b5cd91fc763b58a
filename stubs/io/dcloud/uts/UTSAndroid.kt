// Stand-in for the app runtime's host side of io.dcloud.uts.UTSAndroid: the current activity and one
// activity-result listener, fed by UTSHostActivity, which stands in for the runtime's own activity.
package io.dcloud.uts

import android.app.Activity
import android.content.Intent
import android.os.Bundle

object UTSAndroid {
    internal var activity: Activity? = null
    private var resultListener: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)? = null

    fun getUniActivity(): Activity? = activity

    fun onAppActivityResult(listener: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        resultListener = listener
    }

    fun offAppActivityResult() {
        resultListener = null
    }

    internal fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultListener?.invoke(requestCode, resultCode, data)
    }
}

open class UTSHostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.activity = this
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
    }
}
