package com.tordavex.app

import android.content.res.AssetManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowArscAssetManager14
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Host fix: Robolectric's AssetManager.list gives every file below a directory ("ep01/a.json");
 * a device gives its direct children ("ep01"), as BundleRepository expects. Registered in
 * robolectric.properties.
 */
@Implements(AssetManager::class)
class AssetListingShadow : ShadowArscAssetManager14() {
    @field:RealObject
    private lateinit var assets: AssetManager

    @Implementation
    fun list(path: String): Array<String>? =
        reflector(Listing::class.java, assets).list(path)
            ?.map { it.substringBefore('/') }?.distinct()?.toTypedArray()

    @ForType(AssetManager::class)
    interface Listing {
        @Direct
        fun list(path: String): Array<String>?
    }
}
