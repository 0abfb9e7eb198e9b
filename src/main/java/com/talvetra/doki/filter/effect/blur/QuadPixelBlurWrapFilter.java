/*
 * Groups a fixed graph that pixelates the input into square cells. Both the original (slot 0) and
 * the pixelated image (slot 1) go to BackgroundBlurFilter, whose output feeds this group's
 * targets.
 */
package com.talvetra.doki.filter.effect.blur;

import com.core.glcore.cv.MMCVInfo;

import project.android.imageprocessing.filter.GroupFilter;
import project.android.imageprocessing.filter.colour.NormalFilter;

/**
 * @Description 四边形像素
 */
public class QuadPixelBlurWrapFilter extends GroupFilter implements IBackgroundBlurFilter {

    private NormalFilter mNormalFilter = new NormalFilter();
    private QuadPixelFilter mQuadPixelFilter = new QuadPixelFilter();
    private BackgroundBlurFilter mPixelBlurFilter = new BackgroundBlurFilter();

    public QuadPixelBlurWrapFilter() {
        super();

        mNormalFilter.addTarget(mQuadPixelFilter);
        mNormalFilter.addTarget(mPixelBlurFilter);
        mQuadPixelFilter.addTarget(mPixelBlurFilter);
        mPixelBlurFilter.addTarget(this);
        mPixelBlurFilter.registerFilterLocation(mNormalFilter, 0);
        mPixelBlurFilter.registerFilterLocation(mQuadPixelFilter, 1);

        registerInitialFilter(mNormalFilter);
        registerFilter(mQuadPixelFilter);
        registerTerminalFilter(mPixelBlurFilter);
    }

    @Override
    public void setBlurSize(float blurSize) {
        // Blur size sets the cell size, at 25 pixels per unit.
        mQuadPixelFilter.setBlurSize(blurSize);
    }

    @Override
    public void setMMCVInfo(MMCVInfo mmcvInfo) {
        // Only BackgroundBlurFilter receives frame info; the pixelation stage does not use it.
        mPixelBlurFilter.setMMCVInfo(mmcvInfo);
    }
}
