/*
 * Holds the chosen makeup and its strength; DokiFilter hands it to its config helper on face
 * updates.
 */
package com.talvetra.doki.config

import com.talvetra.doki.media.entity.MakeUp

interface IMakeupConfig {

    fun setMakeup(sourcePath: String)

    fun setMakeupIntensity(intensity: Float)

    fun clearMakeup()

    fun getMakeup(): MakeUp
}
