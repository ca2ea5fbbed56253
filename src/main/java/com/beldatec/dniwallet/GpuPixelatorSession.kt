/*
 * Filters bitmaps on the GPU through an offscreen EGL pbuffer: the source is uploaded as a
 * texture, drawn by one or two fragment-shader passes and read back into a new bitmap. With block
 * size 0, one pass copies the image and can turn foreground pixels to luminance. Otherwise pass 1
 * averages each k-by-k block's foreground pixels into a small texture through a framebuffer
 * object, and pass 2 paints each foreground pixel with its block's average. EGL and GL objects are
 * created lazily, kept in fields where 0 or null means absent, and reused across calls. One lock
 * serializes process and release.
 */
package com.beldatec.dniwallet

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.opengl.GLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Holds one EGL context and its GL objects; both public methods take glLock before touching them,
 * since the handles and the current-context binding are shared state.
 */
class GpuPixelatorSession {
    // EGL
    private var display: EGLDisplay? = null
    /**
     * Pbuffer whose default framebuffer receives the final full-size pass and is read back; it is
     * recreated whenever the requested size differs from surfW by surfH.
     */
    private var surface: EGLSurface? = null
    private var context: EGLContext? = null
    private var config: EGLConfig? = null
    /**
     * Size of the current pbuffer, compared with each call's bitmap size to decide whether the
     * surface can be reused.
     */
    private var surfW = 0
    private var surfH = 0

    // GL handles
    private var texSrc = 0
    /**
     * Low-resolution render target for pass 1, one texel per k-by-k block; its storage is
     * reallocated on every pixelated call.
     */
    private var texSmall = 0
    /**
     * Framebuffer object that sends pass 1 into texSmall instead of the pbuffer.
     */
    private var fboSmall = 0
    /**
     * One full-screen quad shared by all three programs.
     */
    private var vbo = 0

    // Programas
    private var programAvg = 0
    /**
     * Zero means not built; ensureGl builds each missing program and fills its cached locations.
     */
    private var programApply = 0
    private var programNoPix = 0

    // Attrib/uniform cache
    private var aPosAvg = 0; private var aTexAvg = 0
    /**
     * Locations for the averaging program, looked up once after it is built so the draw path only
     * sets values.
     */
    private var uTexAvg = 0; private var uBlockA = 0; private var uSrcSizeA = 0
    private var uSmallSizeA = 0; private var uTriggerA = 0

    /**
     * Locations for the block-apply program, which reads both textures and needs its own copies of
     * k and the two sizes.
     */
    private var aPosApply = 0; private var aTexApply = 0
    private var uSmallTex = 0; private var uSrcTex = 0; private var uBWApply = 0
    private var uTriggerB = 0; private var uSmallSizeB = 0; private var uSrcSizeB = 0
    private var uBlockB = 0

    /**
     * Locations for the single-pass program used when kBlock is 0.
     */
    private var aPosNoPix = 0; private var aTexNoPix = 0
    private var uSrcNoPix = 0; private var uBWNoPix = 0; private var uTriggerN = 0

    // Umbral blanco
    private val TRIGGER_255 = 224f
    /**
     * The shaders compare normalized channels, so the 0–255 threshold is scaled: 224 / 255 ≈
     * 0.878. A pixel counts as background when red, green and blue are all at or above this value,
     * or when its alpha is 0.
     */
    private val TRIGGER_N = TRIGGER_255 / 255f

    /**
     * Serializes process and release, which share the context, surface and every GL handle.
     */
    private val glLock = ReentrantLock()

