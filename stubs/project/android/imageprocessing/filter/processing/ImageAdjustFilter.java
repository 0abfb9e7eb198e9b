// Stand-in for the outside GL filter pipeline's ImageAdjustFilter: saturation, sharpening and contrast in one pass.
package project.android.imageprocessing.filter.processing;

import android.opengl.GLES20;

import project.android.imageprocessing.filter.BasicFilter;

/**
 * Neutral values are saturation 1, sharpening 1 and contrast 0. Sharpening scales the difference
 * from the 4-neighbour average (1 keeps it, 0 gives the average); saturation mixes from grey (0)
 * to the colour (1); contrast stretches around 0.5 by 1 + contrast. Disabled, it copies its input.
 */
public class ImageAdjustFilter extends BasicFilter {
    private boolean enabled = true;
    private float saturation = 1f;
    private float sharpening = 1f;
    private float contrast = 0f;
    private int enableHandle;
    private int saturationHandle;
    private int sharpeningHandle;
    private int contrastHandle;
    private int texelSizeHandle;

    public ImageAdjustFilter() {
    }

    public void setEnable(boolean enable) {
        this.enabled = enable;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public void setSharpening(float sharpening) {
        this.sharpening = sharpening;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    @Override
    protected String getFragmentShader() {
        return "precision mediump float;\n"
                + "uniform sampler2D inputImageTexture0;\n"
                + "varying vec2 textureCoordinate;\n"
                + "uniform int adjustEnabled;\n"
                + "uniform float saturation;\n"
                + "uniform float sharpening;\n"
                + "uniform float contrast;\n"
                + "uniform vec2 texelSize;\n"
                + "void main() {\n"
                + "    vec4 color = texture2D(inputImageTexture0, textureCoordinate);\n"
                + "    if (adjustEnabled == 0) {\n"
                + "        gl_FragColor = color;\n"
                + "        return;\n"
                + "    }\n"
                + "    vec3 average = (texture2D(inputImageTexture0, textureCoordinate + vec2(texelSize.x, 0.0)).rgb\n"
                + "            + texture2D(inputImageTexture0, textureCoordinate - vec2(texelSize.x, 0.0)).rgb\n"
                + "            + texture2D(inputImageTexture0, textureCoordinate + vec2(0.0, texelSize.y)).rgb\n"
                + "            + texture2D(inputImageTexture0, textureCoordinate - vec2(0.0, texelSize.y)).rgb) * 0.25;\n"
                + "    vec3 rgb = average + (color.rgb - average) * sharpening;\n"
                + "    float luma = dot(rgb, vec3(0.299, 0.587, 0.114));\n"
                + "    rgb = mix(vec3(luma), rgb, saturation);\n"
                + "    rgb = (rgb - 0.5) * (1.0 + contrast) + 0.5;\n"
                + "    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);\n"
                + "}\n";
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        enableHandle = GLES20.glGetUniformLocation(programHandle, "adjustEnabled");
        saturationHandle = GLES20.glGetUniformLocation(programHandle, "saturation");
        sharpeningHandle = GLES20.glGetUniformLocation(programHandle, "sharpening");
        contrastHandle = GLES20.glGetUniformLocation(programHandle, "contrast");
        texelSizeHandle = GLES20.glGetUniformLocation(programHandle, "texelSize");
    }

    @Override
    protected void passShaderValues() {
        super.passShaderValues();
        GLES20.glUniform1i(enableHandle, enabled ? 1 : 0);
        GLES20.glUniform1f(saturationHandle, saturation);
        GLES20.glUniform1f(sharpeningHandle, sharpening);
        GLES20.glUniform1f(contrastHandle, contrast);
        GLES20.glUniform2f(texelSizeHandle, width > 0 ? 1f / width : 0f, height > 0 ? 1f / height : 0f);
    }
}
