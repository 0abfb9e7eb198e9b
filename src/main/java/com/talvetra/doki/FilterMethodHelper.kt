/*
 * Builds GLSL source strings that shaders paste together into their fragment programs, plus one
 * Kotlin helper, mix, for interpolation on the CPU. Each GLSL method returns fixed text; only
 * normalBlend changes, with its opaqueBackdrop flag. GLSL needs a function declared before its
 * first call, so callers must append the strings in dependency order, as the two group methods do.
 * Blend modes work out a per-channel result B and hand it to blendBaseAlpha, which weighs it by
 * the backdrop's alpha and finishes with normalBlend.
 */
package com.talvetra.doki

/**
 * GLSL functions shared by the shaders. Each method returns the source of one function, ending
 * with a newline, and shaders paste in only the ones they call. A function may call only those a
 * shader includes before it: premultiply and unpremultiply call nothing, normalBlend calls those
 * two, blendBaseAlpha calls normalBlend, and each blend mode calls its single-channel helper and
 * blendBaseAlpha. The *Group methods bring everything they need and are used alone.
 *
 * Colours are straight (not premultiplied) RGBA; the blend modes follow the W3C compositing
 * formulas.
 */
object FilterMethodHelper {

    /**
     * Linear interpolation; t outside 0..1 extrapolates, so 1.2 goes 20% past b.
     */
    fun mix(a: Float, b: Float, t: Float): Float {
        // With a = 10 and b = 20, t = 0.25 gives 12.5 and t = 1.2 gives 22.
        return a + (b - a) * t
    }

    /**
     * vec4 unpremultiply(vec4 s): rgb divided by alpha. A fully transparent colour gives 0.
     */
    fun unpremultiply(): String {
        // For example (0.2, 0.1, 0.0, 0.5) becomes (0.4, 0.2, 0.0, 0.5); the alpha test keeps a
        // zero alpha from dividing by zero.
        return """
            vec4 unpremultiply(vec4 s) {
                if (s.a > 0.0) {
                    return vec4(s.rgb / s.a, s.a);
                }
                return vec4(0.0);
            }
        """.trimIndent() + "\n"
    }

    /**
     * vec4 premultiply(vec4 s): rgb multiplied by alpha.
     */
    fun premultiply(): String {
        // The inverse of unpremultiply for any alpha above 0: (0.4, 0.2, 0.0, 0.5) becomes (0.2,
        // 0.1, 0.0, 0.5).
        return """
            vec4 premultiply(vec4 s) {
                return vec4(s.rgb * s.a, s.a);
            }
        """.trimIndent() + "\n"
    }

    /**
     * vec4 normalBlend(vec4 Cb, vec4 Cs): Cs drawn over Cb (source-over). Needs premultiply and
     * unpremultiply before it.
     *
     * With opaqueBackdrop the backdrop is taken as an opaque frame: the result is Cb mixed toward
     * Cs by Cs's alpha, keeping Cb's alpha. Otherwise both alphas are composited.
     */
    fun normalBlend(opaqueBackdrop: Boolean = false): String {
        // With an opaque red backdrop and blue at alpha 0.25 on top, the result is (0.75, 0, 0.25,
        // 1).
        if (opaqueBackdrop) {
            return """
                vec4 normalBlend(vec4 Cb, vec4 Cs) {
                    return vec4(mix(Cb.rgb, Cs.rgb, Cs.a), Cb.a);
                }
            """.trimIndent() + "\n"
        }
        // Red at alpha 0.5 under blue at alpha 0.5: dst (0.5, 0, 0, 0.5) times 0.5 plus src (0, 0,
        // 0.5, 0.5) gives (0.25, 0, 0.5, 0.75), which unpremultiplies to about (0.33, 0, 0.67,
        // 0.75).
        return """
            vec4 normalBlend(vec4 Cb, vec4 Cs) {
                vec4 dst = premultiply(Cb);
                vec4 src = premultiply(Cs);
                return unpremultiply(src + dst * (1.0 - src.a));
            }
        """.trimIndent() + "\n"
    }

