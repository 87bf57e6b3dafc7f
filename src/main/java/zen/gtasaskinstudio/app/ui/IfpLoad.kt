/*
 * Lists the three outcomes of loading an IFP, so callers can branch on them exhaustively with
 * when.
 */
package zen.gtasaskinstudio.app.ui

import zen.gtasaskinstudio.app.ifp.IfpFile

/** Outcome of reading and parsing an IFP. */
sealed class IfpLoad {
    /**
     * This is the success case, carrying a name and the parsed file.
     */
    class Ok(val name: String, val file: IfpFile) : IfpLoad()
    /** The file could not be read. */
    data object Unreadable : IfpLoad()

    /** The bytes were read but could not be parsed; [reason] says why. */
    class BadFormat(val reason: String) : IfpLoad()
}
