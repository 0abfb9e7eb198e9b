/*
 * Swaps its single inner effect filter at run time by mode name, and forwards frame info and blur
 * strength to whichever filter is current. It starts with a NormalFilter as both its initial and
 * its terminal filter. A mode change only records the mode and clears isInit. The next
 * newTextureReady then builds the new inner filter in initDetail instead of passing that texture
 * on. The replaced filter waits in destroyList until the end of that same call, or until destroy,
 * releases it. The last frame info and blur size are kept so that a newly built filter receives
 * them right away.
 */
package com.talvetra.doki.filter.effect.blur;

import android.text.TextUtils;

import com.core.glcore.cv.FaceDetectInterface;
import com.core.glcore.cv.MMCVInfo;
import com.talvetra.doki.config.IBackgroundBlurConfig;
import com.talvetra.doki.filter.basic.BackgroundBlurInterface;

import java.util.concurrent.CopyOnWriteArrayList;

import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.filter.GroupFilter;
import project.android.imageprocessing.filter.colour.NormalFilter;
import project.android.imageprocessing.input.GLTextureOutputRenderer;

public class CXBackgroundBlurFilter extends GroupFilter implements FaceDetectInterface, BackgroundBlurInterface {
    public static final String MODE_SWIRLY = "swirly";
    public static final String MODE_MOTION = "motion";
    public static final String MODE_ZOOM = "zoom";
    public static final String MODE_TRIANGLE = "triangle";
    public static final String MODE_HALFTONE = "halftone";
    public static final String MODE_PIXEL = "pixel";

    /**
     * False makes the next newTextureReady call initDetail, and on that call the texture is not
     * handed to super.
     */
    protected boolean isInit = false;
    protected String mCurrentMode = "";

    ///////////////////////////////////////////////////////////////////////////
    // Member
    ///////////////////////////////////////////////////////////////////////////
    private BasicFilter mCurrentFilter;
    /**
     * Kept so that initDetail can replay the latest info into a newly built inner filter.
     */
    private MMCVInfo mMMCVInfo;
    private float mBlurSize = 0.0f;
    /**
     * Filters waiting to be destroyed. Iteration runs over a snapshot, so adding during a loop
     * does not throw ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<BasicFilter> destroyList = new CopyOnWriteArrayList<>();

    ///////////////////////////////////////////////////////////////////////////
    // Life
    ///////////////////////////////////////////////////////////////////////////
    public CXBackgroundBlurFilter() {
        super();
        // The NormalFilter is both the entry and the exit of the group, and it sends its output
        // back to this group as a target.
        NormalFilter f = new NormalFilter();
        registerInitialFilter(f);
        registerTerminalFilter(f);
        f.addTarget(this);
        mCurrentFilter = f;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Api
    ///////////////////////////////////////////////////////////////////////////
    public void setBlurMode(String mode) {
        // Only flags a rebuild. Filter creation and registration wait for the next
        // newTextureReady.
        mCurrentMode = mode;
        isInit = false;
    }

    @Override
    public void setMMCVInfo(MMCVInfo mmcvInfo) {
        mMMCVInfo = mmcvInfo;
        // Only an inner filter that implements FaceDetectInterface receives the info, but the info
        // is kept either way for a later rebuild.
        if (mCurrentFilter instanceof FaceDetectInterface) {
            ((FaceDetectInterface) mCurrentFilter).setMMCVInfo(mmcvInfo);
        }
    }

    @Override
    public void setBackgroundBlurConfig(IBackgroundBlurConfig config) {
        // Called every frame: only a new mode rebuilds the inner filter.
        if (!TextUtils.equals(config.getBlurMode(), mCurrentMode)) {
            // An unchanged mode keeps isInit as it is, so the current inner filter stays.
            setBlurMode(config.getBlurMode());
        }
        // The intensity is forwarded on every call, even when the mode did not change.
        setBlurSize(config.getBlurIntensity());
    }

    public void setBlurSize(float blurSize) {
        mBlurSize = blurSize;
        // Stored first, so an inner filter that does not take a blur size still leaves the value
        // ready for the next one built.
        if (mCurrentFilter instanceof IBackgroundBlurFilter) {
            ((IBackgroundBlurFilter) mCurrentFilter).setBlurSize(blurSize);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Controller
    ///////////////////////////////////////////////////////////////////////////
    private void removeCurrentFilter() {
        // Reverses the registration done in initDetail. The filter is queued instead of destroyed
        // here; newTextureReady or destroy releases it.
        if (null != mCurrentFilter) {
            mCurrentFilter.removeTarget(this);
            removeInitialFilter(mCurrentFilter);
            removeTerminalFilter(mCurrentFilter);
            destroyList.add(mCurrentFilter);
            mCurrentFilter = null;
        }
    }

    boolean initDetail() {
        // A mode that matches none of the branches leaves filter null, so the current inner filter
        // is kept and only the stored info and blur size are replayed.
        GroupFilter filter = null;
        if (TextUtils.equals(mCurrentMode, MODE_SWIRLY)) {
            filter = new SwirlyBlurWrapFilter();
        } else if (TextUtils.equals(mCurrentMode, MODE_MOTION)) {
            filter = new MotionBlurWrapFilter();
        } else if (TextUtils.equals(mCurrentMode, MODE_ZOOM)) {
            filter = new ZoomBlurWrapFilter();
        } else if (TextUtils.equals(mCurrentMode, MODE_TRIANGLE)) {
        } else if (TextUtils.equals(mCurrentMode, MODE_HALFTONE)) {
            filter = new HalfTonBlurWrapFilter();
        } else if (TextUtils.equals(mCurrentMode, MODE_PIXEL)) {
            filter = new QuadPixelBlurWrapFilter();
        }

        if (null != filter) {
            // The old filter is detached before the new one is registered, and destroyed after this
            // frame.
            removeCurrentFilter();
            filter.addTarget(this);
            registerInitialFilter(filter);
            registerTerminalFilter(filter);
            mCurrentFilter = filter;
        }

        // Replays the stored info and blur size into whatever filter is now current. This also
        // runs when no new filter was built.
        if (null != mMMCVInfo) {
            setMMCVInfo(mMMCVInfo);
        }
        setBlurSize(mBlurSize);
        // Always returns true.
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Inner Process
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void newTextureReady(int texture, GLTextureOutputRenderer source, boolean newData) {
        // The group's size follows each incoming frame's size.
        setWidth(source.getWidth());
        setHeight(source.getHeight());
        if (!isInit) {
            initDetail();
            isInit = true;
        } else {
            super.newTextureReady(texture, source, newData);
        }

        // Queued filters are destroyed after this frame has been handled, from within
        // newTextureReady.
        if (destroyList.size() > 0) {
            for (BasicFilter item : destroyList) {
                item.destroy();
            }
            destroyList.clear();
        }
    }

    @Override
    public synchronized void destroy() {
        // Any filter still queued when the group is destroyed is released here, so it is not left
        // behind.
        super.destroy();

        if (destroyList.size() > 0) {
            for (BasicFilter item : destroyList) {
                item.destroy();
            }
            destroyList.clear();
        }
    }
}
