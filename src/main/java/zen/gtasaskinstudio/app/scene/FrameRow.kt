/*
 * One row of a flattened frame list: a frame index and its nesting depth.
 */
package zen.gtasaskinstudio.app.scene

class FrameRow(val frameIndex: Int, val depth: Int)
