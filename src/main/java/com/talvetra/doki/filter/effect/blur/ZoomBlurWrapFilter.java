/*
 * Sends the input through a NormalFilter into BlurCombineFilter and then ZoomBlurFilter. The same
 * NormalFilter also sends the untouched frame straight to FlatternFilter. FlatternFilter takes the
 * original in slot 0 and the zoom-blurred result in slot 1, and its output is the group's output.
 */
package com.talvetra.doki.filter.effect.blur;

import com.core.glcore.cv.MMCVInfo;

import project.android.imageprocessing.filter.GroupFilter;
import project.android.imageprocessing.filter.colour.NormalFilter;

/**
 * 放大模糊封装
 * 依次经过BlurCombineFilter，放大模糊，最后由FlatternFilter与原图合并
 */
public class ZoomBlurWrapFilter extends GroupFilter implements IBackgroundBlurFilter {

    private NormalFilter mNormalFilter = new NormalFilter();
    private BlurCombineFilter mBlurCombineFilter = new BlurCombineFilter();
    private FlatternFilter mFlatternFilter = new FlatternFilter();
    private ZoomBlurFilter mZoomBlurFilter = new ZoomBlurFilter();

    public ZoomBlurWrapFilter (){
        super();

        mNormalFilter.addTarget(mBlurCombineFilter);
        mBlurCombineFilter.addTarget(mZoomBlurFilter);
        mNormalFilter.addTarget(mFlatternFilter);
        mZoomBlurFilter.addTarget(mFlatternFilter);

        mFlatternFilter.registerFilterLocation(mNormalFilter,0);//原图作为第一个纹理
        mFlatternFilter.registerFilterLocation(mZoomBlurFilter,1);
        mFlatternFilter.addTarget(this);

        registerInitialFilter(mNormalFilter);
        registerFilter(mBlurCombineFilter);
        registerFilter(mZoomBlurFilter);
        registerTerminalFilter(mFlatternFilter);
    }

    @Override
    public void setBlurSize(float blurSize) {
        // The size is passed on unscaled; ZoomBlurFilter converts it into radius and sigma itself.
        mZoomBlurFilter.setBlurSize(blurSize);
    }

    @Override
    public void setMMCVInfo(MMCVInfo mmcvInfo) {
        // The info goes to the combine and flatten stages only; the zoom stage receives none.
        this.mBlurCombineFilter.setMMCVInfo(mmcvInfo);
        mFlatternFilter.setMMCVInfo(mmcvInfo);
    }
}
