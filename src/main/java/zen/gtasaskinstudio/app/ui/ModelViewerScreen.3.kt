/*
 * Compose pieces for the model viewer: a compact outlined button and a host that embeds a
 * ModelGLView. The host keeps one view across recompositions and ties its resume and pause to the
 * lifecycle owner. Each update pushes the current scene, textures, slot textures, pick callback
 * and display flags into the view. A camera reset happens only when an integer tick changes.
 */
package zen.gtasaskinstudio.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import zen.gtasaskinstudio.app.gl.ModelGLView
import zen.gtasaskinstudio.app.rw.TxdTexture
import zen.gtasaskinstudio.app.scene.SceneBuffers

/**
 * Narrow horizontal padding and single-line ellipsized text let long labels fit tight rows without
 * wrapping.
 */
@Composable
private fun ActionButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 8.dp),
    ) { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) }
}

/** Hosts the GL model view in Compose, pushing scene and display state onto it on each update. */
@Composable
private fun GlHost(
    scene: SceneBuffers?,
    textures: List<TxdTexture>,
    wireframe: Boolean,
    materialColors: Boolean,
    showSkeleton: Boolean,
    showTextures: Boolean,
    resetTick: Int,
    slotTextures: Map<Int, TxdTexture>,
    onMaterialPick: (Int) -> Unit,
    flipV: Boolean,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // remember keeps one view instance, so the AndroidView factory always hands back this same
    // view and its GL state survives recomposition.
    val glView = remember { ModelGLView(ctx) }
    val owner = LocalLifecycleOwner.current
    // Keyed on owner and view, so a new owner swaps the observer over.
    DisposableEffect(owner, glView) {
        val obs = LifecycleEventObserver { _, e ->
            when (e) {
                Lifecycle.Event.ON_RESUME -> glView.onResume()
                Lifecycle.Event.ON_PAUSE -> glView.onPause()
                else -> {}
            }
        }
        owner.lifecycle.addObserver(obs)
        onDispose {
            owner.lifecycle.removeObserver(obs)
            // Calling onPause on dispose pauses the view when it leaves composition even though no
            // ON_PAUSE event arrives.
            glView.onPause()
        }
    }
    AndroidView(
        factory = { glView },
        modifier = modifier,
        update = { v ->
            v.setScene(scene); v.setTextures(textures); v.setSlotTextures(slotTextures)
            v.setOnMaterialPick(onMaterialPick); v.setFlipV(flipV)
            v.setDisplay(wireframe, materialColors, showSkeleton, showTextures)
            if (v.getLastResetTick() != resetTick) { v.setLastResetTick(resetTick); v.resetCamera() }
        },
    )
}
