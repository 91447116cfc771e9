// Stand-in for the game engine's CocosActivity (the engine is not rebuilt): a plain Activity.
package com.cocos.lib;

import android.app.Activity;

public class CocosActivity extends Activity {
}