    /**
     * vec4 blendBaseAlpha(vec4 Cb, vec4 Cs, vec3 B): the general separable blend. B is the mode's
     * result B(Cb, Cs); it counts as much as the backdrop is opaque, and the mix is then drawn
     * over Cb. Needs normalBlend before it.
     */
    fun blendBaseAlpha(): String {
        // With a transparent backdrop the mix keeps Cs.rgb, so the result is plain source-over.
        // With an opaque one, B replaces the source colour entirely, and the source alpha still
        // controls coverage.
        return """
            vec4 blendBaseAlpha(vec4 Cb, vec4 Cs, vec3 B) {
                return normalBlend(Cb, vec4(mix(Cs.rgb, B, Cb.a), Cs.a));
            }
        """.trimIndent() + "\n"
    }

    /**
     * float overlayBlendSingleChannel(float b, float s): multiply where the backdrop is dark,
     * screen where it is light.
     */
    fun overlayBlendSingleChannel(): String {
        // With s = 0.5 both branches return b unchanged: b = 0.25 gives 0.25, and b = 0.75 gives 1
        // - 2 * 0.25 * 0.5 = 0.75.
        return """
            float overlayBlendSingleChannel(float b, float s) {
                if (b <= 0.5) {
                    return 2.0 * b * s;
                }
                return 1.0 - 2.0 * (1.0 - b) * (1.0 - s);
            }
        """.trimIndent() + "\n"
    }

    /**
     * vec4 overlayBlend(vec4 Cb, vec4 Cs). Needs overlayBlendSingleChannel and blendBaseAlpha
     * before it.
     */
    fun overlayBlend(): String {
        return """
            vec4 overlayBlend(vec4 Cb, vec4 Cs) {
                vec3 B = vec3(overlayBlendSingleChannel(Cb.r, Cs.r),
                              overlayBlendSingleChannel(Cb.g, Cs.g),
                              overlayBlendSingleChannel(Cb.b, Cs.b));
                return blendBaseAlpha(Cb, Cs, B);
            }
        """.trimIndent() + "\n"
    }

    /**
     * vec4 multiplyBlend(vec4 Cb, vec4 Cs). Needs blendBaseAlpha before it.
     */
    fun multiplyBlend(): String {
        // The product of the rgb channels, so a white source leaves the backdrop as it is and a
        // black source turns it black.
        return """
            vec4 multiplyBlend(vec4 Cb, vec4 Cs) {
                return blendBaseAlpha(Cb, Cs, Cb.rgb * Cs.rgb);
            }
        """.trimIndent() + "\n"
    }

    /**
     * float softLightBlendSingleChannelD(float b): the D(b) curve of soft light.
     */
    fun softLightBlendSingleChannelD(): String {
        // The two branches meet at b = 0.25: ((4 - 12) * 0.25 + 4) * 0.25 = 0.5, which equals
        // sqrt(0.25).
        return """
            float softLightBlendSingleChannelD(float b) {
                if (b <= 0.25) {
                    return ((16.0 * b - 12.0) * b + 4.0) * b;
                }
                return sqrt(b);
            }
        """.trimIndent() + "\n"
    }

    /**
     * float softLightBlendSingleChannel(float b, float s). Needs softLightBlendSingleChannelD
     * before it.
     */
    fun softLightBlendSingleChannel(): String {
        // s = 0.5 leaves b unchanged on both branches. With s = 0 and b = 0.5 the result is 0.5 -
        // 0.25 = 0.25.
        return """
            float softLightBlendSingleChannel(float b, float s) {
                if (s <= 0.5) {
                    return b - (1.0 - 2.0 * s) * b * (1.0 - b);
                }
                return b + (2.0 * s - 1.0) * (softLightBlendSingleChannelD(b) - b);
            }
        """.trimIndent() + "\n"
    }

