package com.AlreVan.XenonCoreDroid.Framework.Utils;

import com.AlreVan.XenonCoreDroid.XeAssets;
import com.AlreVan.XenonCoreDroid.XeUtils;

public class StringContent extends XeAssets.Asset {
    private String _content;

    protected StringContent(XeAssets assets, String name) {
        super(assets, name);
    }

    protected StringContent(XeAssets assets, Integer id) {
        super(assets, id);
    }

    @Override
    protected boolean onLoadAsset(XeUtils.Xml xml, XeUtils.Resource resource) {
        // The resource text is always decoded as UTF-8, whatever encoding the file was saved in.
        _content=resource.getContentString("UTF-8");
        return true;
    }

    /**
     * Returns null until onLoadAsset has run.
     */
    public String getContent() {
        return _content;
    }
}
