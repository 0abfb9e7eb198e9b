/*
 * Applies a colour lookup table as skin whitening: setIntensity forwards the strength to
 * CXLookupFilter unchanged, and the table's file path is built from FilterResourceLoadHelper's
 * internal resource folder when the first frame arrives.
 */
package com.talvetra.doki.filter.beauty.skin

import com.talvetra.doki.filter.CXLookupFilter
import com.talvetra.doki.filter.FilterResourceLoadHelper
import com.talvetra.doki.filter.basic.SkinWhiteningInterface
import com.talvetra.doki.media.constant.InternalResource

import java.io.File

import project.android.imageprocessing.input.GLTextureOutputRenderer

/**
 * Whitens by the internal colour-enhancement lookup table (a 512x512 image of 64 cells), mixed in
 * by the SKIN_COLOR value: 0 leaves the frame unchanged.
 */
class CXSkinWhiteningFilter : CXLookupFilter(), SkinWhiteningInterface {

    /**
     * Set after the first setLookupPath, so later frames skip rebuilding the path; each new filter
     * instance sets it again on its own first frame.
     */
    private var lookupPathSet = false

    override fun setIntensity(intensity: Float) {
        setIntensityValue(intensity)
    }

    override fun newTextureReady(texture: Int, source: GLTextureOutputRenderer, newData: Boolean) {
        // The path is set on the first frame, after DokiInitializer.init has unpacked the internal
        // resources; CXLookupFilter decodes it in the same call.
        if (!lookupPathSet) {
            setLookupPath(FilterResourceLoadHelper.getInternalResource().absolutePath + File.separator + InternalResource.CX_COLOR_ENHANCEMENT_LOOKUP)
            lookupPathSet = true
        }
        super.newTextureReady(texture, source, newData)
    }
}
