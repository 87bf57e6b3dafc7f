package zen.gtasaskinstudio.app.fbx

import zen.gtasaskinstudio.app.rw.Issue

/** Thrown internally by the FBX readers, carrying the [Issue] that stopped parsing. */
internal class FbxFailure(val issue: Issue) : Exception(issue.code.name)
