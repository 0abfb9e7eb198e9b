// Stand-in for the outside GL filter pipeline's GLTextureInputRenderer: anything that takes a texture from an upstream renderer.
package project.android.imageprocessing.output;

import project.android.imageprocessing.input.GLTextureOutputRenderer;

public interface GLTextureInputRenderer {
    void newTextureReady(int texture, GLTextureOutputRenderer source, boolean newData);
}
