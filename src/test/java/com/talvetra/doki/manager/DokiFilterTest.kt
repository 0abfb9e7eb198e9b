package com.talvetra.doki.manager

import com.talvetra.doki.DokiInitializer
import com.talvetra.doki.Frames
import com.talvetra.doki.GLRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GLRecorder::class])
class DokiFilterTest {

    @Before
    fun init() {
        GLRecorder.reset()
        DokiInitializer.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun everyFrameWithAFaceReachesTheTargets() {
        val filter = DokiFilterBuilder().openFilterOptions(DokiOptions.ALL).build()
        val target = Frames.Target()
        filter.addTarget(target)
        val source = Frames.Source()
        for (i in 0 until 3) {
            filter.setMMCVInfo(Frames.info())
            filter.newTextureReady(7, source, true)
        }
        // The background blur rebuilds on its first frame and drops it.
        assertEquals(2, target.textures.size)
        assertSame(filter, target.source)
        assertEquals(Frames.W, filter.width)
        filter.destroy()
    }
}
