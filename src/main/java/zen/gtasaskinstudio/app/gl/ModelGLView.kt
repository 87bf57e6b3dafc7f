/*
 * Shows a model on an OpenGL ES 2.0 surface through ModelRenderer and draws a new frame only when
 * asked. The public setters copy display state onto the renderer and skip the redraw when nothing
 * has changed. Touch input moves the camera: one finger orbits, two fingers pan, and a pinch
 * changes distanceFactor. A tap that does not move is turned into normalized coordinates, and the
 * renderer is asked which material lies under it; the result goes to onMaterialPick. Renderer
 * fields are written here on the UI thread and read by GLSurfaceView's render thread when it draws
 * the next frame.
 */
package zen.gtasaskinstudio.app.gl

import android.content.Context
import android.opengl.GLSurfaceView
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewConfiguration
import kotlin.math.hypot
import zen.gtasaskinstudio.app.rw.TxdTexture
import zen.gtasaskinstudio.app.scene.SceneBuffers

/**
 * GLSurfaceView untuk menampilkan model. Init sederhana: ES 2.0, render-on-demand, plus
 * gesture multi-touch (orbit/zoom/pan). Caller cukup `view.setScene(scene)`.
 */
class ModelGLView(context: Context) : GLSurfaceView(context) {
    /**
     * This one renderer holds all camera and display state; every method below writes its fields
     * and then calls requestRender.
     */
    val modelRenderer: ModelRenderer = ModelRenderer()

    var lastResetTick: Int = 0

    /** Dipanggil (di main thread) saat user tap pada salah satu material → indeks material. */
    var onMaterialPick: ((Int) -> Unit)? = null

