/*
 * Builds the Compose screens for the app's start flow: the home page, a language and theme control
 * row, a beta notice dialog, an image header and a loading view. Every piece takes the current
 * Lang and looks up its text through str or fmt, so changing the language only requires
 * recomposing with a new value. Choosing a file, switching language and switching theme are
 * callbacks handed back to the caller. The only action handled here is opening the credit links,
 * through the platform URI handler.
 */
package zen.gtasaskinstudio.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import zen.gtasaskinstudio.app.R
import zen.gtasaskinstudio.app.i18n.Lang
import zen.gtasaskinstudio.app.i18n.StrKey
import zen.gtasaskinstudio.app.i18n.fmt
import zen.gtasaskinstudio.app.i18n.str

/** Tombol ganti bahasa dan tema di pojok atas. */
@Composable
fun TopControls(lang: Lang, dark: Boolean, onLang: () -> Unit, onTheme: () -> Unit) {
    // The theme button names the theme that a tap switches to, so dark set to true shows the
    // ThemeLight label.
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onLang) { Text(str(lang, StrKey.LangToggle)) }
        TextButton(onClick = onTheme) {
            Text(str(lang, if (dark) StrKey.ThemeLight else StrKey.ThemeDark))
        }
    }
}

/** Dialog info beta; [onOk] menerima status centang "jangan tampilkan lagi". */
@Composable
fun BetaDialog(lang: Lang, onOk: (Boolean) -> Unit) {
    // The checkbox state lives only while the dialog is in composition and starts unchecked each
    // time the dialog is shown again. It reaches the caller only through onOk.
    var dontShow by remember { mutableStateOf(false) }
    // Dismissing the dialog from outside and pressing the button both report the same flag. A
    // ticked box is therefore passed on however the dialog is closed.
    AlertDialog(
        onDismissRequest = { onOk(dontShow) },
        confirmButton = {
            TextButton(onClick = { onOk(dontShow) }) {
                // This label skips the str lookup: only Lang.EN gets the English text, and every
                // other language gets the Indonesian one.
                Text(if (lang == Lang.EN) "Understood" else "Oke, Paham")
            }
        },
        title = { Text(str(lang, StrKey.BetaTitle)) },
        text = {
            Column {
                Text(str(lang, StrKey.BetaBody))
                Row(
                    Modifier.fillMaxWidth().padding(top = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = dontShow,
                        onCheckedChange = { dontShow = it },
                    )
                    // This row of text and the Checkbox beside it toggle nothing together; only
                    // the Checkbox itself changes dontShow.
                    Text(str(lang, StrKey.BetaDontShow), style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
    )
}

/** Gambar sedih sebagai header. */
@Composable
fun SadHeader(modifier: Modifier = Modifier) {
    // The caller's modifier comes first and the fixed full width and 160 dp height follow it.
    // ContentScale.Fit then scales the picture to fit that box without cropping it.
    Image(
        painter = painterResource(R.drawable.zen_sad),
        contentDescription = null,
        modifier = modifier.fillMaxWidth().height(160.dp),
        contentScale = ContentScale.Fit,
    )
}

/** Layar pemuatan dengan animasi sprite dan nama file opsional. */
@Composable
fun LoadingScreen(lang: Lang, fileName: String? = null, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The sheet resource, frame count and column count are passed as they stand, so they must
        // match the drawable.
        SpriteAnim(
            res = R.drawable.zen_loading,
            frames = 10, cols = 6, height = 170.dp,
        )
        Spacer(Modifier.height(12.dp))
        Text(str(lang, StrKey.LoadingSabar), style = MaterialTheme.typography.titleLarge)
        // The name line and its spacer appear only for a non-null name. An empty string still adds
        // both, and maxLines limits a long name to one line.
        if (fileName != null) {
            Spacer(Modifier.height(4.dp))
            Text(
                fileName,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
    }
}

/**
 * Halaman awal — gambar sambutan, tombol buka file, dan tautan kredit.
 */
@Composable
fun HomeScreen(
    lang: Lang,
    dark: Boolean,
    versionName: String,
    onPick: () -> Unit,
    onLang: () -> Unit,
    onTheme: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val uriHandler = LocalUriHandler.current
    // Any exception from openUri, such as no app able to handle the link, is swallowed, so a tap
    // on a link does nothing instead of crashing.
    fun open(url: String) {
        try { uriHandler.openUri(url) } catch (_: Exception) { /* tidak ada browser/handler */ }
    }
    // The outer column scrolls, so the fixed 280 dp image plus the text and buttons can run taller
    // than the screen.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        // Arrangement.End pushes the language and theme buttons to the right edge, outside the
        // padded column below.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            TopControls(lang, dark, onLang, onTheme)
        }
        // This inner column adds 24 dp of side padding and centers the welcome content; its
        // children are indented one level less than its braces.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
        Spacer(Modifier.height(24.dp))

        Image(
            painter = painterResource(R.drawable.zen_welcome),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(280.dp),
            contentScale = ContentScale.Fit,
        )

        Spacer(Modifier.height(16.dp))
        Text(
            str(lang, StrKey.HomeTagline),
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            str(lang, StrKey.AppTitle),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Spacer(Modifier.height(28.dp))
        // The button only calls onPick. Picking and loading the file are left entirely to the
        // caller.
        Button(onClick = onPick, modifier = Modifier.fillMaxWidth()) {
            Text(str(lang, StrKey.OpenFile))
        }
        Spacer(Modifier.height(8.dp))
        Text(
            str(lang, StrKey.OpenFileHint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(36.dp))
        Text(str(lang, StrKey.CreditAuthor), style = MaterialTheme.typography.titleSmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The colon is added after the translated label, so the translations themselves leave
            // it out.
            Text("${str(lang, StrKey.CreditSupport)}:", style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { open(URL_YOUTUBE) }) { Text(str(lang, StrKey.CreditYoutube)) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${str(lang, StrKey.CreditContact)}:", style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { open(URL_FACEBOOK) }) { Text(str(lang, StrKey.CreditFacebook)) }
            TextButton(onClick = { open(URL_DISCORD) }) { Text(str(lang, StrKey.CreditDiscord)) }
        }
        Spacer(Modifier.height(8.dp))
        // fmt puts versionName into the VersionLabel template for the current language.
        Text(
            fmt(lang, StrKey.VersionLabel, versionName),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * The credit buttons pass these top-level constants to open.
 */
const val URL_YOUTUBE = "https://video.example/@channel"
const val URL_FACEBOOK = "https://social.example/profile"
const val URL_DISCORD = "https://chat.example/invite"
