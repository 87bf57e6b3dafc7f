package zen.gtasaskinstudio.app

import zen.gtasaskinstudio.app.obj.ObjLoadOutcome
import zen.gtasaskinstudio.app.obj.ObjLoader

/** Парсинг OBJ с применением MTL — на Dispatchers.Default. */
internal suspend fun objLoadBlock(
    current: ScreenState.ObjLoaded,
    mtl: Pair<String, ByteArray>,
): ObjLoadOutcome = ObjLoader.load(current.value.displayName, current.value.sizeBytes, current.objBytes, mtl.second)
