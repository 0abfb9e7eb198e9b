// Stand-in for com.core.glcore.cv.MMFrameInfo: an image buffer (NV21 camera frame or decoded RGBA image).
package com.core.glcore.cv;

public class MMFrameInfo {
    private int format;
    private byte[] dataPtr;
    private int dataLen;
    private int width;
    private int height;
    private int step;

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public byte[] getDataPtr() {
        return dataPtr;
    }

    public void setDataPtr(byte[] dataPtr) {
        this.dataPtr = dataPtr;
    }

    public int getDataLen() {
        return dataLen;
    }

    public void setDataLen(int dataLen) {
        this.dataLen = dataLen;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getStep_() {
        return step;
    }

    public void setStep_(int step) {
        this.step = step;
    }
}
