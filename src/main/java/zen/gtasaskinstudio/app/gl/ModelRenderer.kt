/*
 * Draws SceneBuffers with OpenGL ES 2.0 for ModelGLView. Each MeshDraw's triangles are drawn in
 * its material's texture when textures are shown (the slot texture for that material index
 * first, else the TXD texture named like the material) or in a flat colour (one palette colour
 * per material, or grey), lit by a light at the eye. Wireframe edges go on top, and the skeleton
 * lines and joint points are drawn last without depth test so they stay visible inside the mesh.
 * The camera orbits scene.center at distanceFactor × radius around the scene.viewUp axis (yaw and
 * pitch in degrees, 45° vertical field of view), and pan shifts the view in radius units.
 * The fields are written on the UI thread and read on the GL thread. Buffers and textures are
 * made on the GL thread when the scene's arrays or the texture sources change. pickMaterial
 * builds the same MVP from the current fields, so a tap picks even before any frame was drawn.
 */
package zen.gtasaskinstudio.app.gl

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.IdentityHashMap
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.cos
import kotlin.math.sin
import zen.gtasaskinstudio.app.rw.TxdTexture
import zen.gtasaskinstudio.app.scene.Picking
import zen.gtasaskinstudio.app.scene.SceneBuffers
import zen.gtasaskinstudio.app.scene.TextureSet

/** GLSurfaceView.Renderer holding the display and camera state that ModelGLView sets. */
class ModelRenderer : GLSurfaceView.Renderer {
    @Volatile var scene: SceneBuffers? = null
    @Volatile var wireframe = false
    @Volatile var materialColors = false
    @Volatile var showSkeleton = false
    @Volatile var showTextures = false
    @Volatile var texturesSource: List<TxdTexture>? = null
    @Volatile var slotTexturesSource: Map<Int, TxdTexture>? = null
    @Volatile var flipV = false
    /** Camera: these are the values ModelGLView.resetCamera restores. */
    @Volatile var yaw = 25f
    @Volatile var pitch = 10f
    @Volatile var distanceFactor = 2.6f
    @Volatile var panX = 0f
    @Volatile var panY = 0f

    /** Surface size from onSurfaceChanged; until a surface exists the aspect is 1. */
    @Volatile private var viewW = 1
    @Volatile private var viewH = 1

    // GL-thread state: program and uniform locations, the four buffer objects (vertices, uvs,
    // indices, wire indices) with the arrays they hold, and textures per material index.
    private var program = 0
    private val loc = IntArray(7)
    private val vbo = IntArray(4)
    private val vboSrc = arrayOfNulls<Any>(4)
    private val matTex = HashMap<Int, Int>()
    private var texKey: Any? = null

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // A new context holds none of the old objects, so every id is forgotten and made again.
        vbo.fill(0); vboSrc.fill(null); matTex.clear(); texKey = null
        program = link()
        UNIFORMS.forEachIndexed { i, n -> loc[i] = GLES20.glGetUniformLocation(program, n) }
        GLES20.glClearColor(0.18f, 0.19f, 0.21f, 1f)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        viewW = width.coerceAtLeast(1)
        viewH = height.coerceAtLeast(1)
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        val s = scene ?: return
        upload(s)
        if (showTextures) syncTextures(s)
        val view = FloatArray(16)
        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(loc[0], 1, false, mvp(s, view), 0)
        GLES20.glUniformMatrix4fv(loc[1], 1, false, view, 0)
        GLES20.glUniform1f(loc[2], if (flipV) 1f else 0f)
        GLES20.glUniform1i(loc[6], 0)