    /**
     * vec4 softLightBlend(vec4 Cb, vec4 Cs). Needs softLightBlendSingleChannel and blendBaseAlpha
     * before it.
     */
    fun softLightBlend(): String {
        return """
            vec4 softLightBlend(vec4 Cb, vec4 Cs) {
                vec3 B = vec3(softLightBlendSingleChannel(Cb.r, Cs.r),
                              softLightBlendSingleChannel(Cb.g, Cs.g),
                              softLightBlendSingleChannel(Cb.b, Cs.b));
                return blendBaseAlpha(Cb, Cs, B);
            }
        """.trimIndent() + "\n"
    }

    /**
     * float colorBurnBlendSingleChannel(float b, float s): darkens the backdrop to reflect s.
     */
    fun colorBurnBlendSingleChannel(): String {
        // The two early returns come before the division, so s = 0 never reaches it. With b = 0.5,
        // s = 1 gives 0.5 and s = 0.25 gives 1 - min(1, 2) = 0.
        return """
            float colorBurnBlendSingleChannel(float b, float s) {
                if (b >= 1.0) {
                    return 1.0;
                }
                if (s <= 0.0) {
                    return 0.0;
                }
                return 1.0 - min(1.0, (1.0 - b) / s);
            }
        """.trimIndent() + "\n"
    }

    /**
     * vec4 colorBurnBlend(vec4 Cb, vec4 Cs). Needs colorBurnBlendSingleChannel and blendBaseAlpha
     * before it.
     */
    fun colorBurnBlend(): String {
        return """
            vec4 colorBurnBlend(vec4 Cb, vec4 Cs) {
                vec3 B = vec3(colorBurnBlendSingleChannel(Cb.r, Cs.r),
                              colorBurnBlendSingleChannel(Cb.g, Cs.g),
                              colorBurnBlendSingleChannel(Cb.b, Cs.b));
                return blendBaseAlpha(Cb, Cs, B);
            }
        """.trimIndent() + "\n"
    }

    /**
     * vec4 colorLookup2DSquareLUT(vec4 color, int dimension, float intensity, sampler2D lut,
     * float width, float height): looks color up in a square LUT image of width x height pixels
     * holding dimension tiles of dimension x dimension cells, sqrt(dimension) tiles to a row, for
     * example 64 in 512x512 or 16 in 64x64. Blue picks the tile, counted from the top left; red
     * runs right and green down inside it. Two tiles are read and mixed by blue. The result is
     * color mixed toward the lookup by intensity, with color's alpha.
     *
     * Self-contained. Its locals are highp, so it works under a lowp default precision.
     */
    fun colorLookup2DSquareLUT(): String {
        // Traced for dimension 64 in a 512x512 image: tilesPerRow is floor(8 + 0.5) = 8, and the +
        // 0.5 keeps a sqrt that comes out just below 8 from flooring to 7. Blue 0.5 gives 31.5, so
        // slice0 is 31 at tile (7, 3) and slice1 is 32 at tile (0, 4), each weighted 0.5. Red and
        // green of 0 read texel centre 0.5, so tile0 is sampled at (448.5, 192.5) / 512. For blue
        // 1, slice1 is clamped to 63, the same tile as slice0, with weight 0.
        return """
            vec4 colorLookup2DSquareLUT(vec4 color, int dimension, float intensity, sampler2D lut, highp float width, highp float height) {
                highp float dim = float(dimension);
                highp float tilesPerRow = floor(sqrt(dim) + 0.5);
                highp float blue = clamp(color.b, 0.0, 1.0) * (dim - 1.0);
                highp float slice0 = floor(blue);
                highp float slice1 = min(slice0 + 1.0, dim - 1.0);
                highp vec2 tile0 = vec2(mod(slice0, tilesPerRow), floor(slice0 / tilesPerRow));
                highp vec2 tile1 = vec2(mod(slice1, tilesPerRow), floor(slice1 / tilesPerRow));
                highp vec2 cell = clamp(color.rg, 0.0, 1.0) * (dim - 1.0) + 0.5;
                highp vec2 size = vec2(width, height);
                vec4 color0 = texture2D(lut, (tile0 * dim + cell) / size);
                vec4 color1 = texture2D(lut, (tile1 * dim + cell) / size);
                vec4 lookup = mix(color0, color1, blue - slice0);
                return vec4(mix(color.rgb, lookup.rgb, intensity), color.a);
            }
        """.trimIndent() + "\n"
    }

