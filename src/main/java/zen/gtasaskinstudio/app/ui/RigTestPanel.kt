/*
 * Lets the user load an IFP animation file, pick and play one of its animations on the given rig,
 * and reports each resulting pose upward through onPose. A file picked through SAF is read and
 * parsed off the main thread by loadIfp, then a coverage summary is stored in panel state. When no
 * file is loaded, the stance animation stands in. The play loop advances time, the rounded time
 * picks a PosePlayer frame, and a second effect turns that frame into a PoseView. In follow mode,
 * vertex weights from computeWeights are built once per scene and rig, and each frame's vertices
 * are derived from them.
 */
package zen.gtasaskinstudio.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.sqrt
import zen.gtasaskinstudio.app.i18n.Lang
import zen.gtasaskinstudio.app.i18n.StrKey
import zen.gtasaskinstudio.app.i18n.fmt
import zen.gtasaskinstudio.app.i18n.str
import zen.gtasaskinstudio.app.ifp.IfpFile
import zen.gtasaskinstudio.app.ifp.IfpReader
import zen.gtasaskinstudio.app.ifp.IfpResult
import zen.gtasaskinstudio.app.rig.AutoRig
import zen.gtasaskinstudio.app.rig.AutoRigJoint
import zen.gtasaskinstudio.app.rig.AutoRigResult
import zen.gtasaskinstudio.app.rig.AutoWeightResult
import zen.gtasaskinstudio.app.rig.AutoWeights
import zen.gtasaskinstudio.app.rig.PoseFrame
import zen.gtasaskinstudio.app.rig.PosePlayer
import zen.gtasaskinstudio.app.rw.Limits
import zen.gtasaskinstudio.app.saf.SUPPORTED_MIME_TYPES
import zen.gtasaskinstudio.app.saf.SafBytesResult
import zen.gtasaskinstudio.app.saf.SafReadResult
import zen.gtasaskinstudio.app.saf.readSafBytes
import zen.gtasaskinstudio.app.saf.readSafFileInfo
import zen.gtasaskinstudio.app.scene.SceneBuffers

/**
 * Панель проверки рига: открывает `.ifp` через SAF, проигрывает выбранную анимацию через
 * `PosePlayer` и отдаёт собранную позу (`PoseView`) наверх через `onPose`.
 * В режиме «следовать за анимацией» веса считаются один раз на сцену и риг, а вершины
 * каждого кадра пересчитываются по ним.
 */
