/*
 * Asset that, on load, reads its entire resource as UTF-8 text and keeps it for getContent, which
 * returns null until loading has run.
 */
package com.AlreVan.XenonCoreDroid.Framework.Utils;

import com.AlreVan.XenonCoreDroid.XeAssets;
import com.AlreVan.XenonCoreDroid.XeUtils;

public class StringContent extends XeAssets.Asset {
    private String _content;

    protected StringContent(XeAssets owner, String path) {
        super(owner, path);
    }

    protected StringContent(XeAssets owner, Integer id) {
        super(owner, id);
    }

    @Override
    protected boolean onLoadAsset(XeUtils.Xml xml, XeUtils.Resource resource) {
        // The XML argument is unused and loading always reports success.
        this._content = resource.getContentString("UTF-8");
        return true;
    }

    public String getContent() {
        return this._content;
    }
}
