/*
 * Flattens parent links into a depth-first list of rows for display. Children lists keep frame
 * order, and a frame becomes a root when its parent is out of range or is itself. An explicit
 * stack walk emits each reachable frame once, and frames caught in parent cycles are added
 * afterwards.
 */
package zen.gtasaskinstudio.app.scene

import zen.gtasaskinstudio.app.rw.Frame

/**
 * Deterministic frame-hierarchy flattening. Multiple roots, no false
 * recursion on parent cycles, and unknown parents are surfaced as roots.
 */
object FrameTree {
    fun flatten(frames: List<Frame>): List<FrameRow> {
        val n = frames.size
        val children = Array(n) { ArrayList<Int>() }
        val roots = ArrayList<Int>()
        for (f in frames) {
            val p = f.parent
            // f.index is used directly as an array index, so it must lie in 0 until n. A parent of
            // -1, a parent of 7 in a five-frame list, or a self-parent all make the frame a root.
            if (p >= 0 && p < n && p != f.index) children[p].add(f.index) else roots.add(f.index)
        }
        val out = ArrayList<FrameRow>(n)
        val seen = BooleanArray(n)
        // Depth-first with an explicit stack; children pushed reversed so they pop in order.
        val stack = ArrayList<FrameRow>()
        for (r in roots.asReversed()) stack.add(FrameRow(r, 0))
        while (stack.isNotEmpty()) {
            val row = stack.removeAt(stack.size - 1)
            if (seen[row.frameIndex]) continue // cycle guard
            seen[row.frameIndex] = true
            out.add(row)
            // Children are pushed in reverse so that the first child pops next, which keeps
            // siblings in index order.
            for (c in children[row.frameIndex].asReversed()) stack.add(FrameRow(c, row.depth + 1))
        }
        // Frames unreached from any root (parent cycles) are appended in
        // index order at depth 0.
        for (i in 0 until n) if (!seen[i]) out.add(FrameRow(i, 0))
        return out
    }
}
