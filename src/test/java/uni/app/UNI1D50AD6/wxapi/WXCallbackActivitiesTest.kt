/*
 * Checks that both WeChat callback activities sit where WeChat looks for them by name: under the
 * app id's wxapi package, exported, and finishing as soon as they are created.
 */
package uni.app.UNI1D50AD6.wxapi

import android.app.Activity
import android.content.ComponentName
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uni.app.UNI1D50AD6.BuildConfig

@RunWith(RobolectricTestRunner::class)
class WXCallbackActivitiesTest {
    private fun assertReachable(activityClass: Class<out Activity>) {
        val context = RuntimeEnvironment.getApplication()
        // The name is built from simpleName, so a renamed or moved class makes getActivityInfo
        // throw NameNotFoundException.
        val name = BuildConfig.APPLICATION_ID + ".wxapi." + activityClass.simpleName
        val info = context.packageManager.getActivityInfo(ComponentName(BuildConfig.APPLICATION_ID, name), 0)
        assertTrue(info.exported)
        val activity = Robolectric.buildActivity(activityClass).setup().get()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun wechatFindsSignInCallbackByName() = assertReachable(WXEntryActivity::class.java)

    @Test
    fun wechatFindsPayCallbackByName() = assertReachable(WXPayEntryActivity::class.java)
}