@Composable
fun RigTestPanel(
	lang: Lang,
	rig: AutoRigResult,
	scene: SceneBuffers,
	mirror: Boolean,
	onMirror: (Boolean) -> Unit,
	onPose: (PoseView?) -> Unit,
	onClose: () -> Unit,
) {
	val context = LocalContext.current
	val scope = rememberCoroutineScope()

	val ifp = remember { mutableStateOf<IfpFile?>(null) }
	val ifpName = remember { mutableStateOf("") }
	val message = remember { mutableStateOf<String?>(null) }
	val matched = remember { mutableIntStateOf(0) }
	val lacking = remember { mutableStateOf<List<String>>(emptyList()) }
	val animIndex = remember { mutableIntStateOf(-1) }
	val time = remember { mutableStateOf(0f) }
	val playing = remember { mutableStateOf(false) }
	val animPickerOpen = remember { mutableStateOf(false) }
	val follow = remember { mutableStateOf(true) }
	// Keyed on scene and rig, so changing either drops the cached weights back to null, which
	// makes the effect below compute them again.
	val weights = remember(scene, rig) { mutableStateOf<AutoWeightResult?>(null) }
	val weighting = remember { mutableStateOf(false) }

	LaunchedEffect(scene, rig, follow.value) {
		// Weights that already exist survive toggling follow off and on, so they are computed at
		// most once per scene and rig pair.
		if (!follow.value || weights.value != null) return@LaunchedEffect
		weighting.value = true
		weights.value = withContext(Dispatchers.Default) { computeWeights(scene, rig) }
		weighting.value = false
	}

	// A null uri means the user dismissed the picker, so nothing changes.
	val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
		if (uri == null) return@rememberLauncherForActivityResult
		scope.launch { pickRigTestIfp(lang, context, uri, ifp, ifpName, matched, lacking, animIndex, time, playing, message) }
	}

	val file = ifp.value
	val stance = remember { PosePlayer.stanceAnimation() }
	// animIndex starts at -1, so until a file is loaded the index is out of range and the stance
	// animation is used.
	val animation = if (file != null && animIndex.intValue in file.animations.indices) {
		file.animations[animIndex.intValue]
	} else stance

	val duration = remember(animation) { PosePlayer.duration(animation) }
	// Время округляется до сетки 1/30 с, чтобы поза не пересчитывалась на каждом мелком сдвиге.
	val t = Math.round(time.value * 30f) / 30f
	// Because t is on the 1/30 s grid, time values 0.07 and 0.06 both round to 2/30 and reuse the
	// same remembered frame. The fourth argument is the inverse of the follow flag.
	val frame = remember(rig, animation, t, follow.value) {
		PosePlayer.pose(rig, animation, t, !follow.value)
	}
	// A change of frame, weights or follow restarts this effect and cancels the previous run. An
	// older frame's vertices therefore cannot be published after a newer one.
	LaunchedEffect(frame, weights.value, follow.value) {
		if (frame == null) {
			onPose(null)
			return@LaunchedEffect
		}
		val w = weights.value
		// Vertices are null whenever follow is off or the weights are still being built, so the
		// PoseView then carries only joints and shift.
		val verts = if (follow.value && w != null) {
			withContext(Dispatchers.Default) { vertsFor(rig, frame, w, scene) }
		} else {
			null
		}
		// Only the joints are swapped for the frame's joints while the rig's up vector is kept.
		// The first three shift components are converted to Float.
		PoseView(
			AutoRig.geometry(AutoRigResult(up = rig.up, joints = frame.joints)),
			FloatArray(3) { frame.shift[it].toFloat() },
			verts,
		).let(onPose)
	}
	// `onPose(null)` на выходе: иначе закрытая панель оставила бы на экране последний кадр.
	DisposableEffect(Unit) {
		onDispose { onPose(null) }
	}

	// Each 70 ms tick adds 0.07 s, which roughly matches real time. With a duration of 1.0, the
	// 15th tick reaches 1.05 and wraps to 0. A zero duration never enters the loop.
	LaunchedEffect(playing.value, animation) {
		while (playing.value && duration > 0f) {
			delay(70L)
			time.value += 0.07f
			if (time.value > duration) time.value = 0f
		}
	}

	Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
		Text(
			text = when {
				// The latest load error replaces the file summary until a later load succeeds.
				message.value != null -> message.value.orEmpty()
				file == null -> str(lang, StrKey.RigTestStance)
				else -> fmt(lang, StrKey.RigTestIfp, ifpName.value, file.animations.size, matched.intValue)
			},
			style = MaterialTheme.typography.bodySmall,
		)
		if (file != null && lacking.value.isNotEmpty()) {
			Text(
				text = fmt(lang, StrKey.RigTestLacking, lacking.value.joinToString(", ")),
				style = MaterialTheme.typography.bodySmall,
			)
		}
		// A null frame means PosePlayer could not build a pose for this rig, and onPose(null) was
		// already sent by the effect above.
		if (frame == null) {
			Text(
				text = str(lang, StrKey.RigTestIncomplete),
				color = MaterialTheme.colorScheme.error,
				style = MaterialTheme.typography.bodySmall,
			)
		} else if (file != null) {
			// This shows the rounded t rather than the raw time, matching the frame actually
			// displayed.
			Text(
				text = fmt(lang, StrKey.RigTestAnim, animation.name, frame.animatedBones, t, duration),
				style = MaterialTheme.typography.bodySmall,
			)
			if (frame.missing.isNotEmpty()) {
				Text(
					text = fmt(lang, StrKey.RigTestMissing, frame.missing.joinToString(", ") { it.boneNameLabel() }),
					style = MaterialTheme.typography.bodySmall,
				)
			}
		}
		Text(
			text = when {
				// Пока веса не собрались, сообщаем об этом вместо обычной подсказки.
				follow.value && weighting.value -> str(lang, StrKey.RigTestWeighting)
				follow.value -> str(lang, StrKey.RigTestFollowNote)
				else -> str(lang, StrKey.RigTestNote)
			},
			style = MaterialTheme.typography.bodySmall,
		)

		if (file != null && duration > 0f) {
			// Dragging the slider pauses playback so the play loop does not overwrite the chosen
			// time.
			Slider(
				value = time.value.coerceIn(0f, duration),
				onValueChange = { time.value = it; playing.value = false },
				valueRange = 0f..duration,
				modifier = Modifier.fillMaxWidth(),
			)
		}

		// The whole row toggles follow. The checkbox has no handler of its own, so every click
		// goes through the row.
		Row(
			modifier = Modifier
				.fillMaxWidth()
				.clickable { follow.value = !follow.value },
			verticalAlignment = Alignment.CenterVertically,
		) {
			Checkbox(checked = follow.value, onCheckedChange = null)
			Text(
				text = str(lang, StrKey.RigTestFollow),
				modifier = Modifier.padding(end = 4.dp),
				maxLines = 1,
				overflow = TextOverflow.Ellipsis,
			)
		}
		// The mirror flag belongs to the caller, and this row only asks for the opposite value
		// through onMirror.
		Row(
			modifier = Modifier.fillMaxWidth().clickable { onMirror(!mirror) },
			verticalAlignment = Alignment.CenterVertically,
		) {
			Checkbox(checked = mirror, onCheckedChange = null)
			Text(
				text = str(lang, StrKey.RigTestMirror),
				modifier = Modifier.padding(end = 4.dp),
				maxLines = 1,
				overflow = TextOverflow.Ellipsis,
			)
		}

		Row(
			modifier = Modifier.fillMaxWidth(),
			horizontalArrangement = Arrangement.spacedBy(8.dp),
		) {
			OutlinedButton(
				onClick = { picker.launch(SUPPORTED_MIME_TYPES) },
				modifier = Modifier.weight(1f),
			) {
				Text(
					text = str(lang, StrKey.RigTestOpenIfp),
					maxLines = 1,
					overflow = TextOverflow.Ellipsis,
				)
			}
			OutlinedButton(
				onClick = { animPickerOpen.value = true },
				modifier = Modifier.weight(1f),
				enabled = file != null,
			) {
				Text(
					text = str(lang, StrKey.RigTestPick),
					maxLines = 1,
					overflow = TextOverflow.Ellipsis,
				)
			}
		}

		Row(
			modifier = Modifier.fillMaxWidth(),
			horizontalArrangement = Arrangement.spacedBy(8.dp),
		) {
			OutlinedButton(
				onClick = { playing.value = !playing.value },
				modifier = Modifier.weight(1f),
				enabled = file != null && duration > 0f,
			) {
				Text(
					text = str(
						lang,
						if (playing.value) StrKey.RigTestPause else StrKey.RigTestPlay,
					),
					maxLines = 1,
				)
			}
			OutlinedButton(
				onClick = onClose,
				modifier = Modifier.weight(1f),
			) {
				Text(
					text = str(lang, StrKey.RigTestClose),
					maxLines = 1,
					overflow = TextOverflow.Ellipsis,
				)
			}
		}
	}

	if (animPickerOpen.value && file != null) {
		// The query lives inside this conditional, so it leaves composition when the dialog closes
		// and starts empty on the next open.
		val query = remember { mutableStateOf("") }
		val indices = remember(file, query.value) {
			// The filter keeps original positions into file.animations, so a click can store the
			// index directly. A blank query lists every animation, and otherwise the trimmed query
			// is matched as a case-insensitive substring, so " run " matches "RUN_player".
			file.animations.indices.filter { i ->
				query.value.isBlank() || file.animations[i].name.contains(query.value.trim(), ignoreCase = true)
			}
		}
		AlertDialog(
			onDismissRequest = { animPickerOpen.value = false },
			confirmButton = {
				TextButton(onClick = { animPickerOpen.value = false }) { Text(str(lang, StrKey.RigTestPick)) }
			},
			title = { Text(str(lang, StrKey.RigTestPick)) },
			text = {
				Column {
					OutlinedTextField(
						value = query.value,
						onValueChange = { query.value = it },
						modifier = Modifier.fillMaxWidth(),
						label = { Text(str(lang, StrKey.RigTestPick)) },
						singleLine = true,
					)
					LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
						items(indices) { i ->
							Text(
								text = file.animations[i].name,
								modifier = Modifier
									.fillMaxWidth()
									.clickable {
										// Choosing an animation restarts it from zero and starts
										// playback at once.
										animIndex.intValue = i
										time.value = 0f
										playing.value = true
										animPickerOpen.value = false
									}
									.padding(8.dp),
							)
						}
					}
				}
			},
		)
	}
}

