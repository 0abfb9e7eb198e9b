/*
 * Holds shared string keys, asset paths, MIME types, default beauty levels and camera resolution
 * values for the media module, plus one helper that fits a frame size to an aspect ratio. Several
 * asset directories are built by joining resource names onto the model folder, so renaming a model
 * name also changes its directory path. Most members are read-only vals, but a few are vars that
 * any caller can change at runtime, and every later reader sees the change. getSize keeps the
 * shorter side and scales the other side by the ratio.
 */
package com.talvetra.doki.media.constant

import com.talvetra.doki.media.utils.AspectRatio
import com.talvetra.doki.media.utils.Size

object MediaConstants {
    const val GROUP_PHOTO = "group_photo"
    const val Christmas = "group_photo_sd"

    //默认滤镜
    const val DEFAULT_FILTER = "0191"

    /**
     * Asset-relative paths of the bundled JSON data for the beauty, effect, filter and style
     * lists, all under networkApi.
     */
    val LOCAL_BEAUTYFACE_JSON_NAME = "networkApi/beautyFaceData.json"
    val LOCAL_EFFECT_JSON_NAME = "networkApi/effectData.json"
    val LOCAL_FILTER_JSON_NAME = "networkApi/filterData.json"
    val LOCAL_STYLEV2_JSON_NAME = "networkApi/styleV2Data.json"

    val LOCAL_FILTER_UI_NAME = "filter_ui"
    val LOCAL_STYLE_UI_NAME = "style_ui"
    val LOCAL_BEAUTYFACE_UI_NAME = "beautyface_ui"
    val LOCAL_EFFECT_UI_NAME = "effect_ui"

    val IMAGE_JPG = "image/jpg"

    val IMAGE_JPEG = "image/jpeg"

    val IMAGE_PNG = "image/png"

    val VIDEO_MP4 = "video/mp4"

    val VIDEO_3GP = "video/3gp"

    /////////////////// resource begin ///////////////////////

    val APP_ID = ""

    val APP_ID_MPUSH = "YOUR_MIPUSH_APP_ID"

    val APP_KEY_MPUSH = "YOUR_MIPUSH_APP_KEY"

    // 资源服务，美颜照片贴纸资源类型
    val RESOURCE_TYPE_FACE = "beautyFace"

    // 资源服务，美颜照片滤镜资源类型
    val RESOURCE_TYPE_FILTER = "filter"

    // 资源服务，美颜照片美妆资源类型
    val RESOURCE_TYPE_MAKEUP = "makeup"

    // 直播照片风格资源类型
    val RESOURCE_TYPE_STYLE = "style_v2"

    // 公用照片风格资源类型
    val RESOURCE_TYPE_STYLE_V2 = "styleV2"

    // 直播照片特效资源类型
    val RESOURCE_TYPE_EFFECT = "specialEffects"

    // 照片ui资源类型
    val RESOURCE_TYPE_UIRESOURCES = "uiResources"

    //模型资源类型
    val RESOURCE_TYPE_MODAL = "modal"

    // 资源服务，脚本资源类型
    val RESOURCE_TYPE_SCRIPT = "script"

    //////////// 美颜子资源的名字  为了区分文件夹名称
    // 照片 美颜子资源的名字
    val BEAUTIFUL_NAME = "beautiful"

    // 照片 找脸子资源的名字
    val FACE_FINDER_NAME = "face_finder"

    // 照片 濾鏡子資源的名字
    val FILTER_NAME = "light_room_filters"

    // 照片 美妆子資源的名字
    val MAKEUP_NAME = "makeup"

    val MODEL_NAME = "model"

    // 照片 風格子資源的名字
    val STYLE_NAME = "style_v2"

    // 照片 特效子資源的名字
    val EFFECT_NAME = "effect"

    // 照片本地美妆资源
    val LOCAL_MAKEUP = "local_makeup"

    // 照片本地ui资源
    val LOCAL_UI_NAME = "localui"

    // 照片本地主题资源
    val LOCAL_UI_RESOURCE_GUILD = "local_guild"

    // 拍照内置资源
    val INTERNAL_NAME = "internal"

    // 拍照js资源
    val SCRIPT_NAME = "script_js"

    // 拍照模型mmcv资源
    val MMCV_MODEL_NAME = "mmcvModel"

    // 拍照模型离线分割资源
    val MMCV_SG_MODEL_NAME = "imageSegmenterPrecise"

    // 拍照美白开关资源
    val WHITENING_NAME = "whitening"

    // 拍照模型人脸特征模型
    val FACE_FEATURES_MODEL_NAME = "faceFeatures"

    // 拍照年龄檢測模型
    val AGE_MODEL = "android_ageV2"

    // 拍照性別檢測模型
    val GENDER_MODEL = "android_genderV2"

    // 找同款
    val FINDER_NAME = "finder"

    // 皮肤分析模型
    var SKIN_ANALYZE_NAME = "skinAnalyze"

    // 拍照彩虹效果
    val EFFECT_RAINBOW_NAME = "rainbow"

    // 独立眼睑功能
    val LOCAL_EYE_LIDS = "local_eye_lids"

    // 人脸识别模型
    val FACIALRECOGNITION_NAME = "FacialRecognition"

    // 拍照腮红
    val INTERNAL_FACEBLUSH_DEFAULT_NAME = "CXPreset.FaceBlush.Default"

