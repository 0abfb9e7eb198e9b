/*
 * Holds per-layer drawing options read by the makeup programs; EyesAreaBlendProgramGroup, for one,
 * turns a null blendMode into an empty string.
 */
package com.talvetra.doki.media.entity

/**
 * The "parameters" object of a layer's metadata.json; each field name is its JSON key. Fields
 * missing from the file keep the defaults below.
 */
class MakeParameters {
    // Compared lowercased with MetaDataConstants.LANDMARK_TYPE_FACE
    var landmarksType: String? = null
    var blendMode: String? = null
    // "yc" selects the alternative lip mask
    var maskType: String? = null
    var highLighted: Boolean = false
    // RGBA, each 0..1
    var color: FloatArray? = null
    var maskRegion: FloatArray? = null
}
