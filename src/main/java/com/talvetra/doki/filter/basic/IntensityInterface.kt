/*
 * Contract for anything whose effect strength can be set from outside.
 */
package com.talvetra.doki.filter.basic

interface IntensityInterface {

    /**
     * Sets the effect strength, usually 0..1. Groups pass it on to their programs.
     */
    fun setIntensityValue(intensity: Float)
}
