/*
 * Blend program group whose intensity setter does nothing, so its strength changes only when
 * resetDefaultValue passes the stored default to setMaxValue.
 */
package com.talvetra.doki.filter.makeup

class DefaultBlendProgramGroup : BlendProgramGroup(),
    DefaultMakeupValue {

    private var mDefaultValue: Float = 0f

    override fun setIntensityValue(intensity: Float) {
        //no-op
    }

    override fun resetDefaultValue() {
        setMaxValue(getDefaultValue())
    }

    override fun setDefaultValue(value: Float) {
        mDefaultValue = value
    }

    override fun getDefaultValue(): Float {
        return mDefaultValue
    }
}
