package com.cocos.game;

import android.os.Bundle;

import com.cocos.lib.CocosActivity;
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
        // Runs the payment core's, the checkout's and the IAP's initializers.
        TapTapSdk.INSTANCE.init(this, new TapTapSdkOptions(CLIENT_ID, RegionType.CN));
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
