/*
 * Builds a humanoid joint set from interleaved vertex data. Each vertex's first three floats are
 * copied into a packed xyz array. That array passes through HumanoidFitter.detectUp,
 * HumanoidFitter.estimate and JointRefiner.refine, and any null step aborts with null. geometry
 * then turns the joints into point and parent-child line buffers following GtaStandardRig.BONES
 * order.
 */
package zen.gtasaskinstudio.app.rig

object AutoRig {

    fun detectMirror(vertices: FloatArray, stride: Int = 6): Boolean? {
        // A stride under 3 cannot hold x, y and z, so there is nothing to read.
        if (stride < 3) return null
        // Integer division drops a trailing partial vertex, e.g. 20 floats at stride 6 give n = 3
        // and ignore the last 2.
        val n = vertices.size / stride
        if (n < 3) return null
        val p = FloatArray(n * 3)
        for (i in 0 until n) for (k in 0..2) p[i * 3 + k] = vertices[i * stride + k]
        val up = HumanoidFitter.detectUp(p) ?: return null
        return HumanoidFitter.detectMirror(p, up)
    }

    fun fromInterleaved(vertices: FloatArray, stride: Int = 6, mirror: Boolean = false): AutoRigResult? {
        if (stride < 3) return null
        val n = vertices.size / stride
        if (n < 3) return null
        val p = FloatArray(n * 3)
        for (i in 0 until n) {
            p[i * 3] = vertices[i * stride]
            p[i * 3 + 1] = vertices[i * stride + 1]
            p[i * 3 + 2] = vertices[i * stride + 2]
        }
        val up = HumanoidFitter.detectUp(p) ?: return null
        val joints = HumanoidFitter.estimate(p, up, mirror) ?: return null
        val refined = JointRefiner.refine(p, up, joints)
        // Joints come out in BONES order, skipping unnamed bones and bones the refiner did not
        // place.
        val out = GtaStandardRig.BONES.filter { it.name.isNotEmpty() }.mapNotNull { b ->
            val v = refined[b.name] ?: return@mapNotNull null
            AutoRigJoint(b.name, v[0], v[1], v[2])
        }
        return AutoRigResult(up, out)
    }

    fun geometry(result: AutoRigResult): AutoRigGeometry {
        // The map is sized at twice the joint count up front.
        val pos = HashMap<String, AutoRigJoint>(result.joints.size * 2)
        for (j in result.joints) pos[j.boneName] = j
        val lines = ArrayList<Float>()
        val points = ArrayList<Float>()
        for (b in GtaStandardRig.BONES) {
            if (b.name.isEmpty()) continue
            val j = pos[b.name] ?: continue
            points.add(j.x.toFloat()); points.add(j.y.toFloat()); points.add(j.z.toFloat())
            // getOrNull yields null for an out-of-range parent index, so such a bone keeps its
            // point but gets no line.
            val parentName = GtaStandardRig.BONES.getOrNull(b.parent)?.name ?: continue
            if (parentName.isEmpty()) continue
            val p = pos[parentName] ?: continue
            // Each line adds six floats, parent position first, then child.
            lines.add(p.x.toFloat()); lines.add(p.y.toFloat()); lines.add(p.z.toFloat())
            lines.add(j.x.toFloat()); lines.add(j.y.toFloat()); lines.add(j.z.toFloat())
        }
        return AutoRigGeometry(lines.toFloatArray(), points.toFloatArray())
    }
}
