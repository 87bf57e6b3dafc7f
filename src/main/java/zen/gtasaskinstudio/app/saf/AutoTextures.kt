/*
 * Finds texture images that sit beside a chosen model file and decodes them, reading the folder
 * straight from disk rather than through SAF. Both find and findMtl first check storage access.
 * They then turn the external-storage document ID into a folder, list its files and pass the file
 * names to a matcher. TGA files go through TgaDecoder and other images through BitmapFactory. Each
 * image becomes a TxdTexture with BGRA bytes, and decodeBytes does the same for data already in
 * memory.
 */
package zen.gtasaskinstudio.app.saf

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import androidx.core.content.ContextCompat
import java.io.File
import zen.gtasaskinstudio.app.obj.MtlParser
import zen.gtasaskinstudio.app.rw.Limits
import zen.gtasaskinstudio.app.rw.TxdFormat
import zen.gtasaskinstudio.app.rw.TxdTexture
import zen.gtasaskinstudio.app.scene.PngNames
import zen.gtasaskinstudio.app.scene.TgaDecoder

/**
 * Автоматический поиск текстур для dff: берёт папку выбранного dff (по его пути
 * из SAF-URI), сопоставляет имена материалов с PNG/TGA-файлами любого имени и
 * декодирует их в [TxdTexture] (A8R8G8B8). Работает только с настоящего
 * файлового пути — из облака/Drive путь неизвестен (нужен ручной режим).
 */
object AutoTextures {

    private const val EXTERNAL_AUTHORITY = "com.android.externalstorage.documents"

