/*
 * Declares no members, so all behavior is inherited unchanged from AbsWXCallbackActivity.
 */
package uni.app.UNI1D50AD6.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
