// Stand-in for the game engine's script bridge: prints the script it would evaluate.
package com.cocos.lib;

public final class CocosJavascriptJavaBridge {
    private CocosJavascriptJavaBridge() {
    }

    public static void evalString(String script) {
        System.out.println("[script] eval " + script);
    }
}
