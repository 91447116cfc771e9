/*
 * Shares a web link to QQ through the Tencent SDK using one static instance. init must run first:
 * it marks permission as granted and creates the Tencent client on the singleton.
 * shareWebToFriends picks a random preview image and passes everything to shareWeb, which packs
 * the fields into a Bundle with req_type 1 and calls shareToQQ with a new QqShareListener.
 */
package com.cocos.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.Random;

public class QqShare {

    private static final String APP_ID = "YOUR_QQ_APP_ID";
    @SuppressLint("StaticFieldLeak")
    public static final QqShare instance = new QqShare();

    public Tencent mTencent;
    public Activity activity;

    public static void init(Activity activity) {
        instance.activity = activity;
        // The permission flag is set before createInstance builds the client.
        Tencent.setIsPermissionGranted(true);
        instance.mTencent = Tencent.createInstance(APP_ID, instance.activity);
    }

    public static void shareWeb(Tencent mTencent, Activity activity, IUiListener listener, String url, String title, String desc, String img) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", desc);
        params.putString("targetUrl", url);
        params.putString("imageUrl", img);
        mTencent.shareToQQ(activity, params, listener);
    }

    public static void shareWebToFriends(String url, String title, String desc) {
        Random random = new Random();
        // nextInt(6) returns 0 to 5, so one of six images is used; for example, r = 3 gives
        // img3.jpg.
        int r = random.nextInt(6);
        String img = "https://cdn.example/share_img/img" + r + ".jpg";
        // Uses the client and activity stored by init, and mTencent is dereferenced inside
        // shareWeb.
        shareWeb(instance.mTencent, instance.activity, new QqShareListener(), url, title, desc, img);
    }
}
