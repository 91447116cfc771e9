package com.cocos.game;

import android.os.Bundle;

import com.cocos.lib.CocosActivity;
import com.taptap.payment.iap.initializers.TapIAPStarter;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.initializer.api.model.RegionType;
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions;

/**
 * The launcher activity: starts the payment library, IAP, checkout, ads and share, then queries
 * the crystal packs.
 */
public class AppActivity extends CocosActivity {
    private static final String CLIENT_ID = "YOUR_TAPTAP_CLIENT_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs the payment core's and the checkout's initializers.
        TapTapSdk.INSTANCE.init(this, new TapTapSdkOptions(CLIENT_ID, RegionType.CN));
        TapIAPStarter.INSTANCE.init(getApplicationContext(), CLIENT_ID);
        QqAdvert.init(this);
        QqShare.init(this);
        TaptapIap.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a billing flow that never reported back makes this query.
        TaptapIap.queryUnfinishedPurchasesOnResume();
    }
}
