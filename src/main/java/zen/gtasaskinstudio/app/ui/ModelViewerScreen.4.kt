/*
 * Renders a scrollable, localized label/value list that describes a loaded model and one chosen
 * geometry. InfoTab reads the model, picks the geometry at geometryIndex and resolves each label
 * through str for the given language. It then emits one InfoRow per fact. No state is kept, so
 * every value is recomputed from LoadedModel on each recomposition.
 */
package zen.gtasaskinstudio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zen.gtasaskinstudio.app.i18n.Lang
import zen.gtasaskinstudio.app.i18n.StrKey
import zen.gtasaskinstudio.app.i18n.str
import zen.gtasaskinstudio.app.scene.LoadedModel

// Info tab: file, model and geometry details of the loaded model, plus its distinct texture names.
@Composable
private fun InfoTab(lang: Lang, loaded: LoadedModel) {
    val m = loaded.model
    // geometryIndex must be a valid index into geometries; otherwise this list access throws.
    val g = m.geometries[loaded.geometryIndex]
    // Null and empty names are dropped and duplicates collapse in first-seen order, e.g. [body,
    // null, "", body, head] becomes [body, head].
    val textures = g.materials.mapNotNull { it.textureName }.filter { it.isNotEmpty() }.distinct()
    // These words are resolved once and reused by the boolean rows and as the fallback for a
    // missing DFF size.
    val yes = str(lang, StrKey.InfoYes)
    val no = str(lang, StrKey.InfoNo)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        item { InfoRow(str(lang, StrKey.InfoFile), loaded.filePath) }
        item { InfoRow(str(lang, StrKey.InfoType), loaded.model.typeLabel) }
        item { InfoRow(str(lang, StrKey.InfoLibraryVersion), libraryVersionHex(m.version)) }
        // This count covers the whole model, while the rows below describe only the selected
        // geometry.
        item { InfoRow(str(lang, StrKey.InfoGeometries), "${m.geometries.size}") }
        item { InfoRow(str(lang, StrKey.InfoVerticesPolygons), "${g.vertexCount} / ${g.polygonCount}") }
        item { InfoRow(str(lang, StrKey.InfoUvLayers), "${g.uvLayers}") }
        item { InfoRow(str(lang, StrKey.InfoMaterialCount), "${g.materials.size}") }
        item { InfoRow(str(lang, StrKey.InfoBoundsRadius), "${g.boundsRadius}") }
        item { InfoRow(str(lang, StrKey.InfoNative), if (g.nativeFormat) yes else no) }
        item { InfoRow(str(lang, StrKey.InfoNormals), if (g.hasNormals) yes else no) }
        item { InfoRow(str(lang, StrKey.InfoAtomics), "${m.atomics.size}") }
        // A null size is shown as the localized "no" text.
        item { InfoRow(str(lang, StrKey.InfoDffSize), g.dffSize?.toString() ?: no) }
        // An empty texture list joins to an empty string, so a dash is shown instead.
        item { InfoRow(str(lang, StrKey.InfoTextureNames), textures.joinToString(", ").ifEmpty { "-" }) }
    }
}

@Composable
internal fun InfoRow(label: String, value: String) {
    // The small label sits directly above its larger value.
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium)
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}
