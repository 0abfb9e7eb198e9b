/*
 * Builds a group of face blend programs from one makeup layer's metadata, with one program per
 * resource name. Each program uses a face triangulation chosen by the layer's landmark type, along
 * with the blend mode, landmark type and a mask path. Every call discards the previous programs
 * first.
 */
package com.talvetra.doki.filter.makeup

import com.talvetra.doki.filter.basic.MetaDataGroupProgram
import com.talvetra.doki.filter.beauty.program.FaceBlendProgram
import com.talvetra.doki.media.FaceTriangulation
import com.talvetra.doki.media.entity.MakeupLayer
import com.talvetra.doki.media.entity.MetaDataConstants

open class BlendProgramGroup : MetaDataGroupProgram() {
    override fun setMakeupLayer(makeupLayer: MakeupLayer?) {
        // Clearing first means a null layer, null metadata or null resource list leaves the group
        // empty rather than keeping the old programs.
        clearProgram()
        if (makeupLayer != null) {
            val metaDataEntity = makeupLayer.metaData
            if (metaDataEntity != null) {
                if (metaDataEntity.resourceNames != null) {
                    for (resourceName in metaDataEntity.resourceNames!!) {
                        // Once resourceNames is non-null, parameters and its landmarksType and
                        // blendMode must also be non-null, or the !! operators throw on the first
                        // iteration.
                        val parameter = metaDataEntity.parameters!!
                        var blendFilter: FaceBlendProgram
                        // Only the layer's value is lowercased before the comparison, so "FACE"
                        // and "face" take the same branch if the constant is lowercase.
                        if (parameter.landmarksType!!.lowercase()
                            == MetaDataConstants.LANDMARK_TYPE_FACE
                        ) {
                            // The triangulation lookup must return an entity with non-null indexes
                            // for the chosen point count, or construction throws.
                            val triangulationEntity =
                                FaceTriangulation.getFaceTriangulationEntity(FaceTriangulation.FACE_137)!!
                            blendFilter = FaceBlendProgram(
                                triangulationEntity.indexes!!,
                                FaceBlendProgram.TYPE_137
                            )
                        } else { // any other landmark type uses the 104-point triangulation
                            val triangulationEntity =
                                FaceTriangulation.getFaceTriangulationEntity(FaceTriangulation.FACE_104)!!
                            blendFilter = FaceBlendProgram(
                                triangulationEntity.indexes!!,
                                FaceBlendProgram.TYPE_104
                            )
                        }
                        blendFilter.setBlendType(metaDataEntity.parameters!!.blendMode!!)
                        // The raw landmarksType is passed here, not the lowercased form used for
                        // the branch above.
                        blendFilter.setLandMarkType(metaDataEntity.parameters!!.landmarksType!!)
                        // The path string and the resource name are joined with no separator, so a
                        // path of "/x/" and a name "m.png" give "/x/m.png".
                        blendFilter.setMaskUrl(makeupLayer.path.toString() + resourceName)
                        addProgram(blendFilter)
                    }
                }
            }
        }
    }
}
