/*
 * Builds a three-stage filter graph in which the input frame passes unchanged through a
 * NormalFilter. The NormalFilter feeds both a PseudoGaussianBlurFilter and a BackgroundBlurFilter.
 * The BackgroundBlurFilter gets the untouched frame in slot 0 and the blurred frame in slot 1, and
 * its output is the group's output.
 */
package com.talvetra.doki.filter.effect.blur;

import com.core.glcore.cv.MMCVInfo;

import project.android.imageprocessing.filter.GroupFilter;
import project.android.imageprocessing.filter.colour.NormalFilter;

/**
 * 漩涡模糊封装
 * 依次经过高斯模糊，漩涡模糊
 */
public class SwirlyBlurWrapFilter extends GroupFilter implements IBackgroundBlurFilter {

    private NormalFilter mNormalFilter = new NormalFilter();
    private PseudoGaussianBlurFilter mGaussianFilter = new PseudoGaussianBlurFilter();
    private BackgroundBlurFilter mSwirlyBlurFilter = new BackgroundBlurFilter();

    public SwirlyBlurWrapFilter (){
        super();

        mNormalFilter.addTarget(mGaussianFilter);
        mNormalFilter.addTarget(mSwirlyBlurFilter); //原图作为第一个纹理
        mGaussianFilter.addTarget(mSwirlyBlurFilter); //模糊后作为第二个纹理
        mSwirlyBlurFilter.registerFilterLocation(mNormalFilter,0);
        mSwirlyBlurFilter.registerFilterLocation(mGaussianFilter,1);
        mSwirlyBlurFilter.addTarget(this);

        registerInitialFilter(mNormalFilter);
        registerFilter(mGaussianFilter);
        registerTerminalFilter(mSwirlyBlurFilter);
    }

    @Override
    public void setMMCVInfo(MMCVInfo mmcvInfo) {
        // The info goes only to the last stage, not to the blur stage.
        this.mSwirlyBlurFilter.setMMCVInfo(mmcvInfo);
    }

    @Override
    public void setBlurSize(float blurSize) {
        // The caller's size is multiplied by 15 before it reaches the blur stage, so 0.5 becomes
        // 7.5 and 1.0 becomes 15.
        mGaussianFilter.setBlurSize(blurSize * 15.0f);
    }
}
