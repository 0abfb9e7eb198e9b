/*
 * Describes one face mesh layout. It holds the landmark count, the point order in indexes,
 * per-region short arrays for eyes, pupils, brows, teeth, lips and skin-smoothing areas, and four
 * integer bounds. FaceParameter reads eyesSamplePoint from the FACE_104 layout to build its eye
 * boxes.
 */
package com.talvetra.doki.media.entity

class FaceTriangulationEntity {
    var landmarks = 0//点个数
    var indexes: ShortArray? = null//点顺序
    var left_eye  : ShortArray? = null//左眼
    var right_eye  : ShortArray? = null//右眼
    var left_pupil: ShortArray? = null//左瞳
    var right_pupil: ShortArray? = null//右瞳
    var teeth: ShortArray? = null//牙齿
    var lips: ShortArray? =null//口唇
    var lip_with_chin: ShortArray? = null//唇颏
    var foreheadForSkinSmoothing: ShortArray? = null//用于磨皮的额头区域
    var eyesAreaForSkinSmoothing: ShortArray? = null//用于磨皮的眼部区域
    var nasolabialFoldsAreaForSkinSmoothing: ShortArray? = null//用于磨皮的法令纹区域
    var left_eyebrow: ShortArray? = null
    var right_eyebrow: ShortArray? = null
    var lipsSample: ShortArray? = null
    var eyesSamplePoint  : ShortArray? = null//眼睛
    var left = 0
    var right = 0
    var top = 0
    var bottom = 0
}
