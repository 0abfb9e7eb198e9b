/*
 * Lets a test ask, after running a filter, which shaders, uniforms, textures, uploads and draws it
 * produced. Calls are filed under the program last passed to glUseProgram, and texture binds by
 * their position in boundTextures, which glActiveTexture, glTexImage2D and glTexParameteri mark.
 * All state is static and shared by every test, so reset must run before each one.
 */
package com.talvetra.doki;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Records what the code hands to GLES20 (shader text, uniform values by name, draws, bound
 * textures, uploaded images, vertex arrays), since Robolectric's GLES20 draws nothing.
 */
@Implements(GLES20.class)
public class GLRecorder extends ShadowGLES20 {
    public static final Map<Integer, String> shaderSources = new HashMap<>();
    public static final Map<Integer, Integer> shaderTypes = new HashMap<>();
    public static final Map<Integer, List<Integer>> programShaders = new HashMap<>();
    /**
     * Keyed by uniform name only, so the same name set in two programs keeps the later value;
     * uniformsOf keeps them apart.
     */
    public static final Map<String, float[]> uniforms = new HashMap<>();
    /**
     * Non-zero binds in call order; positions in this list are what setupBinds and unitMarks
     * store.
     */
    public static final List<Integer> boundTextures = new ArrayList<>();
    /** Programs in the order glUseProgram took them. */
    public static final List<Integer> usedPrograms = new ArrayList<>();
    /** The last image uploaded to each texture. */
    public static final Map<Integer, TexImage> texImages = new HashMap<>();
    /** Float arrays handed to glVertexAttribPointer, in call order. */
    public static final List<float[]> vertexArrays = new ArrayList<>();
    public static int draws;
    /** Textures and programs handed to glDeleteTextures and glDeleteProgram, in call order. */
    public static final List<Integer> deletedTextures = new ArrayList<>();
    public static final List<Integer> deletedPrograms = new ArrayList<>();
    /**
     * Maps every location handed out by glGetUniformLocation back to the name asked for.
     */
    private static final Map<Integer, String> locations = new HashMap<>();
    /**
     * The program that draws, binds and uniforms are filed under; 0 before any glUseProgram.
     */
    private static int usedProgram;
    private static final Map<Integer, Map<String, float[]>> programUniforms = new HashMap<>();
    private static final Map<Integer, Integer> programDraws = new HashMap<>();
    private static final Map<Integer, List<Integer>> programTextures = new HashMap<>();
    /** Positions in boundTextures of binds made to upload or set up a texture rather than to draw with it. */
    private static final Set<Integer> setupBinds = new HashSet<>();
    /**
     * Texture unit to the size of boundTextures when that unit was made active, which is the
     * position its next bind will take.
     */
    private static final Map<Integer, Integer> unitMarks = new HashMap<>();

    /** One texture image as uploaded: its size, format and bytes (null when none were given). */
    public static final class TexImage {
        public final int width;
        public final int height;
        public final int format;
        public final byte[] data;

        TexImage(int width, int height, int format, byte[] data) {
            this.width = width;
            this.height = height;
            this.format = format;
            this.data = data;
        }
    }

    /**
     * Clears every collection and counter, the private ones included, so nothing from an earlier
     * test leaks in.
     */
    public static void reset() {
        shaderSources.clear();
        shaderTypes.clear();
        programShaders.clear();
        uniforms.clear();
        boundTextures.clear();
        usedPrograms.clear();
        texImages.clear();
        vertexArrays.clear();
        deletedTextures.clear();
        deletedPrograms.clear();
        locations.clear();
        setupBinds.clear();
        unitMarks.clear();
        programUniforms.clear();
        programDraws.clear();
        programTextures.clear();
        usedProgram = 0;
        draws = 0;
    }

    /** The last value set for the uniform of that name, in any program. */
    public static float[] uniform(String name) {
        return uniforms.get(name);
    }

    /** The draws made while the program was in use. */
    public static int drawsOf(int program) {
        return programDraws.getOrDefault(program, 0);
    }

    /** The uniforms, by name, set while the program was in use (the last value of each). */
    public static Map<String, float[]> uniformsOf(int program) {
        // A program with no uniforms gets a fresh empty map that is not stored, so writing to it
        // records nothing.
        return programUniforms.getOrDefault(program, new HashMap<>());
    }

    /** The textures bound while the program was in use. */
    public static List<Integer> texturesOf(int program) {
        return programTextures.getOrDefault(program, new ArrayList<>());
    }

    /** The programs whose fragment shader text contains the given text. */
    public static List<Integer> programsWith(String text) {
        List<Integer> found = new ArrayList<>();
        // HashMap order, so programs come in no set order, and a program with two matching
        // fragment shaders appears twice.
        programShaders.forEach((program, shaders) -> {
            for (int shader : shaders) {
                String source = shaderSources.get(shader);
                // Only fragment shaders are searched, so text found only in a vertex shader
                // matches nothing.
                if (shaderTypes.get(shader) == GLES20.GL_FRAGMENT_SHADER && source != null && source.contains(text)) {
                    found.add(program);
                }
            }
        });
        return found;
    }

