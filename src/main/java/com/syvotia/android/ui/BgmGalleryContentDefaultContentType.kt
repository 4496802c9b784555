/*
 * Returns null for any item, so every list item shares one content type.
 */
package com.syvotia.android.ui

object BgmGalleryContentDefaultContentType : (Any?) -> Any? {
    override fun invoke(any: Any?): Any? = null
}
