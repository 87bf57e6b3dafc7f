package zen.gtasaskinstudio.app.rw

/** Уровень замечания. */
enum class Severity { ERROR, WARNING, INFO }
