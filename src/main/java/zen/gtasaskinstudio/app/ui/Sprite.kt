/*
 * Plays a horizontal sprite sheet by cropping one equal-width frame at a time. A coroutine tied to
 * the frame clock computes the current index into remembered state, and the Canvas reads that
 * state to choose the source rectangle, so each index change triggers a redraw.
 */
package zen.gtasaskinstudio.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/** Animierte Sprite-Sheet-Komponente. */
@Composable
fun SpriteAnim(res: Int, modifier: Modifier = Modifier, frames: Int = 12, fps: Int = 8, height: Dp = 140.dp) {
    val image = ImageBitmap.imageResource(res)
    // Keyed on res so that switching to another sheet resets the index to the first frame.
    val frame = remember(res) { mutableIntStateOf(0) }
    LaunchedEffect(res, fps, frames) {
        // The first frame time becomes the zero point, so the animation always starts at frame 0
        // when the effect restarts.
        val start = withFrameMillis { it }
        while (true) {
            // Elapsed milliseconds are scaled with integer math, e.g. fps 8, frames 12: at 400 ms,
            // 400*8/1000 = 3; at 1500 ms, 12 % 12 = 0, so the cycle repeats every 1.5 s.
            withFrameMillis { t ->
                val f = (((t - start) * fps / 1000) % frames).toInt()
                // Writing only on change avoids invalidating the Canvas on every vsync when the
                // frame index stays the same.
                if (f != frame.intValue) frame.intValue = f
            }
        }
    }
    // Frames are assumed to be side by side with equal width, and leftover pixels from the integer
    // division are never drawn.
    val fw = image.width / frames
    // The ratio keeps one frame's proportions, so the drawn width follows from the fixed height.
    val ratio = fw.toFloat() / image.height
    Canvas(modifier = modifier.height(height).aspectRatio(ratio)) {
        drawImage(
            image,
            srcOffset = IntOffset(frame.intValue * fw, 0),
            srcSize = IntSize(fw, image.height),
            dstSize = IntSize(size.width.toInt(), size.height.toInt()),
            filterQuality = FilterQuality.Low
        )
    }
}