/** Прочитать выбранный через SAF файл и разобрать его как IFP. */
internal fun loadIfp(context: Context, uri: Uri): IfpLoad {
	// Any SAF failure, or a success without file info, is reported the same way as Unreadable.
	val info = when (val read = readSafFileInfo(context, uri)) {
		is SafReadResult.Success -> read.info ?: return IfpLoad.Unreadable
		else -> return IfpLoad.Unreadable
	}
	// The read is capped at 64 * 1024 * 1024 = 67,108,864 bytes, and any non-success result
	// becomes Unreadable.
	val bytes = when (val read = readSafBytes(context, info.uri, info.sizeBytes, Limits.MAX_FILE_BYTES)) {
		is SafBytesResult.Success -> read.bytes ?: return IfpLoad.Unreadable
		else -> return IfpLoad.Unreadable
	}
	// When the provider supplies no display name, "ped.ifp" is shown instead.
	return when (val parsed = IfpReader.parse(bytes, true)) {
		is IfpResult.Success -> IfpLoad.Ok(info.displayName ?: "ped.ifp", parsed.file)
		is IfpResult.Failure -> IfpLoad.BadFormat(parsed.reason)
	}
}

/** Веса вершин сцены по ригу: позиции берутся из чередующегося буфера (6 float на вершину). */
private fun computeWeights(scene: SceneBuffers, rig: AutoRigResult): AutoWeightResult? {
	val n = scene.vertexCount
	// Entry it of the packed array reads vertex it / 3, component it % 3, at a stride of 6. For
	// example, it = 4 reads vertices[7], which is the y component of vertex 1.
	val pos = FloatArray(n * 3) { scene.vertices[(it / 3) * 6 + (it % 3)] }
	// Each index is read as an unsigned 16-bit value, so a stored -1 becomes 65535 rather than a
	// negative vertex index.
	val edges = IntArray(scene.wireIndices.size) { scene.wireIndices[it].toInt() and 0xFFFF }
	return AutoWeights.compute(pos, edges, rig)
}