    // 拍照润唇
    val INTERNAL_MOISTENLIP_DEFAULT_NAME = "CXPreset.MoistenLip.Default"

    // 拍照亮片
    val INTERNAL_EYESPARKLE_DEFAULT_NAME = "CXPreset.EyeSparkle.Default"

    // 拍照变色唇
    val INTERNAL_LIPS_OR01_DEFAULT_NAME = "CXPreset.Lips.OR01"

    // 拍照修容
    val INTERNAL_FACESHADOWS_DEFAULT_NAME = "CXPreset.FaceShadows.4"

    val INTERNAL_RESOURCE = "Internal.Resource"

    val CONFIG_NAME = "configInternalResource.json"

    val META_DATA_NAME = "metadata.json"

    //mmcv 模型位置记录
    val ASSET_MODEL_DIR = "model/"

    /**
     * Built by joining ASSET_MODEL_DIR, a model name and a trailing slash, for example
     * model/mmcvModel/; the age, gender, face feature, segmenter and body landmark directories
     * below follow the same pattern.
     */
    val ASSET_MMCV_MODEL_DIR = ASSET_MODEL_DIR + MMCV_MODEL_NAME + "/"

    val ASSET_AGE_DIR = ASSET_MODEL_DIR + AGE_MODEL + "/"

    val ASSET_GENDER_DIR = ASSET_MODEL_DIR + GENDER_MODEL + "/"

    val ASSET_FACE_FEATURES = ASSET_MODEL_DIR + FACE_FEATURES_MODEL_NAME + "/"

    val ASSET_IMAGE_SEGMENTER_PRECISE = ASSET_MODEL_DIR + MMCV_SG_MODEL_NAME + "/"

    val ASSET_BODY_LANDMARK_DIR = ASSET_MODEL_DIR + "bodyLandmark" + "/"

    val GUILD_EFFECT_RESOURCE_ID = "default"

    val GUILD_EFFECT_RESOURCE_FILE_NEME = "activity_message"

    val UNZIP_SUCCESS_FILE_NAME = "success"


    /////////////////// resource end ///////////////////////

    /**
     * 默认美颜
     */
    val FACE_WIDTH = 0.5f

    val CHIN_LENGTH = 0.5f

    val EYE_SIZE = 0.5f

    val NOSE_SHAPE = 0.5f

    val LIP_THICKNESS = 0.5f

    /**
     * 美颜滤镜默认强度
     */
    val DEFAULT_LOOK_UP_INTENSITY = 0.7f

    /**
     * Keeps the shorter side and derives the other one by multiplying it by the ratio's float
     * value, then truncating to Int; when width equals height the portrait branch runs. For
     * example, 720x1280 with a ratio whose toFloat is 1.5 gives Size(720, 1080), and 1280x720
     * gives Size(1080, 720). The incoming longer side is ignored, so the result can be longer or
     * shorter than the input.
     */
    fun getSize(width: Int, height: Int, aspectRatio: AspectRatio): Size {
        var maxWidth = width
        var maxHeight = height
        return if (maxWidth <= maxHeight) {
            //竖屏
            maxHeight = (maxWidth * aspectRatio.toFloat()).toInt() shl 4 shr 4
            Size(maxWidth, maxHeight)
        } else {
            //横屏
            maxWidth = (maxHeight * aspectRatio.toFloat()).toInt() shl 4 shr 4
            Size(maxWidth, maxHeight)
        }
    }

    val ASPECT_RATIO_4_3 = AspectRatio.of(4, 3)
    val ASPECT_RATIO_16_9 = AspectRatio.of(16, 9)
    val ASPECT_RATIO_1_1 = AspectRatio.of(1, 1)
    /**
     * Holds the same 1:1 ratio as ASPECT_RATIO_1_1 under its own name.
     */
    val ASPECT_RATIO_CIRCLE = AspectRatio.of(1,1)

    /**
     * 人脸检测频率(0-100)
     */
    val FACE_DETECT_RATE = 40

    /**
     * 测光频率
     */
    val FACE_METERING_RATE = 15
    /**
     * Refers to the same 4:3 value as ASPECT_RATIO_4_3.
     */
    val DEFAULT_ASPECT_RATIO = ASPECT_RATIO_4_3

    /**
     * 1:1 模式
     */
    val SCREEN_DEFAULT_VALUE = 0.05f

    /**
     * 1:1 模式
     */
    var SCREEN_SPECIAL_VALUE = 2f

    /**
     * 视频人脸信息合批写入的时间间隔 ms
     */
    val FACE_DETECT_DURATION = 3000
    val FACE_ROTATE_PHOTO = 25.0f
    val WEIBO_UID = "YOUR_WEIBO_UID"

    //预览分辨率 宽/短边设置
    val BASE_PREVIEW_NUMBER = 720
    /**
     * The medium and low preview tiers use the same 720 short-side value as the base tier.
     */
    val BASE_PREVIEW_MEDIUM_NUMBER = 720
    val BASE_PREVIEW_LOW_NUMBER = 720

    //拍照分辨率 宽/短边设置
    val BASE_PICTURE_NUMBER = 1080

    //拍照分辨率 宽/短边设置
    val BASE_PICTURE_MEDIUM_NUMBER = 1080
    /**
     * All three picture tiers share the 1080 short-side value.
     */
    val BASE_PICTURE_LOW_NUMBER = 1080
    val DEFULT_SCREEN_BRIGHTNESS = 0.8f
}
