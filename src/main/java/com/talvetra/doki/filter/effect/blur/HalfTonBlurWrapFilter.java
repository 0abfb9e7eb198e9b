/*
 * Groups a fixed graph that turns the input into halftone dots and then blends the halftone with
 * the untouched input through the segmentation mask. NormalFilter sends the input to both
 * HalfToneBlurFilter and the mask blend. The blend takes the original at slot 0 and the halftone
 * at slot 1, so a mask value of 1 keeps the original and 0 shows the halftone.
 */
package com.talvetra.doki.filter.effect.blur;

import com.core.glcore.cv.MMCVInfo;

import project.android.imageprocessing.filter.GroupFilter;
import project.android.imageprocessing.filter.colour.NormalFilter;

/**
 * Halftone background blur: blends the halftone output with the original through a mask.
 */
public class HalfTonBlurWrapFilter extends GroupFilter implements IBackgroundBlurFilter {

    private NormalFilter mNormalFilter = new NormalFilter();
    private HalfToneBlurFilter mHalfToneBlurFilter;
    private GlobalBlendWithMaskFilter mBlendWithMaskFilter;

    public HalfTonBlurWrapFilter() {
        super();
        mHalfToneBlurFilter = new HalfToneBlurFilter();
        mBlendWithMaskFilter = new GlobalBlendWithMaskFilter();

        mNormalFilter.addTarget(mHalfToneBlurFilter);

        mNormalFilter.addTarget(mBlendWithMaskFilter);
        mHalfToneBlurFilter.addTarget(mBlendWithMaskFilter);

        mBlendWithMaskFilter.registerFilterLocation(mNormalFilter, 0);
        mBlendWithMaskFilter.registerFilterLocation(mHalfToneBlurFilter,1);
        mBlendWithMaskFilter.addTarget(this);

        registerInitialFilter(mNormalFilter);
        registerFilter(mHalfToneBlurFilter);
        registerTerminalFilter(mBlendWithMaskFilter);
    }

    @Override
    public void setBlurSize(float blurSize) {
        mHalfToneBlurFilter.setBlurSize(blurSize);
    }

    @Override
    public void setMMCVInfo(MMCVInfo mmcvInfo) {
        // Dot size goes only to the halftone stage, and frame info goes only to the mask blend,
        // which is the stage that reads it.
        mBlendWithMaskFilter.setMMCVInfo(mmcvInfo);
    }
}
