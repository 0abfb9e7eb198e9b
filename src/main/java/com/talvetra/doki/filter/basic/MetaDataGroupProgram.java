/*
 * Bundles several programs so a filter can treat them as one. The setters for intensity, face,
 * detection info and size loop over the children present at the time of the call and pass the
 * value to those that implement the matching interface; width and height are also stored for the
 * getters. drawFrame first destroys the children dropped by clearProgram, then draws the rest in
 * the order they were added. isDrawable reports whether there is any child, which is what
 * BasicProgramFilter.adjustDrawProgram checks before putting the children into its draw list.
 */
package com.talvetra.doki.filter.basic;

import com.core.glcore.cv.FaceDetectInterface;
import com.core.glcore.cv.MMCVInfo;
import com.talvetra.doki.media.entity.FaceParameter;
import com.talvetra.doki.media.entity.MakeupLayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The programs built from one makeup layer. Subclasses fill the group in setMakeupLayer; intensity,
 * face, detection info and size are passed on to every child that takes them. Written in Java so
 * that Kotlin callers may use both makeupLayer = layer and setMaxValue(value).
 */
public class MetaDataGroupProgram implements AbsBasicProgram, IntensityInterface,
        SingleFaceParameterInterface, FaceDetectInterface {

    /**
     * Children are replaced on the caller's thread while the GL thread draws them, so both lists
     * are copy-on-write.
     */
    private final List<AbsBasicProgram> programs = new CopyOnWriteArrayList<>();
    /**
     * Children removed by clearProgram; they are destroyed on the GL thread, at the next drawFrame
     * or destroy.
     */
    private final List<AbsBasicProgram> destroyList = new CopyOnWriteArrayList<>();

    private String id;
    /**
     * The cap on intensity: the makeup filter multiplies the intensity it passes on by this.
     */
    private float maxValue = 1f;
    private MakeupLayer makeupLayer;
    private int width;
    private int height;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public MakeupLayer getMakeupLayer() {
        return makeupLayer;
    }

    /**
     * Subclasses override this to rebuild their children from the layer.
     */
    public void setMakeupLayer(MakeupLayer makeupLayer) {
        this.makeupLayer = makeupLayer;
    }

    public List<AbsBasicProgram> getPrograms() {
        return programs;
    }

    public void addProgram(AbsBasicProgram program) {
        // Adding the same program twice has no effect.
        if (!programs.contains(program)) {
            programs.add(program);
        }
    }

    public void clearProgram() {
        // The children move to destroyList instead of being destroyed here, since this may run off
        // the GL thread.
        destroyList.addAll(programs);
        programs.clear();
    }

    @Override
    public void setIntensityValue(float intensity) {
        // Intensity is not stored, so a child added after this call gets nothing until the next
        // call; the same holds for face and detection info.
        for (AbsBasicProgram program : programs) {
            if (program instanceof IntensityInterface) {
                ((IntensityInterface) program).setIntensityValue(intensity);
            }
        }
    }

    @Override
    public void setFaceParameter(FaceParameter faceParameter) {
        for (AbsBasicProgram program : programs) {
            if (program instanceof SingleFaceParameterInterface) {
                ((SingleFaceParameterInterface) program).setFaceParameter(faceParameter);
            }
        }
    }

    @Override
    public void setMMCVInfo(MMCVInfo mmcvInfo) {
        for (AbsBasicProgram program : programs) {
            if (program instanceof FaceDetectInterface) {
                ((FaceDetectInterface) program).setMMCVInfo(mmcvInfo);
            }
        }
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void setWidth(int width) {
        // The stored width is not given to children added later; only children present now receive
        // it.
        this.width = width;
        for (AbsBasicProgram program : programs) {
            program.setWidth(width);
        }
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
        for (AbsBasicProgram program : programs) {
            program.setHeight(height);
        }
    }

    @Override
    public void setRenderSize(int width, int height) {
        // Only forwarded to the children; the width and height returned by the getters stay as
        // setWidth and setHeight left them.
        for (AbsBasicProgram program : programs) {
            program.setRenderSize(width, height);
        }
    }

    /**
     * Draws the children in order. Must run on the GL thread.
     */
    @Override
    public void drawFrame() {
        destroyRemoved();
        for (AbsBasicProgram program : programs) {
            program.drawFrame();
        }
    }

    @Override
    public void destroy() {
        destroyRemoved();
        for (AbsBasicProgram program : programs) {
            program.destroy();
        }
    }

    @Override
    public boolean isDrawable() {
        // A group with no children is left out of a BasicProgramFilter draw list entirely.
        return !programs.isEmpty();
    }

    private void destroyRemoved() {
        for (AbsBasicProgram program : destroyList) {
            program.destroy();
            // Removing inside the loop is allowed because the copy-on-write iterator walks a
            // snapshot.
            destroyList.remove(program);
        }
    }
}
