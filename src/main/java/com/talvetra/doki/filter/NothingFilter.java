/*
 * A pass-through filter that hands each input texture unchanged to every registered target,
 * without drawing anything.
 */
package com.talvetra.doki.filter;

import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.output.GLTextureInputRenderer;

public class NothingFilter extends BasicFilter {
    @Override
    protected void drawFrame() {
        // Holding listLock keeps the target list from changing while it is walked.
        synchronized (listLock) {
            for (GLTextureInputRenderer target : targets) {
                target.newTextureReady(texture_in, this, true);
            }
        }
    }
}
