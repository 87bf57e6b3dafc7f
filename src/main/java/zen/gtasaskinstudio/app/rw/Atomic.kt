/*
 * An atomic ties one geometry to the frame that places it. Both are list indices into the
 * DffModel and are stored unchecked; DffValidator judges them.
 */
package zen.gtasaskinstudio.app.rw

/** Atomic: [frame] and [geometry] indices plus the RpAtomic flags (5 = collision test + render). */
class Atomic(val frame: Int, val geometry: Int, val flags: Int)
