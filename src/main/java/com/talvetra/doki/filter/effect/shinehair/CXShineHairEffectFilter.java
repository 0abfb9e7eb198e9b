/*
 * Sets up a one-filter group whose only stage colorizes hair: it points that stage at a fixed
 * overlay image on external storage and hands every face-detection result to it, so the stage can
 * build a hair mask for each frame.
 */
package com.talvetra.doki.filter.effect.shinehair;

import android.os.Environment;

import com.core.glcore.cv.FaceDetectInterface;
import com.core.glcore.cv.MMCVInfo;

import project.android.imageprocessing.filter.GroupFilter;

public class CXShineHairEffectFilter extends GroupFilter implements FaceDetectInterface {

    private HairColorizedFilter mHairColorizedFilter = new HairColorizedFilter();

    public CXShineHairEffectFilter() {
        registerInitialFilter(mHairColorizedFilter);
        registerTerminalFilter(mHairColorizedFilter);
        mHairColorizedFilter.addTarget(this);

        // Only the path is stored here; the image is decoded later, on a frame where the file
        // exists.
        String path = Environment.getExternalStorageDirectory() + "/android/data/com.talvetra.camerax/files/effect/shine_hair/180/1.jpg";
        mHairColorizedFilter.changeOverlayTexturePath(path);
    }


    @Override
    public void setMMCVInfo(MMCVInfo mmcvInfo) {
        mHairColorizedFilter.setMMCVInfo(mmcvInfo);
    }
}
