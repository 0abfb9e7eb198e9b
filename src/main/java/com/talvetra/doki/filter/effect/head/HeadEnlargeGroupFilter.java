/*
 * Keeps one active filter in the chain and swaps it as the number of detected faces changes: a
 * NormalFilter when there are none, and a newly built HeadEnlargeFilter otherwise. setMMCVInfo
 * records the detection, switches filters and forwards the info to the enlarge filter.
 * newTextureReady runs segmentation on the NV21 frame, uploads the result as a luminance mask
 * shared with the enlarge filter, destroys filters replaced earlier, then passes the frame on.
 * Replaced filters are queued rather than destroyed at once, so their release waits for the next
 * frame or for destroy.
 */
package com.talvetra.doki.filter.effect.head;

import android.graphics.ImageFormat;
import android.opengl.GLES20;

import com.core.glcore.cv.FaceDetectInterface;
import com.core.glcore.cv.MMCVInfo;
import com.core.glcore.cv.MMFrameInfo;
import com.core.glcore.cv.MMParamsInfo;
import com.core.glcore.util.SegmentHelper;
import com.core.glcore.util.TextureHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.filter.GroupFilter;
import project.android.imageprocessing.filter.colour.NormalFilter;
import project.android.imageprocessing.input.GLTextureOutputRenderer;

public class HeadEnlargeGroupFilter extends GroupFilter implements FaceDetectInterface {

    /**
     * The copy-on-write list lets newTextureReady remove entries while iterating over its
     * snapshot.
     */
    private List<BasicFilter> destroyList = new CopyOnWriteArrayList<>();

    private HeadEnlargeFilter headEnlargeFilter;
    private NormalFilter normalFilter;
    private BasicFilter currentFilter;
    private int alphaTexture;
    private MMCVInfo mmcvInfo;
    /**
     * Starts at 0, matching the NormalFilter added by the constructor, so a first report of zero
     * faces changes nothing.
     */
    private int faceCount;

    public HeadEnlargeGroupFilter() {
        this.normalFilter = new NormalFilter();
        this.addNormalFilter();
    }

    private void addNormalFilter() {

        // The filter sends its output to this group and is both the first and last stage, so it
        // alone processes frames.
        this.normalFilter.addTarget(this);
        registerInitialFilter(this.normalFilter);
        registerTerminalFilter(this.normalFilter);

        this.currentFilter = this.normalFilter;
    }

    private void removeCurrentFilter() {

        // currentFilter is left pointing at the queued filter; callers reassign it.
        this.currentFilter.removeTarget(this);
        removeInitialFilter(this.currentFilter);
        removeTerminalFilter(this.currentFilter);

        destroyList.add(this.currentFilter);
    }

    @Override
    public void setMMCVInfo(MMCVInfo mmcvInfo) {
        this.mmcvInfo = mmcvInfo;
        // The filter is switched before the info is forwarded, so a newly created enlarge filter
        // receives this same detection.
        changeFilter(mmcvInfo.getMaxFaceCnt());
        if (headEnlargeFilter != null) {
            headEnlargeFilter.setMMCVInfo(mmcvInfo);
        }
    }

    private void changeFilter(int faceCount) {
        // Any change of count, such as 1 to 2, builds a new HeadEnlargeFilter and queues the old
        // one instead of reusing it.
        if (this.faceCount == faceCount) {
            return;
        }

        if (faceCount == 0) {
            if (this.currentFilter != null) {
                removeCurrentFilter();
                this.currentFilter = null;
            }
            this.addNormalFilter();
        } else {
            if (this.currentFilter != null) {
                this.currentFilter.removeTarget(this);
                removeInitialFilter(this.currentFilter);
                removeTerminalFilter(this.currentFilter);
                destroyList.add(this.currentFilter);
                this.currentFilter = null;
            }

            headEnlargeFilter = new HeadEnlargeFilter();
            headEnlargeFilter.addTarget(this);
            registerInitialFilter(headEnlargeFilter);
            registerTerminalFilter(headEnlargeFilter);
            this.currentFilter = headEnlargeFilter;
        }

        this.faceCount = faceCount;
    }

    @Override
    public void newTextureReady(int texture, GLTextureOutputRenderer source, boolean newData) {

        // The mask is refreshed before queued filters are destroyed and before the chain receives
        // the frame.
        byte[] bytes = processSegment();
        loadTexture(bytes, source.getWidth(), source.getHeight());

        if (destroyList.size() > 0) {
            // Each destroyed filter is removed alone, so one queued meanwhile waits for the next
            // frame.
            for (BasicFilter filter : destroyList) {
                filter.destroy();
                destroyList.remove(filter);
            }
        }
        super.newTextureReady(texture, source, newData);
    }

    /**
     * Reused by every call to processSegment rather than allocated per frame.
     */
    MMFrameInfo mmFrame = new MMFrameInfo();
    MMParamsInfo params = new MMParamsInfo(4);

    private byte[] processSegment() {
        // With no faces an empty array is returned, and loadTexture skips it on the same check.
        if (mmcvInfo == null || mmcvInfo.getMaxFaceCnt() == 0) {
            return new byte[0];
        }

        mmFrame.setFormat(ImageFormat.NV21);
        mmFrame.setDataPtr(mmcvInfo.frameData);
        mmFrame.setDataLen(mmcvInfo.frameData.length);
        mmFrame.setWidth(mmcvInfo.getWidth());
        mmFrame.setHeight(mmcvInfo.getHeight());
        // The row step equals the width because the NV21 luma plane has one byte per pixel.
        mmFrame.setStep_(mmcvInfo.getWidth());
        params.setFlipedShow(SegmentHelper.isFrontCamera());
        params.setRotateDegree(SegmentHelper.getRotateDegree());
        params.setRestoreDegree(SegmentHelper.getRestoreDegree());
        return SegmentHelper.process(mmFrame, params);
    }

    private void loadTexture(byte[] bytes, int width, int height) {
        if (mmcvInfo == null || mmcvInfo.getMaxFaceCnt() == 0) {
            return;
        }
        // The first call creates the texture and later calls refill the same id, so one mask
        // texture lasts across frames.
        if (alphaTexture == 0) {
            alphaTexture = TextureHelper.byteToLuminanceTexture(bytes, width, height);
        } else {
            TextureHelper.byteToLuminanceTextureBytextureId(alphaTexture, bytes, width, height);
        }
        if (headEnlargeFilter != null) {
            // Handed to whichever enlarge filter is current, including one built since the last
            // frame.
            headEnlargeFilter.alphaTexture = alphaTexture;
        }
    }

    @Override
    public synchronized void destroy() {
        // The id is reset to 0 after deletion so a later load creates a fresh texture.
        super.destroy();
        if (alphaTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{alphaTexture}, 0);
            alphaTexture = 0;
        }

        if (destroyList.size() > 0) {
            for (BasicFilter filter : destroyList) {
                filter.destroy();
            }
            destroyList.clear();
        }
    }
}
