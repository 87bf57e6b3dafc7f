/*
 * Outcomes of readSafBytes: the bytes read, a size over the limit, or a failure with its cause.
 */
package zen.gtasaskinstudio.app.saf

/** Результат чтения SAF-файла в память. */
sealed class SafBytesResult {
    class Success(val bytes: ByteArray) : SafBytesResult()
    /**
     * Размер (заявленный или прочитанный) больше лимита ([maxBytes]
     * из [readSafBytes]).
     */
    data object TooLarge : SafBytesResult()
    /** Сбой ввода-вывода/безопасности/памяти; причина в [cause] (null — поток не открылся). */
    class Failure(val cause: Throwable?) : SafBytesResult()
}
