package zen.gtasaskinstudio.app.obj

/**
 * The subset of MTL the importer needs: material name to diffuse-map stem of the first `map_Kd`
 * in each block. Everything else is ignored.
 */
object MtlParser {

    /**
     * `materialName -> diffuse map stem (no extension)`.
     * The FIRST map_Kd for a material wins (later maps are ignored). Blocks without
     * a map_Kd are omitted. Paths are reduced to the file stem without extension.
     */
    fun parse(bytes: ByteArray): Map<String, String> {
        val text = String(bytes, Charsets.ISO_8859_1)
        val out = HashMap<String, String>()
        var current: String? = null
        for (raw in text.split('\n')) {
            val parts = raw.trim().split(Regex("\\s+"))
            val dir = parts.getOrNull(0) ?: continue
            when {
                dir == "newmtl" -> {
                    current = parts.getOrNull(1)
                }
                dir == "map_Kd" -> {
                    val name = current ?: continue
                    val file = parts.lastOrNull()?.takeIf { it.length > 1 && it != "map_Kd" }
                        ?: continue
                    // Options come before the file name, so the file is the last token.
                    val base = file.substringAfterLast('/').substringAfterLast('\\')
                    val stem = base.substringBeforeLast('.', base)
                    if (stem.isNotEmpty()) out.putIfAbsent(name, stem)
                }
            }
        }
        return out
    }

    /**
     * The file name from the first non-empty `mtllib` line within the OBJ's first 8 KiB, or null.
     * Any path is cut to its file name.
     */
    fun mtllibName(objBytes: ByteArray): String? {
        val head = String(objBytes, 0, minOf(objBytes.size, 8192), Charsets.ISO_8859_1)
        for (raw in head.split('\n')) {
            val line = raw.trim()
            if (!line.startsWith("mtllib ")) continue
            val name = line.removePrefix("mtllib").trim()
                .substringAfterLast('/').substringAfterLast('\\')
            if (name.isNotEmpty()) return name
        }
        return null
    }

    /**
     * Choose which of [names] applies to an OBJ. Prefer (1) the exact name in [mtllib], then
     * (2) a stem equal to the OBJ's own stem, then (3) the only candidate.
     * Returns null when none of the rules picks one.
     */
    fun pickMtl(names: List<String>, objName: String?, mtllib: String?): String? {
        val mtls = names.filter { it.endsWith(".mtl", ignoreCase = true) }
        if (mtls.isEmpty()) return null
        mtllib?.let { lib -> mtls.firstOrNull { it.equals(lib, ignoreCase = true) }?.let { return it } }
        objName?.let { name ->
            val stem = name.substringBeforeLast('.', name)
            mtls.firstOrNull { it.substringBeforeLast('.').equals(stem, ignoreCase = true) }
                ?.let { return it }
        }
        return mtls.singleOrNull()
    }
}
