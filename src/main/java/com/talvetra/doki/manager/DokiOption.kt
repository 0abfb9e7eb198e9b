package com.talvetra.doki.manager

/**
 * Doki 美颜滤镜选项
 */
@Retention(AnnotationRetention.SOURCE)
annotation class DokiOption
