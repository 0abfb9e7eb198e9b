/*
 * Stores the context in DokiContextHolder, then prepares the internal resource folder from the
 * bundled assets.
 */
package com.talvetra.doki

import android.content.Context

import com.talvetra.doki.filter.FilterResourceLoadHelper

object DokiInitializer {

    fun init(context: Context) {
        DokiContextHolder.init(context)
        FilterResourceLoadHelper.configInternalResource(context)
    }

}
