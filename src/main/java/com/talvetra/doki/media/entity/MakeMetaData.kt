/*
 * Groups resource names, a MakeParameters set and a type string, all of them nullable.
 */
package com.talvetra.doki.media.entity

class MakeMetaData {
    var resourceNames: MutableList<String>? = null
    var parameters: MakeParameters? = null
    var type: String? = null
}
