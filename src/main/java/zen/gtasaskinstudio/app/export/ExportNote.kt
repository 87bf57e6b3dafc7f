/*
 * Two-language message; SceneExport passes Indonesian text as id and English as en.
 */
package zen.gtasaskinstudio.app.export

class ExportNote(val id: String, val en: String)
