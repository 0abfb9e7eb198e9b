/*
 * Holds a width and a height as whole numbers.
 */
package com.talvetra.doki.media.utils

class Size(val width: Int, val height: Int)
