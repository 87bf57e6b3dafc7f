package zen.gtasaskinstudio.app.rw

/**
 * RU: Ошибка сборки DFF на этапе write.
 *
 * EN: Raised when DFF assembly fails at write stage.
 *
 * @property idMessage RU: Локализованное сообщение ошибки. / EN: Localized error message.
 * @property enMessage RU: Английское сообщение ошибки. / EN: English error message.
 */
class DffWriteException(
    val idMessage: String,
    val enMessage: String,
) : RuntimeException("$enMessage / $idMessage")
