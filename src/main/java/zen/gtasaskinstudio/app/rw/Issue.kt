package zen.gtasaskinstudio.app.rw

/** Замечание лимита/целостности. */
data class Issue(val severity: Severity, val code: IssueCode, val offset: Int = -1, val detail: String = "")
