/*
 * Stand-in for the Cocos2d-x plug-in framework's InterfaceIAP: what the game asks of a payment
 * plug-in.
 */
package org.cocos2dx.plugin;

import java.util.Hashtable;

public interface InterfaceIAP {
    void configDeveloperInfo(Hashtable<String, String> cpInfo);

    void payForProduct(Hashtable<String, String> cpInfo);

    void checkOwnedGoodsAsyc();

    void consumeForProduct(Hashtable<String, String> cpInfo);

    void setDebugMode(boolean debug);

    String getSDKVersion();

    String getPluginVersion();
}
