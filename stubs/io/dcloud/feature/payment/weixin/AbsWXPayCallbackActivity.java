// Stand-in for the WeChat payment feature's callback activity, which no registry serves. Payment is
// not rebuilt here: the activity reports nothing as paid, hands nothing on and finishes.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
