package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the cocos2d-x engine's activity, which is not in this repository: a plain Activity
 * with no renderer and no native library, so that AppActivity starts as it does in the game.
 */
public class Cocos2dxActivity extends Activity {
}
