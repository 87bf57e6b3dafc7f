package zen.gtasaskinstudio.app.scene

/** Same static buffers with different skeleton wires + joint points. */
fun SceneBuffers.withSkeleton(
    lines: FloatArray,
    points: FloatArray,
    center: FloatArray = this.center,
    radius: Float = this.radius,
    vertices: FloatArray = this.vertices,
): SceneBuffers = SceneBuffers(vertices, vertexCount, indices, draws, wireIndices,
    skeletonLines = lines, center = center, radius = radius, materialNames = materialNames,
    framePositions = points, uvs = uvs, viewUp = viewUp)