    /** Есть ли доступ к файловой системе для прямого чтения папки. */
    fun hasStorageAccess(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 and later, listing an arbitrary folder needs All Files Access. Older
            // versions only need READ_EXTERNAL_STORAGE.
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.READ_EXTERNAL_STORAGE,
            ) == PackageManager.PERMISSION_GRANTED
        }

    /** Папка файла по пути из URI, либо null (путь не определить/не читается). */
    fun folderOf(uri: Uri): File? {
        // Only document IDs from the external storage provider can be mapped to a file path. Cloud
        // providers give null here, which find reports as noPath.
        if (uri.authority != EXTERNAL_AUTHORITY) return null
        val docId = try {
            DocumentsContract.getDocumentId(uri)
        } catch (_: IllegalArgumentException) { return null }
        val path = PngNames.pathFromDocId(docId) ?: return null
        val parent = File(path).parentFile ?: return null
        // The parent must be a readable directory, or listing and reading files later would fail.
        return parent.takeIf { it.isDirectory && it.canRead() }
    }

    fun find(context: Context, uri: Uri, wanted: Collection<String>): AutoTextureResult {
        if (wanted.isEmpty()) {
            // With no material names wanted, it returns before the permission check, so nothing
            // asks for access it does not need.
            return AutoTextureResult(emptyList(), null, false, false)
        }
        if (!hasStorageAccess(context)) {
            // Permission is checked before the path, so a cloud URI without access reports
            // needsPermission, not noPath.
            return AutoTextureResult(emptyList(), null, needsPermission = true, noPath = false)
        }
        val dir = folderOf(uri)
            ?: return AutoTextureResult(emptyList(), null, false, noPath = true)

        // listFiles returns null on an I/O error. That gives an empty list and no matches, but the
        // folder is still reported.
        val files = dir.listFiles()?.filter { it.isFile }?.map { it.name } ?: emptyList()
        val matches = PngNames.match(files, wanted)
        val textures = ArrayList<TxdTexture>()
        // Each match pairs a material name with a file name in dir. The material name becomes the
        // texture name.
        for ((materialName, fileName) in matches) {
            // A file that fails to decode is skipped quietly, so the result can hold fewer
            // textures than there were matches.
            val tex = decode(File(dir, fileName), materialName) ?: continue
            textures.add(tex)
        }
        return AutoTextureResult(textures, folder = dir.absolutePath, false, false)
    }

    private const val MAX_MTL_BYTES = 64L * 1024 * 1024

    /** Читает MTL для OBJ из той же папки по пути URI, либо null. */
    fun findMtl(context: Context, uri: Uri, objName: String, objBytes: ByteArray): ByteArray? {
        if (!hasStorageAccess(context)) return null
        val dir = folderOf(uri) ?: return null
        val files = dir.listFiles()?.filter { it.isFile } ?: return null
        val names = files.map { it.name }
        // The choice uses the listed names, the OBJ name and the mtllib name read from the OBJ
        // bytes. A null choice means no MTL.
        val mtlName = MtlParser.pickMtl(names, objName, MtlParser.mtllibName(objBytes))
            ?: return null
        val file = File(dir, mtlName)
        // Files larger than MAX_MTL_BYTES (64 MiB) are refused before anything is read into
        // memory.
        if (!file.isFile || file.length() > MAX_MTL_BYTES) return null
        // Any read failure gives null instead of throwing.
        return try { file.readBytes() } catch (_: Exception) { null }
    }

    /** Декодирует PNG/TGA-файл с диска в A8R8G8B8; null — нечитаемый/большой. */
    private fun decode(file: File, name: String): TxdTexture? {
        // Files over 64 MiB are rejected before being read. The choice of decoder depends only on
        // the file extension.
        if (!file.isFile || file.length() > Limits.MAX_FILE_BYTES) return null
        return if (file.extension.equals("tga", ignoreCase = true)) {
            decodeTga(file, name)
        } else {
            decodeRaster(file, name)
        }
    }

    private fun decodeTga(file: File, name: String): TxdTexture? {
        val img = TgaDecoder.decode(file.readBytes()) ?: return null
        return TxdTexture(
            name,
            "",
            img.width,
            img.height,
            1,
            TxdFormat.A8R8G8B8,
            img.bgra,
        )
    }

    /**
     * Декодирует PNG/TGA из памяти (без диска) в A8R8G8B8.
     * null — нечитаемый/большой/неподдерживаемый.
     */
    fun decodeBytes(name: String, ext: String, bytes: ByteArray): TxdTexture? {
        if (ext.equals("tga", ignoreCase = true)) {
            val img = TgaDecoder.decode(bytes) ?: return null
            return TxdTexture(
                name,
                "",
                img.width,
                img.height,
                1,
                TxdFormat.A8R8G8B8,
                img.bgra,
            )
        }
        // The extension is lowercased before the check, so "PNG" and "png" are treated the same.
        if (ext.lowercase() !in PngNames.IMAGE_EXTENSIONS) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode reads just the header and allocates no pixels. On failure, outWidth
        // and outHeight stay at -1 and are rejected below.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val w = bounds.outWidth
        val h = bounds.outHeight
        // The 4096 cap limits memory use: 4096×4096 is 16,777,216 pixels, so the IntArray and the
        // output array take 64 MiB each.
        if (w <= 0 || h <= 0 || w > Limits.MAX_TEXTURE_DIM || h > Limits.MAX_TEXTURE_DIM) return null
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        return try {
            toA8R8G8B8(bmp, name)
        } finally {
            // recycle runs in finally, so the bitmap's pixel memory is freed even if the
            // conversion throws.
            bmp.recycle()
        }
    }

    /**
     * Works the same way as the raster branch of decodeBytes, but decodes from the file path.
     */
    private fun decodeRaster(file: File, name: String): TxdTexture? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val w = bounds.outWidth
        val h = bounds.outHeight
        if (w <= 0 || h <= 0 || w > Limits.MAX_TEXTURE_DIM || h > Limits.MAX_TEXTURE_DIM) return null

        val bmp = BitmapFactory.decodeFile(file.path) ?: return null
        return try {
            toA8R8G8B8(bmp, name)
        } finally {
            bmp.recycle()
        }
    }

    /** Bitmap → A8R8G8B8 (ARGB → BGRA). */
    private fun toA8R8G8B8(bmp: Bitmap, name: String): TxdTexture {
        val w = bmp.width
        val h = bmp.height
        val ints = IntArray(w * h)
        // getPixels gives non-premultiplied ARGB ints, one per pixel, row by row.
        bmp.getPixels(ints, 0, w, 0, 0, w, h)
        val out = ByteArray(ints.size * 4)
        for (i in ints.indices) {
            val c = ints[i] // ARGB
            val o = i * 4
            // toByte keeps the low 8 bits. For example, 0x80FF4020 becomes B 0x20, G 0x40, R 0xFF,
            // A 0x80.
            out[o] = c.toByte() // B
            out[o + 1] = (c shr 8).toByte() // G
            out[o + 2] = (c shr 16).toByte() // R
            out[o + 3] = (c ushr 24).toByte() // A
        }
        return TxdTexture(
            name,
            "",
            w,
            h,
            1,
            TxdFormat.A8R8G8B8,
            out,
        )
    }
}
