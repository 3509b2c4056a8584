/*
 * Registers the StringContent class with the supplied XeAssets instance; a null argument throws
 * NullPointerException.
 */
package com.AlreVan.XenonCoreDroid.Framework.Utils;

import com.AlreVan.XenonCoreDroid.XeAssets;

public class Utils {
    public static void initModule(XeAssets assets){
        assets.registerClass(StringContent.class);
    }
}
