package zen.gtasaskinstudio.app.rw

/** Фатальный отказ парсинга. */
class ParseFailure(val issue: Issue) : Exception("${issue.code} @${issue.offset} ${issue.detail}")
