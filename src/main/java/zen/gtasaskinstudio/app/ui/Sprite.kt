/*
 * Plays a sprite sheet of equal frames laid out in rows of cols by cropping one frame at a time. A coroutine tied to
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

/** Animierte Sprite-Sheet-Komponente; frame f sits at column f % cols, row f / cols. */
@Composable
fun SpriteAnim(res: Int, modifier: Modifier = Modifier, frames: Int = 12, fps: Int = 8, height: Dp = 140.dp, cols: Int = frames) {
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
    // Frames are assumed to be equal cells of the grid, and leftover pixels from the integer
    // division are never drawn. 10 frames in 6 columns fill 2 rows.
    val rows = (frames + cols - 1) / cols
    val fw = image.width / cols
    val fh = image.height / rows
    // The ratio keeps one frame's proportions, so the drawn width follows from the fixed height.
    val ratio = fw.toFloat() / fh
    Canvas(modifier = modifier.height(height).aspectRatio(ratio)) {
        drawImage(
            image,
            srcOffset = IntOffset(frame.intValue % cols * fw, frame.intValue / cols * fh),
            srcSize = IntSize(fw, fh),
            dstSize = IntSize(size.width.toInt(), size.height.toInt()),
            filterQuality = FilterQuality.Low
        )
    }
}
