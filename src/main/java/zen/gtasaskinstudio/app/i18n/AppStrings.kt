/*
 * Holds every user-facing text of the app in two languages and returns the variant that matches a
 * Lang value. Each StrKey maps to a pair: the first element is the Indonesian text and the second
 * is the English text. str picks one side of that pair, and fmt takes that result and fills in its
 * placeholders with String.format. The table is private, so every lookup goes through str. Adding
 * a text needs both a StrKey constant and an entry here; without the entry, str falls back to the
 * key's name.
 */
package zen.gtasaskinstudio.app.i18n

import java.util.Locale

/**
 * str reads the pairs purely by position, so a pair written in the wrong order shows the other
 * language without any error. If a key appears twice, mapOf keeps the later value. Placeholders
 * use the positional form %1$s; the backslash before the dollar sign stops Kotlin from treating $s
 * as a string template. fmt hands one argument list to whichever side is chosen, so both sides of
 * a key need the same argument index for the same type. LangToggle stores the code of the other
 * language: under Lang.ID it reads EN, and under any other Lang it reads ID.
 */
private val table: Map<StrKey, Pair<String, String>> = mapOf(
    StrKey.Export to ("Ekspor DFF" to "Export DFF"),
    StrKey.ExportNoSwing to ("Tanpa swing (cadangan)" to "No swing (fallback)"),
    StrKey.ExportWorking to ("Mengekspor… (bobot dihitung dulu)" to "Exporting… (weights are computed first)"),
    StrKey.ExportDoneTitle to ("Ekspor selesai" to "Export finished"),
    StrKey.ExportDone to (
        "Tersimpan: %1\$s (%2\$s). Skala model dibagi %3\$.3f. Swing terbesar %4\$.0f° (%5\$s)."
            to
        "Saved: %1\$s (%2\$s). Model scale divided by %3\$.3f. Largest swing %4\$.0f° (%5\$s)."
        ),
    StrKey.ExportNeedRig to (
        "Jalankan Auto-rig dulu; ekspor memakai rig dan bobot otomatis."
            to
        "Run Auto-rig first; the export uses the auto rig and weights."
        ),
    StrKey.ExportBlockedTitle to ("Ekspor diblokir" to "Export blocked"),
    StrKey.ExportWriteFail to ("Gagal menulis file." to "Could not write the file."),
    StrKey.ExportUntested to (
        "Belum teruji di game. Bila hasilnya terpuntir di game, ekspor ulang dengan \"Tanpa swing\"."
            to
        "Not yet tested in game. If the result looks twisted in game, export again with \"No swing\"."
        ),
    StrKey.BetaTitle to ("THIS APP BETA VERSION" to "THIS APP BETA VERSION"),
    StrKey.BetaBody to (
        "Aplikasi ini masih tahap beta, jadi hasilnya bisa belum sempurna atau keliru. " +
            "Cadangkan model aslimu sebelum diekspor, dan uji hasilnya di game dengan hati-hati."
            to
            "This app is still in beta, so results may be imperfect or wrong. " +
            "Back up your original model before exporting, and test the result in the game carefully."
        ),
    StrKey.BetaDontShow to ("Jangan tampilkan lagi" to "Don't show this again"),
    StrKey.OptShowWarnings to (
        "Tampilkan peringatan dan detail teknis" to
            "Show warnings and technical details"
        ),
    StrKey.BetaOk to ("Mengerti" to "Got it"),
    StrKey.HomeTagline to ("Buat skin GTA-mu sekarang" to "Make your GTA skin now"),
    StrKey.LoadingSabar to ("Sabar sir…" to "Hold on, sir…"),
    StrKey.ThemeDark to ("Gelap" to "Dark"),
    StrKey.ThemeLight to ("Terang" to "Light"),
    StrKey.MenuOptions to ("Opsi" to "Options"),
    StrKey.OptionsTitle to ("Opsi tampilan" to "View options"),
    StrKey.MenuInfo to ("Info" to "Info"),
    StrKey.InfoTitle to ("Info model" to "Model info"),
    StrKey.CreditAuthor to ("Author: Nova" to "Author: Nova"),
    StrKey.CreditSupport to ("Support Dev" to "Support Dev"),
    StrKey.CreditContact to ("Contact Dev" to "Contact Dev"),
    StrKey.CreditYoutube to ("YouTube" to "YouTube"),
    StrKey.CreditFacebook to ("Facebook" to "Facebook"),
    StrKey.CreditDiscord to ("Discord" to "Discord"),
    StrKey.ExportSavedPath to ("Disimpan di: %1\$s" to "Saved to: %1\$s"),
    StrKey.ExportPermission to (
        "Izin penyimpanan dibutuhkan untuk menyimpan ke folder ZenTools. Berikan izin lalu ekspor lagi."
            to
            "Storage permission is needed to save into the ZenTools folder. Grant it, then export again."
        ),
    StrKey.ExportPickManually to ("Pilih lokasi sendiri" to "Choose location"),
    StrKey.VersionLabel to ("Versi %1\$s (beta)" to "Version %1\$s (beta)"),
    StrKey.ViewerOpen to ("Buka" to "Open"),
    StrKey.ExportClose to ("Tutup" to "Close"),
    StrKey.AppTitle to ("GTA SA Skin Studio" to "GTA SA Skin Studio"),
    StrKey.OpenFile to ("Buka Berkas" to "Open File"),
    StrKey.OpenFileHint to ("Pilih model .dff, .obj, atau .fbx." to "Pick a .dff, .obj or .fbx model."),
    StrKey.NoFileSelected to ("Belum ada berkas dipilih." to "No file selected yet."),
    StrKey.FileSelected to ("Berkas terpilih" to "Selected file"),
    StrKey.FileName to ("Nama" to "Name"),
    StrKey.FileSize to ("Ukuran" to "Size"),
    StrKey.FileUri to ("URI" to "URI"),
    StrKey.ErrorTitle to ("Terjadi Kesalahan" to "Something Went Wrong"),
    StrKey.ErrorCannotOpen to (
        "Tidak bisa membuka berkas ini. Pastikan berkas masih ada dan bisa diakses."
            to
            "Could not open this file. Make sure it still exists and is accessible."
        ),
    StrKey.ErrorCannotRead to (
        "Tidak bisa membaca berkas ini. Berkas mungkin rusak atau bukan jenis yang didukung."
            to
            "Could not read this file. It may be corrupted or an unsupported type."
        ),
    StrKey.ErrorUnknown to ("Terjadi kesalahan tak terduga." to "An unexpected error occurred."),
    StrKey.ErrorRetry to ("Coba Lagi" to "Try Again"),
    StrKey.PhaseNotice to (
        "Phase 3-7: membaca .dff dan .txd, menampilkan model 3D dengan tekstur (uji), " +
            "memeriksa skeleton dan skin. Ekspor belum tersedia."
            to
            "Phases 3-7: reads .dff and .txd, shows the 3D model with textures (under test), " +
            "inspects skeleton and skin. Export is not available yet."
        ),
    StrKey.LangToggle to ("EN" to "ID"),
    StrKey.Parsing to ("Membaca dan memeriksa berkas…" to "Reading and validating the file…"),
    StrKey.FileTooLarge to (
        "Berkas terlalu besar (maksimal %d MB)."
            to
            "File is too large (maximum %d MB)."
        ),
    StrKey.IssueFbxPartial to ("Belum diterapkan pada FBX ini; mesh diimpor apa adanya." to
        "Not applied to this FBX yet; the mesh is imported as-is."),
    StrKey.OpenMtl to ("Buka MTL" to "Open MTL"),
    StrKey.MtlNone to (
        "Belum ada MTL: tekstur memakai nama material." to
            "No MTL yet: textures use the material names."
        ),
    StrKey.MtlLoaded to ("MTL dimuat:" to "MTL loaded:"),
    StrKey.ObjSummary to (
        "%d vertex · %d segitiga" to "%d vertices · %d triangles"
        ),
    StrKey.OnlyDffNow to (
        "Format yang dibaca saat ini: .dff, .obj, dan .fbx. TXD dibuka dari viewer."
            to
            "Currently supported: .dff, .obj and .fbx. Open TXD from the viewer."
        ),

    StrKey.TabModel to ("Model" to "Model"),
    StrKey.TabInfo to ("Info" to "Info"),
    StrKey.TabSkeleton to ("Skeleton" to "Skeleton"),
    StrKey.TabIssues to ("Catatan" to "Issues"),
    StrKey.Wireframe to ("Mode wireframe" to "Wireframe mode"),
    StrKey.MaterialColors to ("Warna per material" to "Color per material"),
    StrKey.ShowSkeleton to ("Tampilkan skeleton" to "Show skeleton"),
    StrKey.ResetCamera to ("Reset kamera" to "Reset camera"),
    StrKey.ViewerHelp to (
        "1 jari: putar. 2 jari: geser. Cubit: zoom." to
            "One finger: rotate. Two fingers: pan. Pinch: zoom."
        ),

    StrKey.Textures to ("Tekstur" to "Show textures"),
    StrKey.OpenTxd to ("Buka TXD" to "Open TXD"),
    StrKey.TxdNone to (
        "Belum ada TXD: material ditampilkan tanpa tekstur. Buka TXD yang sesuai model." to
            "No TXD yet: materials are shown without textures. Open the TXD that matches the model."
        ),
    StrKey.TxdLoaded to ("TXD dimuat:" to "TXD loaded:"),
    StrKey.TxdTextures to ("tekstur" to "textures"),
    StrKey.TxdSkipped to ("dilewati" to "skipped"),
    StrKey.AutoPngLoaded to (
        "PNG otomatis dari folder:" to
            "Auto PNG from folder:"
        ),
    StrKey.AutoPngNone to (
        "Tidak ada PNG dengan nama material di folder berkas ini." to
            "No PNG matching the material names in this file's folder."
        ),
    StrKey.AutoPngNeedPermission to (
        "Izinkan \"Akses semua file\" agar PNG di folder model dimuat otomatis." to
            "Allow \"All files access\" so PNGs in the model folder load automatically."
        ),
    StrKey.AutoPngNoPath to (
        "Folder berkas ini tidak bisa dibaca dari sumber ini." to
            "This file's folder cannot be read from this source."
        ),
    StrKey.AutoPngGrant to ("Buka pengaturan izin" to "Open permission settings"),
    StrKey.AutoPngRecheck to ("Cek ulang" to "Recheck"),
    StrKey.SlotTitle to ("Material: %s" to "Material: %s"),
    StrKey.SlotAssign to ("Pasang PNG/TGA" to "Attach PNG/TGA"),
    StrKey.SlotClear to ("Hapus pasangan" to "Remove texture"),
    StrKey.SlotCancel to ("Tutup" to "Close"),
    StrKey.AutoRig to ("Auto-rig (estimasi)" to "Auto-rig (estimate)"),
    StrKey.AutoRigTitle to ("Estimasi sendi" to "Joint estimate"),
    StrKey.AutoRigNote to (
        "Dihitung dari bounding box, bukan dari bobot. Koreksi manual sebelum dipakai." to
            "Computed from the bounding box, not from weights. Correct manually before use."
        ),
    StrKey.AutoRigUp to ("Sumbu tinggi: %s" to "Height axis: %s"),
    StrKey.RigTest to ("Tes rig (ped.ifp)" to "Rig test (ped.ifp)"),
    StrKey.RigTestClose to ("Tutup tes rig" to "Close rig test"),
    StrKey.RigTestOpenIfp to ("Buka ped.ifp" to "Open ped.ifp"),
    StrKey.RigTestPick to ("Pilih animasi" to "Choose animation"),
    StrKey.RigTestPlay to ("Putar" to "Play"),
    StrKey.RigTestPause to ("Jeda" to "Pause"),
    StrKey.RigTestMirror to ("Tukar kiri/kanan" to "Swap left/right"),
    StrKey.RigTestSearch to ("Cari animasi" to "Search animations"),
    StrKey.RigTestStance to (
        "Pose berdiri bawaan. Buka ped.ifp untuk memainkan animasi asli." to
            "Built-in standing pose. Open ped.ifp to play the real animations."
        ),
    StrKey.RigTestIfp to (
        "%s: %d animasi, bone cocok %d/32" to
            "%s: %d animations, bones matched %d/32"
        ),
    StrKey.RigTestAnim to (
        "Animasi %s: %d/32 bone digerakkan, %.2f / %.2f dtk" to
            "Animation %s: %d/32 bones driven, %.2f / %.2f s"
        ),
    StrKey.RigTestMissing to (
        "Bone tanpa data di animasi ini (pakai rotasi diam): %s" to
            "Bones without data in this animation (rest rotation): %s"
        ),
    StrKey.RigTestBadIfp to (
        "Bukan berkas ped.ifp (ANP3) yang valid: %s" to
            "Not a valid ped.ifp (ANP3) file: %s"
        ),
    StrKey.RigTestReadFail to (
        "Berkas tidak bisa dibaca atau terlalu besar." to
            "The file could not be read or is too large."
        ),
    StrKey.RigTestNote to (
        "Pose digambar di samping model. Mesh belum ikut bergerak karena belum ada bobot (Fase F)." to
            "The pose is drawn beside the model. The mesh does not follow yet because there are no weights (Phase F)."
        ),
    StrKey.RigTestIncomplete to (
        "Rig belum lengkap, pose tidak bisa dimainkan." to
            "The rig is incomplete; the pose cannot be played."
        ),
    StrKey.RigTestLacking to (
        "ped.ifp ini tidak memuat bone: %s" to "This ped.ifp lacks bones: %s"
        ),
    StrKey.RigTestFollow to (
        "Mesh ikut pose (bobot otomatis)" to "Mesh follows the pose (auto weights)"
        ),
    StrKey.RigTestWeighting to (
        "Menghitung bobot..." to "Computing weights..."
        ),
    StrKey.RigTestFollowNote to (
        "Bobot otomatis hanya tebakan awal: puntiran lengan/kaki belum diikuti dan sendi bisa tampak patah." to
            "Auto weights are only a first guess: arm/leg twist is not followed and joints may look broken."
        ),
    StrKey.AutoRigNone to (
        "Model terlalu kecil atau datar untuk diestimasi." to
            "Model is too small or flat to estimate."
        ),
    StrKey.SlotNone to (
        "Belum ada tekstur yang dipasang di slot ini." to
            "No texture attached to this slot."
        ),
    StrKey.SlotAttached to ("Dipasang:" to "Attached:"),
    StrKey.SlotCount to (
        "Slot dipasang: %d" to "Slots attached: %d"
        ),
    StrKey.FlipUv to ("Balik UV (V)" to "Flip UV (V)"),
    StrKey.CannotRender to (
        "Model tidak digambar karena validasi menemukan kesalahan. Lihat tab Catatan." to
            "The model is not drawn because validation found errors. See the Issues tab."
        ),
    StrKey.ParseFailedTitle to (
        "Berkas tidak bisa dibaca sebagai DFF" to
            "The file could not be read as a DFF"
        ),
    StrKey.InfoRw to ("Versi RenderWare" to "RenderWare version"),
    StrKey.InfoGeometries to ("Geometri" to "Geometries"),
    StrKey.InfoVertices to ("Vertex" to "Vertices"),
    StrKey.InfoTriangles to ("Segitiga" to "Triangles"),
    StrKey.InfoMaterials to ("Material" to "Materials"),
    StrKey.InfoFrames to ("Frame" to "Frames"),
    StrKey.InfoUvLayers to ("Lapisan UV" to "UV layers"),
    StrKey.InfoPrelit to ("Warna vertex" to "Vertex colors"),
    StrKey.InfoNormals to ("Normal" to "Normals"),
    StrKey.InfoYes to ("Ada" to "Yes"),
    StrKey.InfoNo to ("Tidak ada" to "No"),
    StrKey.InfoSkinBones to ("Bone pada skin" to "Skin bones"),
    StrKey.InfoTextures to ("Tekstur yang dirujuk" to "Referenced textures"),
    StrKey.InfoType to ("Jenis" to "Type"),
    StrKey.InfoBoundsRadius to ("Radius batas" to "Bounds radius"),
    StrKey.InfoNative to ("Geometri native" to "Native geometry"),
    StrKey.InfoAtomics to ("Atomic" to "Atomics"),
    StrKey.SkinTitle to ("Statistik skin" to "Skin statistics"),
    StrKey.SkinNone to ("Model ini tidak memiliki data skin." to "This model has no skin data."),
    StrKey.SkinMaxInfl to ("Pengaruh maks. per vertex" to "Max influences per vertex"),
    StrKey.SkinBadIndex to ("Vertex dengan indeks bone tidak valid" to "Vertices with invalid bone index"),
    StrKey.SkinBadSum to ("Vertex dengan jumlah bobot menyimpang" to "Vertices with off-sum weights"),
    StrKey.SkinUnweighted to ("Vertex tanpa bobot" to "Unweighted vertices"),
    StrKey.SkinWeightRange to ("Rentang jumlah bobot" to "Weight sum range"),
    StrKey.SkinTopBones to ("Bone dengan vertex terbanyak" to "Bones with the most vertices"),
    StrKey.FrameTreeTitle to ("Hierarki frame" to "Frame hierarchy"),
    StrKey.FrameUnnamed to ("(tanpa nama)" to "(unnamed)"),
    StrKey.SeverityError to ("KESALAHAN" to "ERROR"),
    StrKey.SeverityWarning to ("PERINGATAN" to "WARNING"),
    StrKey.SeverityInfo to ("INFO" to "INFO"),
    StrKey.NoIssues to ("Tidak ada catatan." to "No issues found."),
    StrKey.AtOffset to ("offset" to "offset"),
    StrKey.IssueFileTooLarge to (
        "Berkas melebihi batas ukuran." to "File exceeds the size limit."
        ),
    StrKey.IssueTruncated to (
        "Berkas terpotong: data berakhir lebih cepat dari yang dinyatakan." to
            "File is truncated: data ends earlier than declared."
        ),
    StrKey.IssueChunkExceedsParent to (
        "Ukuran chunk melebihi wadahnya; berkas rusak atau bukan DFF." to
            "A chunk's size exceeds its container; the file is corrupt or not a DFF."
        ),
    StrKey.IssueNoClump to (
        "Clump tidak ditemukan; bukan DFF yang dikenali." to
            "No Clump found; not a recognized DFF."
        ),
    StrKey.IssueNoGeometry to ("DFF tidak memiliki geometri." to "The DFF contains no geometry."),
    StrKey.IssueTooManyElements to ("Jumlah elemen melebihi batas aman." to "Element count exceeds the safe limit."),
    StrKey.IssueNativeGeometry to ("Geometri native (mobile/WDGL) belum didukung." to "Native (mobile/WDGL) geometry is not supported yet."),
    StrKey.IssueUnexpectedStructure to ("Struktur tak terduga di berkas." to "Unexpected structure in the file."),
    StrKey.IssueMultiClump to ("Ada lebih dari satu clump; hanya yang pertama dibaca." to "More than one clump; only the first is read."),
    StrKey.IssueMultiMorph to ("Ada beberapa morph target; hanya yang pertama dipakai." to "Multiple morph targets; only the first is used."),
    StrKey.IssueMultiGeometry to ("Ada lebih dari satu geometri; hanya yang pertama digambar." to "More than one geometry; only the first is drawn."),
    StrKey.IssueUnsupportedChunks to ("Chunk berikut belum didukung dan diabaikan (ID heks)." to "These chunks are not supported and were ignored (hex IDs)."),
    StrKey.IssueTrailingBytes to ("Ada byte sisa setelah data geometri." to "Extra bytes remain after the geometry data."),
    StrKey.IssueTxdPlatform to (
        "Tekstur TXD bukan platform D3D9; dilewati." to
            "TXD texture is not D3D9 platform; skipped."
        ),
    StrKey.IssueTxdFormat to (
        "Format tekstur TXD belum didukung; dilewati." to
            "TXD texture format is not supported yet; skipped."
        ),
    StrKey.IssueTxdDataSize to (
        "Ukuran data mip 0 tidak sesuai format dan dimensi." to
            "Mip 0 data size does not match the format and dimensions."
        ),
    StrKey.IssueTxdInvalid to (
        "Tekstur TXD rusak atau melampaui batas; dilewati." to
            "TXD texture is corrupt or exceeds limits; skipped."
        ),
    StrKey.IssueStructSizeHighByte to (
        "Ukuran chunk struct memakai byte atas 0x01; dibaca dari 24 bit rendah." to
            "Struct chunk size has high byte 0x01; read from the low 24 bits."
        ),
    StrKey.IssueSkinFormatUnknown to (
        "Format Skin PLG tidak dikenali; skin diabaikan." to
            "Skin PLG format not recognized; skin ignored."
        ),
    StrKey.IssueTriangleIndex to (
        "Indeks segitiga menunjuk vertex yang tidak ada." to
            "A triangle index points to a vertex that does not exist."
        ),
    StrKey.IssueMaterialIndex to ("Indeks material tidak valid." to "Invalid material index."),
    StrKey.IssueNonFinite to ("Ada nilai NaN atau tak hingga." to "NaN or infinite values found."),
    StrKey.IssueFrameParent to (
        "Hierarki frame tidak valid (induk di luar rentang atau siklus)." to
            "Invalid frame hierarchy (parent out of range or cycle)."
        ),
    StrKey.IssueAtomicRef to (
        "Atomic merujuk frame atau geometri yang tidak ada." to
            "An atomic references a missing frame or geometry."
        ),
    StrKey.IssueSkinBoneIndex to ("Indeks bone pada skin di luar rentang." to "Skin bone index out of range."),
    StrKey.IssueSkinWeightSum to (
        "Jumlah bobot skin pada beberapa vertex tidak sama dengan 1 (tidak diperbaiki)." to
            "Skin weights on some vertices do not sum to 1 (not repaired)."
        ),
    StrKey.IssueSkinUnweighted to (
        "Beberapa vertex tidak punya bobot skin." to "Some vertices have no skin weights."
        ),
    StrKey.IssueSkinBoneOrder to (
        "Urutan bone HAnim tidak terbaca; skeleton digambar dari hierarki frame dan mungkin tidak pas dengan mesh." to
            "HAnim bone order could not be read; the skeleton is drawn from the frame hierarchy and may not fit the mesh."
        ),
    StrKey.IssueObjFace to ("Face OBJ tidak valid (indeks di luar rentang, atau kurang dari 3 titik); dilewati." to
        "Invalid OBJ face (index out of range or fewer than 3 corners); skipped."),
    StrKey.IssueObjAttributePartial to ("Sebagian face memiliki UV/normal dan sebagian tidak; atribut itu diabaikan untuk seluruh mesh." to
        "Some faces have UV/normals and some do not; that attribute is ignored for the whole mesh."),
    StrKey.IssueObjDirectiveIgnored to ("Direktif OBJ diabaikan (material .mtl belum dibaca)." to
        "OBJ directive ignored (the .mtl material file is not read yet)."),
    StrKey.IssueSkinRestPose to (
        "Pose istirahat frame berbeda dari pose bind skin. Viewer memakai pose bind agar tulang pas dengan mesh." to
            "Frame rest pose differs from the skin bind pose. The viewer uses the bind pose so bones fit the mesh."
        ),
    StrKey.IssueSkinBoneCount to (
        "Jumlah bone skin berbeda dari hierarki HAnim." to
            "Skin bone count differs from the HAnim hierarchy."
        ),
)