/** A rig bone's name as shown to the user: the standard names carry leading spaces. */
internal fun String.boneNameLabel(): String = trim()

/**
 * The scene's mesh posed by [frame] with the auto [weights] (linear blend). Each skin bone moves
 * its rest segment onto its posed one: the swing between the two directions about the rest head,
 * then the head's move. Every vertex blends its bones' transforms by weight, and normals turn with
 * the blended rotation. Same 6-float layout as scene.vertices; null when the weights were made for
 * another vertex count or a rig lacks a segment joint.
 */
fun vertsFor(rig: AutoRigResult, frame: PoseFrame, weights: AutoWeightResult, scene: SceneBuffers): FloatArray? {
	val n = scene.vertexCount
	if (weights.vertexCount != n || scene.vertices.size < n * 6) return null
	fun byName(j: List<AutoRigJoint>) = j.associate { it.boneName to doubleArrayOf(it.x, it.y, it.z) }
	val rest = AutoWeights.segments(byName(rig.joints), weights.height) ?: return null
	val posed = AutoWeights.segments(byName(frame.joints), weights.height) ?: return null
	// Per bone 12 values: a row-major rotation, then the translation, so that p' = R p + t.
	val xf = HashMap<Int, DoubleArray>()
	for ((b, r) in rest) {
		val p = posed[b] ?: continue
		val m = PosePlayer.matrix(PosePlayer.arc(DoubleArray(3) { r.b[it] - r.a[it] }, DoubleArray(3) { p.b[it] - p.a[it] }))
		xf[b] = m + DoubleArray(3) { i -> p.a[i] - (m[i * 3] * r.a[0] + m[i * 3 + 1] * r.a[1] + m[i * 3 + 2] * r.a[2]) }
	}
	val src = scene.vertices
	val out = src.copyOf()
	val m = DoubleArray(12)
	for (v in 0 until n) {
		m.fill(0.0)
		var total = 0.0
		for (s in 0 until 4) {
			val w = weights.weights[v * 4 + s].toDouble()
			val t = xf[weights.bones[v * 4 + s]] ?: continue
			if (w <= 0.0) continue
			for (c in 0 until 12) m[c] += w * t[c]
			total += w
		}
		// A vertex without a weighted bone keeps its rest position and normal.
		if (total <= 0.0) continue
		val o = v * 6
		var len = 0.0
		for (i in 0..2) {
			val row = i * 3
			out[o + i] = ((m[row] * src[o] + m[row + 1] * src[o + 1] + m[row + 2] * src[o + 2] + m[9 + i]) / total).toFloat()
			out[o + 3 + i] = (m[row] * src[o + 3] + m[row + 1] * src[o + 4] + m[row + 2] * src[o + 5]).toFloat()
			len += out[o + 3 + i] * out[o + 3 + i]
		}
		if (len > 1e-12) for (i in 3..5) out[o + i] = (out[o + i] / sqrt(len)).toFloat()
	}
	return out
}
