/*
 * Reads a SAF document fully into a byte array without going over maxBytes. It stops early when
 * the declared size or the running total is too large. IO, security and out-of-memory errors
 * become Failure, and a null stream gives Failure(null).
 */
package zen.gtasaskinstudio.app.saf

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException

/** Читает бинарный контент из SAF-URI во внутренней буфер-памяти. */
fun readSafBytes(context: Context, uri: Uri, knownSize: Long?, maxBytes: Int): SafBytesResult {
    // A declared size over the limit is rejected without opening the stream.
    if (knownSize != null && knownSize > maxBytes) return SafBytesResult.TooLarge
    return try {
        // The buffer starts at knownSize when that size is valid, otherwise at 64 KiB.
        context.contentResolver.openInputStream(uri)?.use { stream ->
            val buf = ByteArrayOutputStream(
                if (knownSize != null && knownSize > 0 && knownSize <= maxBytes) knownSize.toInt() else 64 * 1024,
            )
            val chunk = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                val n = stream.read(chunk)
                if (n < 0) break
                total += n
                // The check runs before the write, so the buffer never holds more than maxBytes.
                // This return leaves readSafBytes, and use closes the stream.
                if (total > maxBytes) return SafBytesResult.TooLarge
                buf.write(chunk, 0, n)
            }
            SafBytesResult.Success(buf.toByteArray())
        } ?: SafBytesResult.Failure(null)
    } catch (e: IOException) {
        SafBytesResult.Failure(e)
    } catch (e: SecurityException) {
        SafBytesResult.Failure(e)
    } catch (e: OutOfMemoryError) {
        SafBytesResult.Failure(e)
    }
}