/**
 * Resolves a key to raw text for the given language and does no formatting, so a placeholder
 * such as %d or %1$s comes back exactly as written. For example, str(Lang.ID, StrKey.ThemeDark)
 * yields Gelap, and any other Lang yields Dark. fmt builds on this result and formats with
 * Locale.US in both languages, so decimals always use a dot. For ExportDone with the arguments
 * ("a.dff", "1.2 MB", 2.54, 37.6, "Spine"), the English text becomes "Saved: a.dff (1.2 MB). Model
 * scale divided by 2.540. Largest swing 38° (Spine)." A call that passes fewer arguments than the
 * highest placeholder index throws MissingFormatArgumentException.
 */
fun str(lang: Lang, key: StrKey): String {
    // A key with no entry in the table does not throw; it returns the enum constant's name
    // instead, so an untranslated key appears on screen as its identifier. If the ExportDone entry
    // were removed, the screen would show the word ExportDone. fmt would then format that name,
    // which contains no % specifier, so String.format returns it unchanged and ignores the
    // arguments.
    val pair = table[key] ?: return key.name
    // Only Lang.ID selects the Indonesian side. Every other Lang value falls through to the
    // English side, so English is the default for anything other than ID. This branch also fixes
    // the pair order used throughout the table: first is Indonesian and second is English, with no
    // other way to reach either side.
    return if (lang == Lang.ID) pair.first else pair.second
}

/** Ganti placeholder %1$s, %2$s... dengan format dwibahasa. */
fun fmt(lang: Lang, key: StrKey, vararg args: Any): String =
    String.format(Locale.US, str(lang, key), *args)
