package zen.gtasaskinstudio.app.i18n

/** Bahasa UI. Indonesia sebagai default; English sebagai alternatif. */
enum class Lang { ID, EN }
