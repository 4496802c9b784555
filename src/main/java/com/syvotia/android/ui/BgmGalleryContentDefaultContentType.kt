package com.syvotia.android.ui

/**
 * Always returns null, so every row gets the same null content type.
 */
public object BgmGalleryContentDefaultContentType : Function1<Any?, Void?> {
    public override fun invoke(any: Any?): Void? {
        return null
    }
}
