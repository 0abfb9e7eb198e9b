/*
 * Checks that initialisation writes the resource files the loaders point at, leaves them alone
 * when all are present, and writes them again when one is missing.
 */
package com.talvetra.doki

import com.talvetra.doki.filter.FilterResourceLoadHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GLRecorder::class])
class DokiInitializerTest {

    /**
     * A getter, so each use asks the loaders afresh after init has run.
     */
    private val paths get() = FilterResourceLoadHelper.loadLipStickResource() + FilterResourceLoadHelper.loadEyesAreaResource() +
        FilterResourceLoadHelper.loadPupilResource() + FilterResourceLoadHelper.loadPupilMaskResource()

    @Before
    fun init() {
        // GLRecorder keeps static state shared by every test, so it is cleared first.
        GLRecorder.reset()
        DokiInitializer.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun initUnpacksTheResourcesOnceAndTheLoadersFindThem() {
        paths.forEach { assertTrue(it, File(it).isFile) }
        val eyeLids = FilterResourceLoadHelper.loadEyeLidsResource()
        eyeLids.metaData!!.resourceNames!!.forEach { assertTrue(it, File(eyeLids.path + it).isFile) }

        val mask = File(paths[0])
        // An old timestamp marks the file: if the second init rewrote it, the time would change.
        mask.setLastModified(1_000_000L)
        DokiInitializer.init(RuntimeEnvironment.getApplication())
        assertEquals(1_000_000L, mask.lastModified())
    }

    @Test
    fun aChangedFolderIsUnpackedAgain() {
        val mask = File(paths[0])
        val pupil = File(FilterResourceLoadHelper.loadPupilMaskResource())
        mask.setLastModified(1_000_000L)
        assertTrue(pupil.delete())
        DokiInitializer.init(RuntimeEnvironment.getApplication())
        assertTrue(pupil.isFile)
        // The untouched file got a new time too, so a missing file makes init rewrite the set, not
        // just that one file.
        assertNotEquals(1_000_000L, mask.lastModified())
    }
}
