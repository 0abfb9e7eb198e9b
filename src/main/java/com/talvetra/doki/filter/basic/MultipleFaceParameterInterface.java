package com.talvetra.doki.filter.basic;

import com.talvetra.doki.media.entity.FaceParameter;

import java.util.Collection;

/**
 * Written in Java so that Kotlin filters may override it with either Collection or
 * MutableCollection.
 */
public interface MultipleFaceParameterInterface {

    /**
     * DokiFilter calls this on every setMMCVInfo with the faces of the frame.
     */
    void setFaceParameters(Collection<FaceParameter> faceParameters);
}
