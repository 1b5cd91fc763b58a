// Stand-in for the WeChat sign-in feature's callback activity, which no registry serves. Sign-in is
// not rebuilt here: the activity hands nothing on and finishes.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
