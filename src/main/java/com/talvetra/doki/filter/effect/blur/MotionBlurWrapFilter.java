/*
 * Groups a fixed graph: NormalFilter sends the input through BlurCombineFilter into the motion
 * blur, and also directly to FlatternFilter. FlatternFilter takes the original at slot 0 and the
 * blurred image at slot 1, and its output feeds this group's targets.
 */
package com.talvetra.doki.filter.effect.blur;

import com.core.glcore.cv.MMCVInfo;

import project.android.imageprocessing.filter.GroupFilter;
import project.android.imageprocessing.filter.colour.NormalFilter;

/**
 * @Description 动态模糊
 */
public class MotionBlurWrapFilter extends GroupFilter implements IBackgroundBlurFilter {

    private NormalFilter mNormalFilter = new NormalFilter();
    private BlurCombineFilter mBlurCombineFilter = new BlurCombineFilter();
    private MotionBlurFilter mMotionBlurFilter = new MotionBlurFilter();
    private FlatternFilter mFlatternFilter;

    public MotionBlurWrapFilter() {
        super();
        mFlatternFilter = new FlatternFilter();

        mNormalFilter.addTarget(mBlurCombineFilter);
        mBlurCombineFilter.addTarget(mMotionBlurFilter);

        mNormalFilter.addTarget(mFlatternFilter);
        mMotionBlurFilter.addTarget(mFlatternFilter);
        mFlatternFilter.registerFilterLocation(mNormalFilter, 0);
        mFlatternFilter.registerFilterLocation(mMotionBlurFilter,1);

        mFlatternFilter.addTarget(this);

        registerInitialFilter(mNormalFilter);

        registerFilter(mBlurCombineFilter);
        registerFilter(mMotionBlurFilter);

        registerTerminalFilter(mFlatternFilter);
    }

    @Override
    public void setBlurSize(float blurSize) {
        // Blur size changes only the motion blur radius, at 16 texels per unit.
        mMotionBlurFilter.setBlurSize(blurSize);
    }

    @Override
    public void setMMCVInfo(MMCVInfo mmcvInfo) {
        // Both BlurCombineFilter and FlatternFilter receive the frame info; MotionBlurFilter takes
        // none.
        mBlurCombineFilter.setMMCVInfo(mmcvInfo);
        mFlatternFilter.setMMCVInfo(mmcvInfo);
    }
}