    /** The textures bound to draw with: every bind not followed by an upload or a parameter call. */
    public static List<Integer> drawnTextures() {
        List<Integer> drawn = new ArrayList<>();
        for (int i = 0; i < boundTextures.size(); i++) {
            // E.g. bind 5, upload, bind 5, draw: position 0 is a setup bind, so only the second 5
            // is returned.
            if (!setupBinds.contains(i)) {
                drawn.add(boundTextures.get(i));
            }
        }
        return drawn;
    }

    /** The texture bound next after the unit was last made active (0 when none was; binds of 0 are not seen). */
    public static int onUnit(int unit) {
        Integer mark = unitMarks.get(unit);
        // E.g. with three binds recorded, making unit 1 active marks 3; binding 7 next makes
        // onUnit(1) return 7, and with no bind after the mark it returns 0.
        return mark == null || mark >= boundTextures.size() ? 0 : boundTextures.get(mark);
    }

    /** The texture that glTexImage2D filled with an image of that size (0 when none). */
    public static int textureOfSize(int width, int height) {
        for (Map.Entry<Integer, TexImage> entry : texImages.entrySet()) {
            TexImage image = entry.getValue();
            // Uploads without bytes are skipped, and if two textures share a size the first in
            // HashMap order wins.
            if (image.data != null && image.width == width && image.height == height) {
                return entry.getKey();
            }
        }
        return 0;
    }

    @Implementation
    protected static int glCreateShader(int type) {
        int id = ShadowGLES20.glCreateShader(type);
        shaderTypes.put(id, type);
        return id;
    }

    @Implementation
    protected static void glShaderSource(int shader, String source) {
        shaderSources.put(shader, source);
    }

    @Implementation
    protected static void glAttachShader(int program, int shader) {
        programShaders.computeIfAbsent(program, p -> new ArrayList<>()).add(shader);
    }

    @Implementation
    protected static void glUseProgram(int program) {
        usedProgram = program;
        usedPrograms.add(program);
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        // A new location on every call, even for a name already asked for: the first call gives
        // 1000, the next 1001, so each maps back to one name.
        int location = 1000 + locations.size();
        locations.put(location, name);
        return location;
    }

    /**
     * A location not from glGetUniformLocation, such as -1, has no name and is ignored.
     */
    private static void set(int location, float... values) {
        String name = locations.get(location);
        if (name != null) {
            uniforms.put(name, values);
            programUniforms.computeIfAbsent(usedProgram, p -> new HashMap<>()).put(name, values);
        }
    }

    @Implementation
    protected static void glUniform1f(int location, float x) { set(location, x); }

    @Implementation
    protected static void glUniform2f(int location, float x, float y) { set(location, x, y); }

    @Implementation
    protected static void glUniform4f(int location, float x, float y, float z, float w) { set(location, x, y, z, w); }

    /**
     * The int is stored as a float, so a sampler set to unit 2 reads back as 2.0.
     */
    @Implementation
    protected static void glUniform1i(int location, int x) { set(location, x); }

    /**
     * Cloned because callers may refill the same array; the whole array is kept, whatever offset
     * and count are.
     */
    @Implementation
    protected static void glUniform2fv(int location, int count, float[] v, int offset) { set(location, v.clone()); }

    @Implementation
    protected static void glUniform1fv(int location, int count, float[] v, int offset) { set(location, v.clone()); }

    @Implementation
    protected static void glActiveTexture(int texture) { unitMarks.put(texture - GLES20.GL_TEXTURE0, boundTextures.size()); }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        // Unbinding with 0 is not recorded, so positions count only real textures.
        if (texture != 0) {
            boundTextures.add(texture);
            programTextures.computeIfAbsent(usedProgram, p -> new ArrayList<>()).add(texture);
        }
    }

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height,
            int border, int format, int type, Buffer pixels) {
        byte[] data = null;
        if (pixels instanceof ByteBuffer) {
            // A duplicate is read so the caller's buffer keeps its position; buffers of other
            // types leave data null.
            ByteBuffer bytes = ((ByteBuffer) pixels).duplicate();
            data = new byte[bytes.remaining()];
            bytes.get(data);
        }
        // The image goes to the texture bound last, so an upload must follow its bind; with no
        // bind at all it is filed under 0.
        int texture = boundTextures.isEmpty() ? 0 : boundTextures.get(boundTextures.size() - 1);
        texImages.put(texture, new TexImage(width, height, format, data));
        setupBinds.add(boundTextures.size() - 1);
    }

    @Implementation
    protected static void glTexParameteri(int target, int pname, int param) {
        // Any parameter call marks the latest bind as setup, so drawnTextures leaves it out.
        setupBinds.add(boundTextures.size() - 1);
    }

    @Implementation
    protected static void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, Buffer ptr) {
        if (ptr instanceof FloatBuffer) {
            FloatBuffer buffer = ((FloatBuffer) ptr).duplicate();
            // Read from position 0 to the limit, so the whole array is captured wherever the
            // caller left the position.
            buffer.position(0);
            float[] values = new float[buffer.limit()];
            buffer.get(values);
            vertexArrays.add(values);
        }
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) {
            deletedTextures.add(textures[offset + i]);
        }
    }

    @Implementation
    protected static void glDeleteProgram(int program) { deletedPrograms.add(program); }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) { draw(); }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, Buffer indices) { draw(); }

    private static void draw() {
        draws++;
        // Draws made before any glUseProgram count under program 0.
        programDraws.merge(usedProgram, 1, Integer::sum);
    }
}
