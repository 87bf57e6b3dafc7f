/*
 * Lists every translatable UI string as an enum constant, grouped by screen area. The Issue*
 * constants and the three Severity* constants are the targets of the mappings in IssueText, and
 * AtOffset supplies the label for positions in describe. Since those mappings are exhaustive
 * `when` expressions, renaming or removing one of their keys breaks the build.
 */
package zen.gtasaskinstudio.app.i18n

/**
 * ID translation keys untuk copywriting UI. Only display layer.
 */
enum class StrKey {
    // App / umum
    AppTitle, OpenFile, OpenFileHint,
    NoFileSelected, FileSelected, FileName, FileSize, FileUri,
    // Error
    ErrorTitle, ErrorCannotOpen, ErrorCannotRead, ErrorUnknown, ErrorRetry,
    // Catatan tahap / placeholder
    PhaseNotice, LangToggle, Parsing,
    /**
     * FileTooLarge is separate from IssueFileTooLarge; only the latter is reached from
     * IssueCode.FILE_TOO_LARGE.
     */
    FileTooLarge, OnlyDffNow,
    // Tab
    TabModel, TabInfo, TabSkeleton, TabIssues,
    // Viewer / tekstur / slot
    Wireframe, MaterialColors, ShowSkeleton, ResetCamera, ViewerHelp,
    Textures, OpenTxd, TxdNone, TxdLoaded, TxdTextures, TxdSkipped,
    AutoPngLoaded, AutoPngNone, AutoPngNeedPermission, AutoPngNoPath, AutoPngGrant, AutoPngRecheck,
    SlotTitle, SlotAssign, SlotClear, SlotCancel, SlotNone, SlotAttached, SlotCount,
    FlipUv, CannotRender,
    ParseFailedTitle,
    // Info / skin / frame
    InfoRw, InfoGeometries, InfoVertices, InfoTriangles, InfoMaterials, InfoFrames,
    InfoUvLayers, InfoPrelit, InfoNormals, InfoYes, InfoNo, InfoSkinBones, InfoTextures,
    SkinTitle, SkinNone, SkinMaxInfl, SkinBadIndex, SkinBadSum, SkinUnweighted, SkinWeightRange,
    SkinTopBones,
    FrameTreeTitle, FrameUnnamed,
    // Severity
    SeverityError, SeverityWarning, SeverityInfo, NoIssues, AtOffset,
    // Judul issue per code (terlokalisasi)
    IssueFileTooLarge, IssueTruncated, IssueChunkExceedsParent, IssueNoClump, IssueNoGeometry,
    IssueTooManyElements, IssueNativeGeometry, IssueUnexpectedStructure, IssueMultiClump,
    IssueMultiMorph, IssueMultiGeometry, IssueUnsupportedChunks, IssueTrailingBytes,
    IssueStructSizeHighByte, IssueTxdPlatform, IssueTxdFormat, IssueTxdDataSize,
    IssueTxdInvalid, IssueSkinFormatUnknown, IssueTriangleIndex, IssueMaterialIndex,
    IssueNonFinite, IssueFrameParent, IssueAtomicRef, IssueSkinBoneIndex, IssueSkinWeightSum,
    IssueSkinUnweighted, IssueSkinBoneCount, IssueSkinBoneOrder, IssueSkinRestPose,
    /**
     * ObjSummary sits among the issue titles, but no IssueCode maps to it.
     */
    IssueObjFace, IssueObjAttributePartial, IssueObjDirectiveIgnored, ObjSummary,
    OpenMtl, MtlNone, MtlLoaded,
    /**
     * This is the target of IssueCode.FBX_PARTIAL, the last case of that mapping.
     */
    IssueFbxPartial,
    AutoRig, AutoRigTitle, AutoRigNote, AutoRigUp, AutoRigNone,
    RigTest, RigTestClose, RigTestOpenIfp, RigTestPick, RigTestPlay, RigTestPause,
    RigTestMirror, RigTestSearch, RigTestStance,
    RigTestIfp, RigTestAnim, RigTestMissing, RigTestBadIfp, RigTestReadFail,
    RigTestNote,
    RigTestIncomplete, RigTestLacking, RigTestFollow, RigTestWeighting, RigTestFollowNote,
    Export, ExportNoSwing, ExportWorking, ExportDoneTitle, ExportDone, ExportNeedRig,
    ExportBlockedTitle, ExportWriteFail, ExportUntested, ExportClose,
    BetaTitle, BetaBody, BetaOk, BetaDontShow, OptShowWarnings,
    // Home / tema
    HomeTagline, LoadingSabar, ThemeDark, ThemeLight,
    // Info & tentang
    MenuOptions, OptionsTitle, MenuInfo, InfoTitle,
    CreditAuthor, CreditSupport, CreditContact, CreditYoutube, CreditFacebook, CreditDiscord,
    /**
     * The trailing comma lets new keys be added at the end without editing this line.
     */
    ExportSavedPath, ExportPermission, ExportPickManually, VersionLabel, ViewerOpen,
    // Info tab rows
    InfoType, InfoBoundsRadius, InfoNative, InfoAtomics,
}