        // Triangles, pushed back a little so the wire lines drawn over them win the depth test.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0])
        attrib(A_POS, 3, 24, 0); attrib(A_NORMAL, 3, 24, 12)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[1])
        attrib(A_UV, 2, 8, 0)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vbo[2])
        GLES20.glEnable(GLES20.GL_POLYGON_OFFSET_FILL)
        GLES20.glPolygonOffset(1f, 1f)
        for (d in s.draws) {
            val tex = if (showTextures) matTex[d.materialIndex] ?: 0 else 0
            val c = when {
                materialColors -> PALETTE[d.materialIndex.mod(PALETTE.size)]
                tex != 0 -> WHITE
                else -> GREY
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
            GLES20.glUniform1f(loc[5], if (tex != 0) 1f else 0f)
            GLES20.glUniform4f(loc[4], c[0], c[1], c[2], 1f)
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, d.count, GLES20.GL_UNSIGNED_SHORT, d.start * 2)
        }
        GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL)
        // Lines and points are unlit and untextured: the disabled normal attribute reads the
        // constant (0, 0, 1), which faces the eye.
        GLES20.glDisableVertexAttribArray(A_NORMAL)
        GLES20.glDisableVertexAttribArray(A_UV)
        GLES20.glVertexAttrib3f(A_NORMAL, 0f, 0f, 1f)
        GLES20.glUniform1f(loc[5], 0f)
        if (wireframe && s.wireIndices.isNotEmpty()) {
            GLES20.glUniform4f(loc[4], 0.08f, 0.08f, 0.1f, 1f)
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vbo[3])
            GLES20.glDrawElements(GLES20.GL_LINES, s.wireIndices.size, GLES20.GL_UNSIGNED_SHORT, 0)
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        if (showSkeleton) {
            GLES20.glDisable(GLES20.GL_DEPTH_TEST)
            GLES20.glUniform1f(loc[3], 9f)
            drawXyz(s.skeletonLines, GLES20.GL_LINES, 1f, 0.85f, 0.2f)
            drawXyz(s.framePositions, GLES20.GL_POINTS, 1f, 0.3f, 0.3f)
            GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        }
    }

    /** Material index under the NDC point (nx, ny) (-1..1, y up) at the current camera, or null. */
    fun pickMaterial(nx: Float, ny: Float): Int? {
        val s = scene ?: return null
        return Picking.pickMaterial(s, mvp(s, FloatArray(16)), nx, ny)
    }

    /**
     * Projection × view (column-major) for [s] at the current camera and surface size; [view]
     * receives the view matrix. The eye sits at distanceFactor × radius from the centre in the
     * direction given by yaw around the up axis and pitch above it; yaw 0 looks at the model's
     * front (+Y when Z is up, +Z otherwise).
     */
    private fun mvp(s: SceneBuffers, view: FloatArray): FloatArray {
        val up = s.viewUp.coerceIn(0, 2)
        val front = if (up == 2) 1 else 2
        val side = 3 - up - front
        // side is up × front, which points along +side or -side depending on the axis order.
        val sign = if ((front - up + 3) % 3 == 1) 1f else -1f
        val y = Math.toRadians(yaw.toDouble())
        val p = Math.toRadians(pitch.toDouble())
        val dir = FloatArray(3)
        dir[up] = sin(p).toFloat()
        dir[front] = (cos(p) * cos(y)).toFloat()
        dir[side] = sign * (cos(p) * sin(y)).toFloat()
        val d = distanceFactor * s.radius
        val c = s.center
        val u = FloatArray(3).also { it[up] = 1f }
        Matrix.setLookAtM(view, 0, c[0] + d * dir[0], c[1] + d * dir[1], c[2] + d * dir[2],
            c[0], c[1], c[2], u[0], u[1], u[2])
        // Pan is a translation in eye space, so it only adds to the view's translation column.
        view[12] += panX * s.radius
        view[13] += panY * s.radius
        val proj = FloatArray(16)
        Matrix.perspectiveM(proj, 0, 45f, viewW.toFloat() / viewH, s.radius * 0.05f, d + s.radius * 4f)
        val out = FloatArray(16)
        Matrix.multiplyMM(out, 0, proj, 0, view, 0)
        return out
    }

    /** Puts each of the scene's arrays into its buffer object unless that array is already there. */
    private fun upload(s: SceneBuffers) {
        val uv = if (s.uvs.size >= s.vertexCount * 2) s.uvs else FloatArray(s.vertexCount * 2)
        val src = arrayOf<Any>(s.vertices, uv, s.indices, s.wireIndices)
        if (vbo[0] == 0) GLES20.glGenBuffers(4, vbo, 0)
        for (i in 0 until 4) {
            if (vboSrc[i] === src[i]) continue
            vboSrc[i] = src[i]
            val target = if (i < 2) GLES20.GL_ARRAY_BUFFER else GLES20.GL_ELEMENT_ARRAY_BUFFER
            val data = when (val a = src[i]) { is FloatArray -> direct(a); else -> direct(a as ShortArray) }
            GLES20.glBindBuffer(target, vbo[i])
            GLES20.glBufferData(target, data.capacity(), data, GLES20.GL_STATIC_DRAW)
        }
    }

    /**
     * Makes one GL texture per material that has one (slot texture first, then the TXD texture
     * named like the material), when the scene or either texture source changed since last time.
     * A texture shared by several materials is uploaded once; one that cannot be decoded is left out.
     */
    private fun syncTextures(s: SceneBuffers) {
        val key = Triple(s, texturesSource, slotTexturesSource)
        if (key == texKey) return
        texKey = key
        val old = matTex.values.distinct().toIntArray()
        if (old.isNotEmpty()) GLES20.glDeleteTextures(old.size, old, 0)
        matTex.clear()
        val made = IdentityHashMap<TxdTexture, Int>()
        for (d in s.draws) {
            val m = d.materialIndex
            val t = key.third?.get(m) ?: TextureSet.find(key.second.orEmpty(), s.materialNames.getOrNull(m)) ?: continue
            val id = made.getOrPut(t) { texture(t) }
            if (id != 0) matTex[m] = id
        }
    }

    /** Uploads [t] as RGBA; power-of-two sizes get mipmaps and repeat, others clamp. 0 if undecodable. */
    private fun texture(t: TxdTexture): Int {
        val rgba = runCatching { TextureSet.rgba(t) }.getOrNull() ?: return 0
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0])
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, t.width, t.height, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, direct(rgba))
        val pot = t.width > 0 && t.height > 0 && (t.width and (t.width - 1)) == 0 && (t.height and (t.height - 1)) == 0
        if (pot) GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
        val wrap = if (pot) GLES20.GL_REPEAT else GLES20.GL_CLAMP_TO_EDGE
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
            if (pot) GLES20.GL_LINEAR_MIPMAP_LINEAR else GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap)
        return ids[0]
    }

    /** Draws xyz triples from a client-side array as [mode] in one colour. */
    private fun drawXyz(xyz: FloatArray, mode: Int, r: Float, g: Float, b: Float) {
        if (xyz.size < 3) return
        GLES20.glUniform4f(loc[4], r, g, b, 1f)
        GLES20.glVertexAttribPointer(A_POS, 3, GLES20.GL_FLOAT, false, 0, direct(xyz))
        GLES20.glDrawArrays(mode, 0, xyz.size / 3)
    }

    private fun attrib(index: Int, size: Int, stride: Int, offset: Int) {
        GLES20.glEnableVertexAttribArray(index)
        GLES20.glVertexAttribPointer(index, size, GLES20.GL_FLOAT, false, stride, offset)
    }

    // Direct native-order copies for GL. The data goes in through a view, so the buffer's own
    // position stays 0 (and no Buffer method is called on a subclass whose override older
    // runtimes lack).
    private fun alloc(bytes: Int): ByteBuffer = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder())
    private fun direct(a: FloatArray) = alloc(a.size * 4).also { it.asFloatBuffer().put(a) }
    private fun direct(a: ShortArray) = alloc(a.size * 2).also { it.asShortBuffer().put(a) }
    private fun direct(a: ByteArray) = alloc(a.size).also { it.duplicate().put(a) }

    private fun link(): Int {
        fun shader(type: Int, src: String) = GLES20.glCreateShader(type).also {
            GLES20.glShaderSource(it, src); GLES20.glCompileShader(it)
        }
        val p = GLES20.glCreateProgram()
        GLES20.glAttachShader(p, shader(GLES20.GL_VERTEX_SHADER, VERTEX))
        GLES20.glAttachShader(p, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT))
        GLES20.glBindAttribLocation(p, A_POS, "aPos")
        GLES20.glBindAttribLocation(p, A_NORMAL, "aNormal")
        GLES20.glBindAttribLocation(p, A_UV, "aUv")
        GLES20.glLinkProgram(p)
        return p
    }

    private companion object {
        const val A_POS = 0
        const val A_NORMAL = 1
        const val A_UV = 2
        val UNIFORMS = arrayOf("uMvp", "uView", "uFlip", "uPoint", "uColor", "uTextured", "uTex")
        val WHITE = floatArrayOf(1f, 1f, 1f)
        val GREY = floatArrayOf(0.78f, 0.78f, 0.8f)
        val PALETTE = arrayOf(
            floatArrayOf(0.90f, 0.36f, 0.33f), floatArrayOf(0.35f, 0.70f, 0.40f),
            floatArrayOf(0.33f, 0.52f, 0.90f), floatArrayOf(0.93f, 0.78f, 0.30f),
            floatArrayOf(0.70f, 0.42f, 0.85f), floatArrayOf(0.30f, 0.80f, 0.82f),
            floatArrayOf(0.95f, 0.58f, 0.25f), floatArrayOf(0.85f, 0.45f, 0.65f),
        )

        // The light sits at the eye: brightness follows how much the eye-space normal faces the
        // viewer, both sides lit alike. flipV mirrors V; texels with little alpha are cut out.
        const val VERTEX = """
uniform mat4 uMvp;
uniform mat4 uView;
uniform float uFlip;
uniform float uPoint;
attribute vec3 aPos;
attribute vec3 aNormal;
attribute vec2 aUv;
varying float vLight;
varying vec2 vUv;
void main() {
    gl_Position = uMvp * vec4(aPos, 1.0);
    vec3 n = (uView * vec4(aNormal, 0.0)).xyz;
    vLight = length(n) > 0.0 ? 0.35 + 0.65 * abs(normalize(n).z) : 1.0;
    vUv = vec2(aUv.x, uFlip > 0.5 ? 1.0 - aUv.y : aUv.y);
    gl_PointSize = uPoint;
}
"""
        const val FRAGMENT = """
precision mediump float;
uniform vec4 uColor;
uniform float uTextured;
uniform sampler2D uTex;
varying float vLight;
varying vec2 vUv;
void main() {
    vec4 c = uColor;
    if (uTextured > 0.5) c *= texture2D(uTex, vUv);
    if (c.a < 0.3) discard;
    gl_FragColor = vec4(c.rgb * vLight, 1.0);
}
"""
    }
}
