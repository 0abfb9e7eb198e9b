// Stand-in for com.core.glcore.cv.MMParamsInfo: orientation settings passed to SegmentHelper.process.
package com.core.glcore.cv;

public class MMParamsInfo {
    private final int type;
    private boolean flipedShow;
    private int rotateDegree;
    private int restoreDegree;

    public MMParamsInfo(int type) {
        this.type = type;
    }

    public void setFlipedShow(boolean flipedShow) {
        this.flipedShow = flipedShow;
    }

    public void setRotateDegree(int rotateDegree) {
        this.rotateDegree = rotateDegree;
    }

    public int getRestoreDegree() {
        return restoreDegree;
    }

    public void setRestoreDegree(int restoreDegree) {
        this.restoreDegree = restoreDegree;
    }
}
