package zen.gtasaskinstudio.app.rig

/**
 * Pairs two double-array endpoints, a and b, as one segment.
 */
class BoneSegment(val a: DoubleArray, val b: DoubleArray)
