package com.cocos.game;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridge;

public class Utils {
    /** A log line for the script, sent on the game thread as "sendLog", as TaptapIap sends its own. */
    public static void sendLog(String content) {
        CocosHelper.runOnGameThread(() -> JsbBridge.sendToScript("sendLog", content));
    }
}
