/*
 * Gives every background blur mode one shape: detection results arrive through FaceDetectInterface
 * and the strength through setBlurSize.
 */
package com.talvetra.doki.filter.effect.blur;

import com.core.glcore.cv.FaceDetectInterface;

/**
 * A background blur mode that CXBackgroundBlurFilter can switch to: it takes the frame's detection
 * info and a blur strength.
 */
public interface IBackgroundBlurFilter extends FaceDetectInterface {

    void setBlurSize(float blurSize);
}