    /**
     * vec3 rgb2hsl(vec3 inputColor): returns (hue, saturation, lightness), each 0..1.
     */
    fun rgb2hsl(): String {
        // Inputs are clamped first. Red (1, 0, 0) gives (0, 1, 0.5). Magenta (1, 0, 1) gives h =
        // -1 / 6, which wraps to about 0.83. For a grey, MAX is raised to MIN + 1e-6, so it
        // matches neither r nor g; the third branch then gives hue 4 / 6 with a saturation near 0.
        return """
            vec3 rgb2hsl(vec3 inputColor) {
                vec3 color = clamp(inputColor, vec3(0.0), vec3(1.0));
                float MAX = max(color.r, max(color.g, color.b));
                float MIN = min(color.r, min(color.g, color.b));
                // MAX > MIN avoids a division by zero below
                MAX = max(MIN + 1e-6, MAX);
                float l = (MIN + MAX) / 2.0;
                float s = (l < 0.5 ? (MAX - MIN) / (MIN + MAX) : (MAX - MIN) / (2.0 - MAX - MIN));
                float h = (MAX == color.r ? (color.g - color.b) / (MAX - MIN) : (MAX == color.g ? 2.0 + (color.b - color.r) / (MAX - MIN) : 4.0 + (color.r - color.g) / (MAX - MIN)));
                h /= 6.0;
                h = (h < 0.0 ? 1.0 + h : h);
                return vec3(h, s, l);
            }
        """.trimIndent() + "\n"
    }

    /**
     * mat2 cxrotm(float angle): a rotation by angle radians. m * v turns v counter-clockwise and
     * v * m turns it back.
     */
    fun cxrotm(): String {
        // GLSL fills mat2 column by column, so the columns are (c, s) and (-s, c); at angle pi/2,
        // m * (1, 0) gives (0, 1).
        return """
            mat2 cxrotm(float angle) {
                float c = cos(angle);
                float s = sin(angle);
                return mat2(c, s, -s, c);
            }
        """.trimIndent() + "\n"
    }

    /**
     * float cxSDFEclipse(vec2 p, vec2 c, float a, float b, float angle): for an ellipse at c with
     * half axes a and b, turned by angle, -1 at the centre, 0 on the rim and above 0 outside.
     * Needs cxrotm before it.
     */
    fun cxSDFEclipse(): String {
        // The offset from c is rotated by cxrotm and then divided by the half axes. With angle 0,
        // a = 2 and b = 1, the point c + (0, 2) gives length (0, 2) - 1 = 1.
        return """
            float cxSDFEclipse(vec2 p, vec2 c, float a, float b, float angle) {
                vec2 q = cxrotm(angle) * (p - c);
                return length(q / vec2(a, b)) - 1.0;
            }
        """.trimIndent() + "\n"
    }

    /**
     * unpremultiply, premultiply and normalBlend.
     */
    fun normalBlendGroup(): String {
        // The order matters, because normalBlend calls the other two.
        return unpremultiply() + premultiply() + normalBlend()
    }

    /**
     * Everything overlayBlend needs, plus unpremultiply; multiplyBlend may follow it.
     */
    fun overlayBlendGroup(): String {
        // Ordered so that every function is declared before its callers. Since blendBaseAlpha is
        // included, multiplyBlend can be appended after this group without anything else.
        return unpremultiply() + premultiply() + normalBlend() + blendBaseAlpha() +
                overlayBlendSingleChannel() + overlayBlend()
    }
}
