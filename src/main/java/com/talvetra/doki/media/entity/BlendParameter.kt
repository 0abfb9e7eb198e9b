/*
 * Carries one mutable String named type for callers to set and read.
 */
package com.talvetra.doki.media.entity

class BlendParameter {
    var type: String = ""
}
