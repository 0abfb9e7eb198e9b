// Stand-in for the outside GL filter pipeline's GLTextureOutputRenderer: holds the output size and the targets a renderer feeds.
package project.android.imageprocessing.input;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import project.android.imageprocessing.output.GLTextureInputRenderer;

public abstract class GLTextureOutputRenderer {
    protected final Object listLock = new Object();
    // Copy-on-write, so a target may add or remove targets while the list is being notified.
    protected List<GLTextureInputRenderer> targets = new CopyOnWriteArrayList<>();
    protected int width;
    protected int height;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void addTarget(GLTextureInputRenderer target) {
        synchronized (listLock) {
            if (!targets.contains(target)) {
                targets.add(target);
            }
        }
    }

    public void removeTarget(GLTextureInputRenderer target) {
        synchronized (listLock) {
            targets.remove(target);
        }
    }

    public void clearTarget() {
        synchronized (listLock) {
            targets.clear();
        }
    }

    /** The texture holding this renderer's last output, 0 when there is none. */
    public int getTextOutID() {
        return 0;
    }
}