    /**
     * Compiles both stages, links them and returns the program handle; a compile or link failure
     * throws with the driver's info log.
     */
    private fun buildProgram(vs: String, fs: String): Int {
        fun compile(type: Int, src: String): Int {
            val s = GLES20.glCreateShader(type)
            GLES20.glShaderSource(s, src)
            GLES20.glCompileShader(s)
            val ok = IntArray(1)
            GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0)
            // The failed shader object is deleted before throwing.
            if (ok[0] == 0) { val log = GLES20.glGetShaderInfoLog(s); GLES20.glDeleteShader(s); throw RuntimeException("compile error: $log") }
            return s
        }
        val vsH = compile(GLES20.GL_VERTEX_SHADER, vs)
        val fsH = compile(GLES20.GL_FRAGMENT_SHADER, fs)
        val prog = GLES20.glCreateProgram()
        GLES20.glAttachShader(prog, vsH); GLES20.glAttachShader(prog, fsH)
        GLES20.glLinkProgram(prog)
        val ok = IntArray(1)
        GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, ok, 0)
        if (ok[0] == 0) { val log = GLES20.glGetProgramInfoLog(prog); GLES20.glDeleteProgram(prog); throw RuntimeException("link error: $log") }
        // Deleting after a successful link only flags the shaders; GL keeps them while they stay
        // attached to the program.
        GLES20.glDeleteShader(vsH); GLES20.glDeleteShader(fsH)
        return prog
    }

    /**
     * Asks for at most one config with 8 bits per RGBA channel that supports ES 2 and pbuffer
     * surfaces, so the read-back has all four channels.
     */
    private fun chooseConfig(display: EGLDisplay): EGLConfig {
        val attribs = intArrayOf(
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_NONE
        )
        val cfgs = arrayOfNulls<EGLConfig>(1)
        val num = IntArray(1)
        // A true return with zero matches still means there is no usable config, so num is checked
        // as well.
        if (!EGL14.eglChooseConfig(display, attribs, 0, cfgs, 0, 1, num, 0) || num[0] <= 0)
            throw IllegalStateException("eglChooseConfig failed")
        return cfgs[0]!!
    }

    /**
     * Makes the context current on a w-by-h pbuffer, because the last pass renders to that surface
     * and glReadPixels reads its full size. Display, config and context are built once; only the
     * surface follows the bitmap size.
     */
    private fun ensureEgl(outW: Int, outH: Int) {
        if (display == null) {
            val d = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            if (d == EGL14.EGL_NO_DISPLAY) throw IllegalStateException("eglGetDisplay failed")
            val v = IntArray(2)
            // The version numbers are written into v but not used afterwards.
            if (!EGL14.eglInitialize(d, v, 0, v, 1)) throw IllegalStateException("eglInitialize failed")
            val cfg = chooseConfig(d)
            config = cfg
            val ctxAttribs = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
            val ctx = EGL14.eglCreateContext(d, cfg, EGL14.EGL_NO_CONTEXT, ctxAttribs, 0)
            if (ctx == null || ctx == EGL14.EGL_NO_CONTEXT) throw IllegalStateException("eglCreateContext failed")
            // Assigned only after every earlier step succeeded, so a throw leaves display null and
            // the next call retries the whole setup.
            display = d
            context = ctx
        }
        // For the same size, the surface is kept and only rebound. The rebind is needed because
        // process unbinds the context in its finally block.
        if (surface != null && outW == surfW && outH == surfH) {
            if (!EGL14.eglMakeCurrent(display!!, surface, surface, context)) throw IllegalStateException("eglMakeCurrent restore failed")
            return
        }
        val d = display!!
        val old = surface
        // The old surface is destroyed before the new one is made. For example, 640x480 followed
        // by 800x600 yields a fresh 800x600 pbuffer.
        if (old != null && old != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(d, surface)
        val surfAttribs = intArrayOf(EGL14.EGL_WIDTH, outW, EGL14.EGL_HEIGHT, outH, EGL14.EGL_NONE)
        val newSurface = EGL14.eglCreatePbufferSurface(d, config, surfAttribs, 0)
        if (newSurface == null || newSurface == EGL14.EGL_NO_SURFACE) throw IllegalStateException("eglCreatePbufferSurface failed")
        if (!EGL14.eglMakeCurrent(d, newSurface, newSurface, context)) throw IllegalStateException("eglMakeCurrent failed")
        // surface, surfW and surfH are updated together, so the reuse check above compares against
        // the surface actually bound.
        surface = newSurface
        surfW = outW; surfH = outH
    }

    /**
     * Needs the current context from ensureEgl. Builds the quad buffer and each program whose
     * handle is still 0, so after release everything is rebuilt on the next call.
     */
    private fun ensureGl() {
        if (vbo == 0) vbo = genQuadVbo()

        if (programAvg == 0) {
            programAvg = buildProgram(VS, FS_AVG_BLOCK)
            aPosAvg = GLES20.glGetAttribLocation(programAvg, "aPosition")
            aTexAvg = GLES20.glGetAttribLocation(programAvg, "aTexCoord")
            uTexAvg = GLES20.glGetUniformLocation(programAvg, "uTexture")
            uBlockA = GLES20.glGetUniformLocation(programAvg, "uBlock")           // <k>
            uSrcSizeA = GLES20.glGetUniformLocation(programAvg, "uSrcSize")       // (W,H)
            uSmallSizeA = GLES20.glGetUniformLocation(programAvg, "uSmallSize")   // (ceil(W/k), ceil(H/k))
            uTriggerA = GLES20.glGetUniformLocation(programAvg, "uTrigger")
        }
        if (programApply == 0) {
            programApply = buildProgram(VS, FS_APPLY_BLOCK)
            aPosApply = GLES20.glGetAttribLocation(programApply, "aPosition")
            aTexApply = GLES20.glGetAttribLocation(programApply, "aTexCoord")
            uSmallTex = GLES20.glGetUniformLocation(programApply, "uSmall")
            uSrcTex   = GLES20.glGetUniformLocation(programApply, "uSrc")
            uBWApply  = GLES20.glGetUniformLocation(programApply, "uBW")
            uTriggerB = GLES20.glGetUniformLocation(programApply, "uTrigger")
            uSmallSizeB = GLES20.glGetUniformLocation(programApply, "uSmallSize")
            uSrcSizeB   = GLES20.glGetUniformLocation(programApply, "uSrcSize")
            uBlockB     = GLES20.glGetUniformLocation(programApply, "uBlock")
        }
        if (programNoPix == 0) {
            programNoPix = buildProgram(VS, FS_NOPIX)
            aPosNoPix = GLES20.glGetAttribLocation(programNoPix, "aPosition")
            aTexNoPix = GLES20.glGetAttribLocation(programNoPix, "aTexCoord")
            uSrcNoPix = GLES20.glGetUniformLocation(programNoPix, "uSrc")
            uBWNoPix  = GLES20.glGetUniformLocation(programNoPix, "uBW")
            uTriggerN = GLES20.glGetUniformLocation(programNoPix, "uTrigger")
        }
    }

    /**
     * Sizes texSmall to the block grid, attaches it to fboSmall and throws if the framebuffer is
     * incomplete. Both objects are generated once, but the texture storage is reallocated on every
     * call because k or the bitmap size may change.
     */
    private fun ensureSmallTargets(smallW: Int, smallH: Int) {
        if (texSmall == 0) texSmall = genTexture()
        if (fboSmall == 0) fboSmall = genFbo()
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texSmall)
        // Null data allocates storage without uploading anything; pass 1 then writes every texel.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, smallW, smallH, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboSmall)
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texSmall, 0)
        val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) throw IllegalStateException("FBO incomplete: $status (w=$smallW h=$smallH)")
        // Restores the default framebuffer; process binds fboSmall again only for pass 1.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    private fun genFbo(): Int { val ids = IntArray(1); GLES20.glGenFramebuffers(1, ids, 0); return ids[0] }
    private fun genQuadVbo(): Int {
        val ids = IntArray(1); GLES20.glGenBuffers(1, ids, 0)
        val id = ids[0]
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, id)
        // Four vertices as x, y, s, t drawn as a triangle strip that covers the viewport:
        // bottom-left (-1,-1) takes texture (0,0) and top-right (1,1) takes (1,1).
        val data = floatArrayOf(-1f,-1f,0f,0f, 1f,-1f,1f,0f, -1f,1f,0f,1f, 1f,1f,1f,1f)
        // Direct, native-order buffer of 16 floats × 4 bytes = 64 bytes, handed to glBufferData.
        val bb = ByteBuffer.allocateDirect(data.size*4).order(ByteOrder.nativeOrder())
        bb.asFloatBuffer().put(data).position(0)
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, bb.capacity(), bb, GLES20.GL_STATIC_DRAW)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        return id
    }

    /**
     * Creates a clamped 2D texture with linear or nearest filtering; every caller here uses the
     * linear default. Sampling at exact texel centres, as the shaders do, returns the texel's own
     * value even with linear filtering.
     */
    private fun genTexture(linear: Boolean=true): Int {
        val ids = IntArray(1); GLES20.glGenTextures(1, ids, 0)
        val id = ids[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id)
        val filter = if (linear) GLES20.GL_LINEAR else GLES20.GL_NEAREST
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter)
        // Clamping keeps edge samples from wrapping to the opposite side, and ES 2 requires it for
        // non-power-of-two sizes.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        return id
    }

    /**
     * Copies the bytes into the bitmap in the order glReadPixels wrote them, with no channel
     * reordering.
     */
    private fun putAsIs(bb: ByteBuffer, dst: Bitmap) { bb.rewind(); dst.copyPixelsFromBuffer(bb) }

    /**
     * Renders src on the GPU and returns a new ARGB_8888 bitmap of the same size. kBlock 0 only
     * applies the optional grayscale, and 1 to 32 pixelate in k-by-k blocks. Near-white
     * or fully transparent pixels are always copied unchanged.
     */
    fun process(src: Bitmap, grayscale: Boolean, kBlock: Int): Bitmap {
        // The lock is held for the whole call, so another thread cannot rebind or free the context
        // during a render.
        glLock.withLock {
            // A negative k, or one above the shader's MAX_BLOCK, is rejected. Zero selects the path
            // without pixelation.
            require(kBlock in 0..32)
            val w = src.width; val h = src.height
            // Empty bitmaps are rejected before any EGL work.
            require(w > 0 && h > 0)
            // The pbuffer takes the bitmap's size, so the default framebuffer matches the output
            // exactly.
            ensureEgl(w, h); ensureGl()
            try {
                // One texture is reused for uploads; GLUtils.texImage2D redefines it at the
                // bitmap's size on each call, with bitmap row 0 at t = 0.
                if (texSrc == 0) texSrc = genTexture()
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texSrc)
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, src, 0)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)

                // Single pass with programNoPix. When grayscale is set, foreground pixels become
                // luminance 0.2126 R + 0.7152 G + 0.0722 B and keep their alpha. Every other pixel
                // is written as sampled.
                if (kBlock == 0) {
                    GLES20.glViewport(0, 0, w, h)
                    GLES20.glUseProgram(programNoPix)
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
                    // Each vertex is 4 floats = 16 bytes: position at offset 0 and texture
                    // coordinate at offset 8.
                    val stride = 4*4
                    GLES20.glEnableVertexAttribArray(aPosNoPix)
                    GLES20.glVertexAttribPointer(aPosNoPix, 2, GLES20.GL_FLOAT, false, stride, 0)
                    GLES20.glEnableVertexAttribArray(aTexNoPix)
                    GLES20.glVertexAttribPointer(aTexNoPix, 2, GLES20.GL_FLOAT, false, stride, 2*4)
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texSrc)
                    GLES20.glUniform1i(uSrcNoPix, 0)
                    // Passed as a float flag; the shaders treat values above 0.5 as on.
                    GLES20.glUniform1f(uBWNoPix, if (grayscale) 1f else 0f)
                    GLES20.glUniform1f(uTriggerN, TRIGGER_N)
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                } else {
                    // Grid destino pequeño basado en k
                    val smallW = ((w + kBlock - 1) / kBlock).coerceAtLeast(1)
                    val smallH = ((h + kBlock - 1) / kBlock).coerceAtLeast(1)
                    ensureSmallTargets(smallW, smallH)

                    // Pase 1: media por bloque (k consecutivos) en el rect pequeño
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboSmall)
                    // The viewport must equal the small texture size so that each fragment maps to
                    // exactly one block.
                    GLES20.glViewport(0, 0, smallW, smallH)
                    GLES20.glUseProgram(programAvg)
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
                    val stride = 4*4
                    GLES20.glEnableVertexAttribArray(aPosAvg)
                    GLES20.glVertexAttribPointer(aPosAvg, 2, GLES20.GL_FLOAT, false, stride, 0)
                    GLES20.glEnableVertexAttribArray(aTexAvg)
                    GLES20.glVertexAttribPointer(aTexAvg, 2, GLES20.GL_FLOAT, false, stride, 2*4)
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texSrc)
                    GLES20.glUniform1i(uTexAvg, 0)
                    GLES20.glUniform1f(uBlockA, kBlock.toFloat())
                    GLES20.glUniform2f(uSrcSizeA, w.toFloat(), h.toFloat())
                    GLES20.glUniform2f(uSmallSizeA, smallW.toFloat(), smallH.toFloat())
                    GLES20.glUniform1f(uTriggerA, TRIGGER_N)
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                    // Back to the pbuffer for pass 2.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)

                    // Pase 2: aplicar por bloques alineados al rejilla sobre el src
                    GLES20.glViewport(0, 0, w, h)
                    GLES20.glUseProgram(programApply)
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
                    GLES20.glEnableVertexAttribArray(aPosApply)
                    GLES20.glVertexAttribPointer(aPosApply, 2, GLES20.GL_FLOAT, false, stride, 0)
                    GLES20.glEnableVertexAttribArray(aTexApply)
                    GLES20.glVertexAttribPointer(aTexApply, 2, GLES20.GL_FLOAT, false, stride, 2*4)

                    // uSmall -> NEAREST (muy importante)
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
                    // texSmall goes on unit 0 and texSrc on unit 1 because the apply shader
                    // samples both.
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texSmall)
                    // Nearest filtering makes each lookup return a single block's average, without
                    // blending in neighbours if the coordinate lands slightly off the texel
                    // centre.
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
                    GLES20.glUniform1i(uSmallTex, 0)

                    // uSrc
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texSrc)
                    GLES20.glUniform1i(uSrcTex, 1)

                    GLES20.glUniform1f(uBWApply, if (grayscale) 1f else 0f)
                    GLES20.glUniform1f(uTriggerB, TRIGGER_N)
                    GLES20.glUniform2f(uSmallSizeB, smallW.toFloat(), smallH.toFloat())
                    GLES20.glUniform2f(uSrcSizeB, w.toFloat(), h.toFloat())
                    // Must match the k used in pass 1; otherwise pixels would map to grid cells
                    // whose averages were taken over different block boundaries.
                    GLES20.glUniform1f(uBlockB, kBlock.toFloat())

                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                }

                // Bitmap row 0 was uploaded at t = 0, which the quad maps to the bottom of the
                // framebuffer. glReadPixels returns the bottom row first, so rows come back in the
                // same order as in src.
                val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                // w·h·4 bytes, four RGBA bytes per pixel; a 100×80 bitmap needs 32,000 bytes.
                val bb = ByteBuffer.allocateDirect(w*h*4).order(ByteOrder.nativeOrder())
                GLES20.glReadPixels(0,0,w,h,GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE,bb)
                bb.rewind()
                putAsIs(bb, out)
                return out
            } finally {
                if (display != null) {
                    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                }
            }
        }
    }

    /**
     * Frees the GL objects and tears down EGL under the lock, resetting every handle to 0 or null
     * so that a later process call rebuilds everything from the start.
     */
    fun release() {
        glLock.withLock {
            if (texSrc != 0) { GLES20.glDeleteTextures(1, intArrayOf(texSrc), 0); texSrc = 0 }
            if (texSmall != 0) { GLES20.glDeleteTextures(1, intArrayOf(texSmall), 0); texSmall = 0 }
            if (fboSmall != 0) { GLES20.glDeleteFramebuffers(1, intArrayOf(fboSmall), 0); fboSmall = 0 }
            if (vbo != 0) { GLES20.glDeleteBuffers(1, intArrayOf(vbo), 0); vbo = 0 }
            if (programAvg != 0) { GLES20.glDeleteProgram(programAvg); programAvg = 0 }
            if (programApply != 0) { GLES20.glDeleteProgram(programApply); programApply = 0 }
            if (programNoPix != 0) { GLES20.glDeleteProgram(programNoPix); programNoPix = 0 }
            // The fields are copied to locals because they are mutable nullable properties, which
            // Kotlin will not smart-cast for the destroy calls.
            val d = display; val s = surface; val c = context
            if (d != null) {
                // The context is unbound before it and the surface are destroyed, and then the
                // display is terminated.
                EGL14.eglMakeCurrent(d, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                if (s != null && s != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(d, s)
                if (c != null && c != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(d, c)
                EGL14.eglTerminate(d)
            }
            // Cleared even when display was null, so the state always reads as uninitialised
            // afterwards.
            display = null; surface = null; context = null
            config = null; surfW = 0; surfH = 0
        }
    }

    // Vertex shader
    private val VS = """
        attribute vec4 aPosition;
        attribute vec2 aTexCoord;
        varying vec2 vTex;
        void main() { gl_Position = aPosition; vTex = aTexCoord; }
    """.trimIndent()

    // Pase 1 — hace la media por bloque: uBlock (k), uSrcSize (w,h), uSmallSize (ceil(w/k),ceil(h/k))
    private val FS_AVG_BLOCK = """
        precision mediump float;
        varying vec2 vTex;
        uniform sampler2D uTexture;
        uniform float uBlock;      // kBlock
        uniform vec2  uSrcSize;    // (W, H) del src
        uniform vec2  uSmallSize;  // (ceil(W/k), ceil(H/k))
        uniform float uTrigger;    // fondo si r,g,b >= trigger
        const int MAX_BLOCK = 32;

        void main() {
            // índice entero del bloque pequeño asociado a este fragment
            vec2 blockIndexF = floor(vTex * uSmallSize);
            vec2 base = blockIndexF * uBlock;

            float b = uBlock;
            float maxX = min(b, uSrcSize.x - base.x);
            float maxY = min(b, uSrcSize.y - base.y);

            vec3 sumRGB = vec3(0.0);
            float sumA = 0.0;
            float count = 0.0;

            for (int iy=0; iy<MAX_BLOCK; ++iy) {
                if (float(iy) >= maxY) break;
                for (int ix=0; ix<MAX_BLOCK; ++ix) {
                    if (float(ix) >= maxX) break;
                    // centro del texel fuente; SIN invertir Y aquí
                    vec2 srcPx = base + vec2(float(ix) + 0.5, float(iy) + 0.5);
                    vec2 uvSrc = srcPx / uSrcSize;
                    vec4 c = texture2D(uTexture, uvSrc);
                    bool isFace = (c.a > 0.0) && !(
                        (c.r >= uTrigger) && (c.g >= uTrigger) && (c.b >= uTrigger)
                    );
                    if (isFace) {
                        sumRGB += c.rgb;
                        sumA   += c.a;
                        count  += 1.0;
                    }
                }
            }
            if (count < 0.5) {
                gl_FragColor = vec4(1.0,1.0,1.0,1.0);
            } else {
                vec3 avg = sumRGB / count;
                float a  = sumA   / count;
                gl_FragColor = vec4(avg, a);
            }
        }
    """.trimIndent()

    // Pase 2 — aplica por bloques alineados a rejilla: uBlock k, uSrcSize, uSmallSize
    private val FS_APPLY_BLOCK = """
        precision mediump float;
        varying vec2 vTex;
        uniform sampler2D uSmall;
        uniform sampler2D uSrc;
        uniform float uBW;
        uniform float uTrigger;
        uniform vec2  uSmallSize;
        uniform vec2  uSrcSize;
        uniform float uBlock;

        void main() {
            vec2 uvSrc = vTex; // sin invertir Y; flip se hace en CPU
            vec4 src = texture2D(uSrc, uvSrc);

            bool isFace = (src.a > 0.0) && !(
                (src.r >= uTrigger) && (src.g >= uTrigger) && (src.b >= uTrigger)
            );
            if (isFace) {
                // coords en píxeles del src
                vec2 srcPx = uvSrc * uSrcSize;
                // índice de bloque anclado al grid (cada k píxeles)
                vec2 idx = floor(srcPx / uBlock);
                // clamp a [0, smallSize-1]
                idx = clamp(idx, vec2(0.0), uSmallSize - vec2(1.0));
                // centro del texel del mip pequeño
                vec2 uvSmall = (idx + vec2(0.5)) / uSmallSize;

                vec4 pix = texture2D(uSmall, uvSmall); // GL_NEAREST
                if (uBW > 0.5) {
                    float lum = dot(pix.rgb, vec3(0.2126, 0.7152, 0.0722));
                    gl_FragColor = vec4(vec3(lum), src.a);
                } else {
                    gl_FragColor = vec4(pix.rgb, src.a);
                }
            } else {
                gl_FragColor = src;
            }
        }
    """.trimIndent()

    // Camino sin pixelar (opcional BW)
    private val FS_NOPIX = """
        precision mediump float;
        varying vec2 vTex;
        uniform sampler2D uSrc;
        uniform float uBW;
        uniform float uTrigger;

        void main() {
            vec4 c = texture2D(uSrc, vTex); // sin invertir Y
            bool isFace = (c.a > 0.0) && !(
                (c.r >= uTrigger) && (c.g >= uTrigger) && (c.b >= uTrigger)
            );
            if (uBW > 0.5 && isFace) {
                float lum = dot(c.rgb, vec3(0.2126, 0.7152, 0.0722));
                gl_FragColor = vec4(vec3(lum), c.a);
            } else {
                gl_FragColor = c;
            }
        }
    """.trimIndent()
}
