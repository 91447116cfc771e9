/*
 * Receives the outcome of a QQ share through Tencent's IUiListener callbacks and only writes it to
 * the log under the QqShare tag; nothing is passed back to the game.
 */
package com.cocos.game;

import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/** Hears the outcome of a QQ share. */
public class QqShareListener implements IUiListener {
    private static final String TAG = "QqShare";

    @Override
    public void onComplete(Object response) {
        Log.i(TAG, "onComplete " + response);
    }

    @Override
    public void onError(UiError error) {
        Log.i(TAG, "onError " + error.errorCode + " " + error.errorMessage);
    }

    @Override
    public void onCancel() {
        Log.i(TAG, "onCancel");
    }
}
