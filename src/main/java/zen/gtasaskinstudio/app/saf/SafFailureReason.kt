/*
 * Gives the reason a SAF read failed: could not open, could not read, or unknown.
 */
package zen.gtasaskinstudio.app.saf

/** Причина, по которой не удалось прочитать SAF-файл. */
enum class SafFailureReason {
    /** Файл не удалось открыть. */
    CANNOT_OPEN,
    /** Файл открывается, но прочитать его не удалось. */
    CANNOT_READ,
    UNKNOWN,
}