    /**
     * lastX and lastY hold the centroid of all pointers from the previous event, so motion is
     * measured as a centroid delta.
     */
    private var lastX = 0f
    private var lastY = 0f
    /**
     * This is the pointer count of the last handled event; -1 forces the next ACTION_MOVE to only
     * rebase the centroid.
     */
    private var lastCount = 0
    /**
     * This is the first pointer's position at ACTION_DOWN, used to measure whether a tap drifted
     * beyond touchSlop.
     */
    private var downX = 0f
    private var downY = 0f
    /**
     * This becomes true once the gesture counts as a drag or a multi-finger gesture; while it
     * stays false, ACTION_UP treats the gesture as a tap.
     */
    private var moved = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Dividing by scaleFactor means spreading the fingers (factor above 1) brings the
            // camera closer; for example 2.6 / 1.3 = 2.0, and the result is clamped to 0.8..12.
            modelRenderer.distanceFactor = (modelRenderer.distanceFactor / detector.scaleFactor)
                .coerceIn(0.8f, 12f)
            requestRender()
            return true
        }
    })

    init {
        // GLSurfaceView needs the context version and config chooser set before setRenderer, which
        // starts the render thread.
        setEGLContextClientVersion(2)
        // setEGLConfigChooser(redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize)
        // — RGBA 8-bit dengan depth buffer 16-bit, tanpa stencil.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        setRenderer(modelRenderer)
        // GLSurfaceView only allows renderMode to be set after setRenderer; WHEN_DIRTY means
        // nothing redraws without requestRender.
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        requestRender()
    }

    fun setScene(scene: SceneBuffers?) {
        // This compares by reference, so a new object with equal content still triggers a redraw,
        // while passing the same instance again does nothing.
        if (modelRenderer.scene === scene) return
        modelRenderer.scene = scene
        requestRender()
    }

    /** Mode tampilan manual: wireframe, warna material, kerangka, tekstur. */
    fun setDisplay(wireframe: Boolean, materialColors: Boolean, showSkeleton: Boolean, showTextures: Boolean) {
        // The renderer is touched and redrawn only if at least one of the four flags differs.
        if (modelRenderer.wireframe == wireframe &&
            modelRenderer.materialColors == materialColors &&
            modelRenderer.showSkeleton == showSkeleton &&
            modelRenderer.showTextures == showTextures) return
        modelRenderer.wireframe = wireframe
        modelRenderer.materialColors = materialColors
        modelRenderer.showSkeleton = showSkeleton
        modelRenderer.showTextures = showTextures
        requestRender()
    }

    /** Texture dari TXD. */
    fun setTextures(textures: List<TxdTexture>?) {
        // As in setScene, this is a reference check; null is stored like any other value.
        if (modelRenderer.texturesSource === textures) return
        modelRenderer.texturesSource = textures
        requestRender()
    }

    /** Slot tekstur manual per indeks material → TxdTexture. */
    fun setSlotTextures(slots: Map<Int, TxdTexture>) {
        if (modelRenderer.slotTexturesSource === slots) return
        modelRenderer.slotTexturesSource = slots
        requestRender()
    }

    /** Toggle balik sumbu V tekstur. */
    fun setFlipV(flip: Boolean) {
        if (modelRenderer.flipV == flip) return
        modelRenderer.flipV = flip
        requestRender()
    }

    /** Reset kamera ke sudut default. */
    fun resetCamera() {
        // These are the default camera values; 2.6 lies inside the 0.8..12 range that pinch zoom
        // enforces.
        modelRenderer.yaw = 25f
        modelRenderer.pitch = 10f
        modelRenderer.distanceFactor = 2.6f
        modelRenderer.panX = 0f
        modelRenderer.panY = 0f
        requestRender()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // The detector sees every event first, so isInProgress below reflects the current pinch.
        scaleDetector.onTouchEvent(e)
        var cx = 0f
        var cy = 0f
        // This averages all pointer positions; with one finger the centroid is just that finger.
        for (i in 0 until e.pointerCount) { cx += e.getX(i); cy += e.getY(i) }
        cx /= e.pointerCount
        cy /= e.pointerCount
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = cx; lastY = cy; lastCount = e.pointerCount
                downX = e.x; downY = e.y; moved = false
            }
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                // When a finger is added or lifted, the centroid jumps, so it is rebased instead
                // of applied. Such a gesture can never end as a tap.
                lastX = cx; lastY = cy; lastCount = -1; moved = true
            }
            MotionEvent.ACTION_MOVE -> {
                // The slop check uses the first pointer against its ACTION_DOWN position, not the
                // centroid.
                if (hypot(e.x - downX, e.y - downY) > touchSlop) moved = true
                // The first move after a change in pointer count only records the new centroid,
                // which avoids a sudden orbit or pan.
                if (lastCount != e.pointerCount) {
                    lastX = cx; lastY = cy; lastCount = e.pointerCount
                } else if (!scaleDetector.isInProgress) {
                    val dx = cx - lastX
                    val dy = cy - lastY
                    lastX = cx; lastY = cy
                    if (e.pointerCount == 1) {
                        // One-finger drag turns at 0.4 per pixel; for example, 10 px to the right
                        // lowers yaw by 4. Pitch is clamped to -89..89.
                        modelRenderer.yaw -= dx * 0.4f
                        modelRenderer.pitch = (modelRenderer.pitch + dy * 0.4f).coerceIn(-89f, 89f)
                    } else if (height > 0) {
                        // Geser (pan) pakai 2 jari: scale geser = selaras radius model-space ke piksel.
                        val k = modelRenderer.distanceFactor * 2f * 0.4142f / height
                        modelRenderer.panX += dx * k
                        modelRenderer.panY -= dy * k   // layar turun → model turun
                    }
                    requestRender()
                }
            }
            MotionEvent.ACTION_UP -> {
                // Sentuhan bersih 1-ketuk (bukan drag/zoom) → pilih material di titik itu.
                if (!moved && e.pointerCount == 1 && width > 0 && height > 0 && !scaleDetector.isInProgress) {
                    // This maps pixels to -1..1 with y flipped; a tap at the centre gives (0,0),
                    // and the top-left corner gives (-1,1).
                    val nx = 2f * e.x / width - 1f
                    val ny = 1f - 2f * e.y / height
                    // A null result means no material was hit, and the callback is not called.
                    modelRenderer.pickMaterial(nx, ny)?.let { onMaterialPick?.invoke(it) }
                }
                // performClick runs on every ACTION_UP, whether or not the gesture was a tap.
                performClick()
            }
        }
        return true
    }

    /**
     * This always reports the click as handled.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
