/*
 * Renders a bokeh-style blur whose kernel shape comes from an image file and is rotated and
 * stretched around the frame center. Two chained inputs arrive in slots 0 and 1. A third texture
 * is decoded from the path given to setBokehPath, uploaded on the next frame in newTextureReady,
 * and bound to unit 2 in passShaderValues. The fragment shader uses slot 1's alpha as a per-pixel
 * mask that sets how many neighbours are averaged. Where too little weight is gathered, it falls
 * back to slot 0's colour.
 */
package com.talvetra.doki.filter.effect.blur;

import android.opengl.GLES20;

import com.core.glcore.cv.MMFrameInfo;
import com.core.glcore.util.FileUtil;
import com.core.glcore.util.ImageUtils;
import com.core.glcore.util.TextureHelper;

import project.android.imageprocessing.filter.MultiInputFilter;
import project.android.imageprocessing.input.GLTextureOutputRenderer;

/**
 * 漩涡形光斑滤镜
 */

public class SwirlyBokehBlurFilter extends MultiInputFilter {

    private final String UNIFORM_RADIUS = "radius";//半径
    private final String UNIFORM_POWER = "power";
    private final String UNIFORM_INTENSITY = "intensity";//强度
    private final String UNIFORM_STEPWIDTH = "stepWidth";//步长
    private final String UNIFORM_WIDTH = "width";
    private final String UNIFORM_HEIGHT = "height";

    private int radiusHandle;
    private int powerHandle;
    private int intensityHandle;
    private int stepWidthHandle;
    private int widthHandle;
    private int heightHandle;
    private int bokehTextureHandle;

    /**
     * Kernel half-width in taps before masking. The default of 5 matches a blur size of 1, and
     * setBlurSize and getBlurSize convert by a factor of 5 both ways, so 0.4 gives 2.0 and back.
     */
    private float radius = 5.0f;
    private int bokehTexture;

    private String bokehPath = "";
    /**
     * Set by setBokehPath and cleared only after a successful load, so a path that does not exist
     * yet is retried on every incoming frame.
     */
    private boolean isBokehTextureChanged = false;

    public SwirlyBokehBlurFilter(){
        super(2);
    }

    public float getBlurSize() {
        return radius / 5.0f;
    }

    public void setBlurSize(float blurSize) {
        this.radius = 5.0f * blurSize;
    }

    public void setBokehPath(String path) {
        this.bokehPath = path;
        isBokehTextureChanged = true;
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        bokehTextureHandle = GLES20.glGetUniformLocation(this.programHandle, "inputImageTexture2");
        radiusHandle = GLES20.glGetUniformLocation(this.programHandle, UNIFORM_RADIUS);
        powerHandle = GLES20.glGetUniformLocation(this.programHandle, UNIFORM_POWER);
        intensityHandle = GLES20.glGetUniformLocation(this.programHandle, UNIFORM_INTENSITY);
        stepWidthHandle = GLES20.glGetUniformLocation(this.programHandle, UNIFORM_STEPWIDTH);
        widthHandle = GLES20.glGetUniformLocation(this.programHandle, UNIFORM_WIDTH);
        heightHandle = GLES20.glGetUniformLocation(this.programHandle, UNIFORM_HEIGHT);
    }

    @Override
    protected void passShaderValues() {
        super.passShaderValues();

        // Until a bokeh image is loaded, bokehTexture is still 0 and the default texture object is
        // bound. Unit 2 here must match the value 2 given to the sampler.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bokehTexture);
        GLES20.glUniform1i(bokehTextureHandle, 2);

        GLES20.glUniform1f(radiusHandle, radius);
        // power 1/3 is the final exponent applied to the averaged colour. intensity 1.5 sets how
        // fast the kernel stretches with distance from the center. stepWidth 2 puts taps two
        // pixels apart, so a masked radius of 3 reaches 6 pixels each way.
        GLES20.glUniform1f(powerHandle, 1f/3f);
        GLES20.glUniform1f(intensityHandle, 1.5f);
        GLES20.glUniform2f(stepWidthHandle, 2.0f, 2.0f);
        GLES20.glUniform1f(widthHandle, getWidth());
        GLES20.glUniform1f(heightHandle, getHeight());
    }

    @Override
    public synchronized void newTextureReady(int texture, GLTextureOutputRenderer source, boolean newData) {
        // The first successful load creates the texture. Later loads keep its id and upload the
        // new pixels into it.
        if (isBokehTextureChanged) {
            if(FileUtil.exist(bokehPath)) { //光斑图文件存在时才加载
                MMFrameInfo mmcvImage = new MMFrameInfo();
                ImageUtils.decodeMMCVImage(mmcvImage, bokehPath);
                if (bokehTexture == 0) {
                    bokehTexture = TextureHelper.bitmapToTexture(mmcvImage);
                } else {
                    TextureHelper.loadDataToTexture(bokehTexture, mmcvImage);
                }
                isBokehTextureChanged = false;
            }
        }
        // The incoming frame is forwarded whether or not the bokeh image could be loaded.
        super.newTextureReady(texture, source, newData);
    }

    @Override
    public void destroy() {
        super.destroy();
        if(bokehTexture != 0){
            int[] tex = new int[]{bokehTexture};
            GLES20.glDeleteTextures(1, tex, 0);
            // Reset to 0 so that a later load creates a fresh texture instead of uploading into
            // the deleted id.
            bokehTexture = 0;
        }
    }

