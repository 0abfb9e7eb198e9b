/*
 * Holds the chosen makeup layers both in order and by style key, plus one overall value; iterating
 * a CopyOnWriteArrayList works on a snapshot of it.
 */
package com.talvetra.doki.media.entity

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Written from the UI thread and read on every frame, so both collections are thread-safe.
 */
class MakeUp {
    val layersList: MutableList<MakeupLayer> = CopyOnWriteArrayList()
    /**
     * Keyed by MakeupStyle values.
     */
    val layers: MutableMap<String, MakeupLayer> = ConcurrentHashMap()
    var value: Float = 0f
}
