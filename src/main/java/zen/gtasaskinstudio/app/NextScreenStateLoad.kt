package zen.gtasaskinstudio.app

import android.content.Context

import zen.gtasaskinstudio.app.saf.SafFileInfo

/** Загрузка DFF или OBJ/FBX — на Dispatchers.Default. */
internal suspend fun nextScreenStateLoad(
    isDff: Boolean,
    context: Context,
    info: SafFileInfo,
    isFbx: Boolean,
): ScreenState =
    if (isDff) loadFile(context, info) else loadObjFile(context, info, isFbx)
