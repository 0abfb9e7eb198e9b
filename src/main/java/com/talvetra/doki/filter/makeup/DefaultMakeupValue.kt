/*
 * Contract for makeup groups that keep a default value and can reapply it.
 */
package com.talvetra.doki.filter.makeup

interface DefaultMakeupValue {
    fun resetDefaultValue()

    fun setDefaultValue(value: Float)

    fun getDefaultValue(): Float
}
