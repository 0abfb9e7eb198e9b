// Stand-in for the outside GL filter pipeline's MultiInputFilter: draws once every registered input slot has a texture.
package project.android.imageprocessing.filter;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

import project.android.imageprocessing.input.GLTextureOutputRenderer;

public class MultiInputFilter extends BasicFilter {
    /** Source of each input slot; slot i is sampler inputImageTexture{i} on texture unit i. */
    protected List<GLTextureOutputRenderer> filterLocations = new ArrayList<>();
    /** Sources whose texture has arrived for the pending draw. */
    protected List<GLTextureOutputRenderer> texturesReceived = new ArrayList<>();
    private final int numOfInputs;
    private final int[] inputTextures;
    private final int[] inputTextureHandles;

    public MultiInputFilter(int numOfInputs) {
        this.numOfInputs = numOfInputs;
        this.inputTextures = new int[numOfInputs];
        this.inputTextureHandles = new int[numOfInputs];
    }

    /** Puts the source in the given slot; registering it again moves it there. */
    public void registerFilterLocation(GLTextureOutputRenderer filter, int location) {
        int old = indexOf(filterLocations, filter);
        if (old >= 0) {
            filterLocations.remove(old);
        }
        filterLocations.add(Math.min(location, filterLocations.size()), filter);
    }

    protected void clearRegisteredFilterLocations() {
        filterLocations.clear();
    }

    private static int indexOf(List<GLTextureOutputRenderer> list, GLTextureOutputRenderer source) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == source) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stores the texture for the source's slot; unregistered sources are ignored. When every slot has
     * arrived, takes the size of the slot 0 source, draws, and starts a new round.
     */
    @Override
    public void newTextureReady(int texture, GLTextureOutputRenderer source, boolean newData) {
        int slot = indexOf(filterLocations, source);
        if (slot < 0 || slot >= numOfInputs) {
            return;
        }
        inputTextures[slot] = texture;
        if (indexOf(texturesReceived, source) < 0) {
            texturesReceived.add(source);
        }
        for (int i = 0; i < numOfInputs; i++) {
            if (i >= filterLocations.size() || indexOf(texturesReceived, filterLocations.get(i)) < 0) {
                return;
            }
        }
        super.newTextureReady(inputTextures[0], filterLocations.get(0), newData);
        texturesReceived.clear();
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        for (int i = 1; i < numOfInputs; i++) {
            inputTextureHandles[i] = GLES20.glGetUniformLocation(programHandle, "inputImageTexture" + i);
        }
    }

    /** Binds slot 0 (texture_in) to unit 0 and slot i to unit i. */
    @Override
    protected void passShaderValues() {
        super.passShaderValues();
        for (int i = 1; i < numOfInputs; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTextures[i]);
            GLES20.glUniform1i(inputTextureHandles[i], i);
        }
    }
}
