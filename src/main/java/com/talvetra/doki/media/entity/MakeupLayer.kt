/*
 * Holds a layer's id, folder and metadata with two strengths: value starts at 0 and maxValue at 1.
 */
package com.talvetra.doki.media.entity

/**
 * One makeup layer: a folder of resources plus its parsed metadata.json.
 */
class MakeupLayer {
    var id: String = ""
    /**
     * The layer folder, ending with a separator, since resource names are appended directly.
     */
    var path: String = ""
    var metaData: MakeMetaData? = null
    var maxValue: Float = 1f
    var value: Float = 0f
}
