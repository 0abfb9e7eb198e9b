/*
 * Contract for programs and filters that draw on one face at a time.
 */
package com.talvetra.doki.filter.basic

import com.talvetra.doki.media.entity.FaceParameter

interface SingleFaceParameterInterface {

    /**
     * Receives the one face this program or filter draws on.
     */
    fun setFaceParameter(faceParameter: FaceParameter)
}
