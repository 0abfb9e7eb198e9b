/*
 * Holds one face template's points as parsed from JSON, where the key is landmarks.
 */
package com.talvetra.doki.media.entity

/**
 * Template landmarks read from JSON: interleaved x,y pairs normalised to 0..1, so point i is at
 * [2i] and [2i+1]. Null until parsed.
 */
class LandMarksEntity {
    var landmarks: FloatArray? = null
}
