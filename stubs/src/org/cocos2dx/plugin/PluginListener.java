/*
 * Stand-in for the Cocos2d-x plug-in framework's PluginListener: what a plug-in hears of the
 * activity's lifecycle.
 */
package org.cocos2dx.plugin;

import android.content.Intent;

public interface PluginListener {
    void onResume();

    void onPause();

    void onDestroy();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