    /**
     * GLSL helper that gives an angle from asin of the point's x offset over its distance ds to
     * the center, plus a shift of pi or 2pi chosen by quadrant. A ds of 0 returns 0, so the exact
     * center never divides by zero.
     */
    private String getRadians(){
        return "float getRadians(vec2 point, float ds) {\n" +
                "    if (ds == 0.0) {\n" +
                "        return 0.0;\n" +
                "    }\n" +
                "    vec2 relative = point - vec2(0.5);\n" +
                "    if (relative.x > 0.0 && relative.y > 0.0) {\n" +
                "        return asin(relative.x / -ds) + 3.14159265358979;\n" +
                "    } else if(relative.x < 0.0 && relative.y < 0.0) {\n" +
                "        return asin(relative.x / ds) + 2.0 * 3.14159265358979;\n" +
                "    } else if(relative.x < 0.0 && relative.y > 0.0) {\n" +
                "        return asin(relative.x / -ds) + 3.14159265358979;\n" +
                "    } else {\n" +
                "        return asin(relative.x / ds);\n" +
                "    }\n" +
                "}\n";
    }

    /**
     * GLSL helper that shifts a coordinate so the image center is the origin, applies the matrix,
     * then shifts it back by 0.5, so the transform acts around the center.
     */
    private String transformedCoordinate() {
        return "vec2 transformedCoordinate(vec2 originCoordinate, mat4 transformMatrix) {\n" +
                "    vec2 centered = originCoordinate - vec2(0.5);\n" +
                "    vec4 trans = transformMatrix * vec4(centered.xy, 0.0, 1.0);\n" +
                "    vec2 result = trans.xy + vec2(0.5);\n" +
                "    return result;\n" +
                "}\n";
    }

    /**
     * Each pixel rotates the kernel by its angle plus pi/2 and stretches x by 1/(1 -
     * min(ds*intensity, 0.9)); at ds 0.4 that is 1/(1-0.6) = 2.5, and the 0.9 cap keeps the factor
     * at most 10. The masked radius is int(radius * alpha), so 5 * 0.6 gives 3 and a 7 by 7 grid.
     * Kernel coordinates span -0.5 to 1.5 before the transform. Each tap's colour is weighted by
     * the bokeh red value times the tap's alpha.
     */
    protected String getFragmentShader(){
        return "precision highp float;\n" +
                "uniform sampler2D inputImageTexture0;\n" +
                "uniform sampler2D inputImageTexture1;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform float radius;\n" +
                "uniform float power;\n" +
                "uniform float intensity;\n" +
                "uniform vec2 stepWidth;\n" +
                "uniform float width;\n" +
                "uniform float height;\n" +
                "\n" +
                getRadians() +
                "\n" +
                transformedCoordinate() +
                "\n" +
                "void main() {\n" +
                "    float total_weights = 0.0;\n" +
                "    vec3 total_color = vec3(0.0);\n" +
                "    int i, j;\n" +
                "    float weight;\n" +
                "    vec4 color;\n" +
                "    float x;\n" +
                "    vec2 textelOffset = vec2(1.0 / width, 1.0 / height);\n" +
                "    float ds = distance(" + "textureCoordinate" + ", vec2(0.5));\n" +
                "    float radians = getRadians(" + "textureCoordinate" + ", ds) + 3.14159265358979 / 2.0;\n" +
                "    float scaleRatio = min(ds * intensity, 0.9);\n" +
                "    mat4 scale = mat4(vec4(1.0 / (1.0 - scaleRatio), 0.0, 0.0, 0.0),\n" +
                "                      vec4(0.0, 1.0, 0.0, 0.0),\n" +
                "                      vec4(0.0, 0.0, 1.0, 0.0),\n" +
                "                      vec4(0.0, 0.0, 0.0, 1.0));\n" +
                "    mat4 rotation = mat4(vec4(cos(radians), -sin(radians), 0.0, 0.0),\n" +
                "                         vec4(sin(radians), cos(radians), 0.0, 0.0),\n" +
                "                         vec4(0.0, 0.0, 1.0, 0.0),\n" +
                "                         vec4(0.0, 0.0, 0.0, 1.0));" +
                "    mat4 transform = scale * rotation;\n" +
                "    float maskValue = texture2D(" + "inputImageTexture" + 1 + ", " + "textureCoordinate" + ").a;\n" +
                "    int radius2 = int(radius * maskValue);\n" +
                "    for (i = -radius2; i <= radius2; i++) {\n" +
                "        x = 0.5 + float(i) / max(float(radius2), 1.0);\n" +
                "        for (j = -radius2; j <= radius2; j++) {\n" +
                "            weight = texture2D(" + "inputImageTexture" + 2 + ", transformedCoordinate(vec2(x, 0.5 + float(j) / max(float(radius2), 1.0)), transform)).x;\n" +
                "            color = texture2D(" + "inputImageTexture" + 1 + ", " + "textureCoordinate" + " + vec2(float(i) * stepWidth.x, float(j) * stepWidth.y) * textelOffset);\n" +
                "            total_weights += (weight * color.a);\n" +
                "            total_color += (color.rgb * color.a * weight);\n" +
                "        }\n" +
                "    }\n" +
                "    if (total_weights < (1.0 / float(radius2))) {\n" +
                "        gl_FragColor = vec4(texture2D(" + "inputImageTexture" + 0 + ", " + "textureCoordinate" + ").rgb, 1.0);\n" +
                "    } else {\n" +
                "        gl_FragColor = vec4(pow(total_color / total_weights, vec3(power)), 1.0);\n" +
                "    }\n" +
                "}\n";
    }
}
