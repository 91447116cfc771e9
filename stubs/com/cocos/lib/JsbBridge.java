// Stand-in for the game engine's JsbBridge: prints each message the script would receive.
package com.cocos.lib;

public final class JsbBridge {
    private JsbBridge() {
    }

    public static void sendToScript(String type, String message) {
        System.out.println("[script] " + type + " " + message);
    }
}
