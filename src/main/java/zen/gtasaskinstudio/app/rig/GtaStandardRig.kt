/*
 * Holds the fixed skeleton of the standard GTA SA skin, and HumanoidFitter walks it to decide
 * which bones to place. BONES lists every frame in index order, and WEIGHTED is derived from it
 * once, when the object is initialised. Each bone's index equals its position in the list. Every
 * parent index is lower than its child's, so a single forward pass always meets a parent before
 * its children.
 */
package zen.gtasaskinstudio.app.rig

/**
 * The standard GTA SA skin skeleton: every bone's index, name, parent index and
 * HAnim id.
 *
 * A null [RigBone.hanimId] means the bone is intermediate: it takes no weights, only
 * anchors the hierarchy.
 */
object GtaStandardRig {

    /**
     * Index 0 is the only entry with parent -1 and no name, and HumanoidFitter.estimate skips it.
     * The order of the arguments is index, name, parent index, HAnim id. Names keep their leading
     * spaces exactly, because lookups elsewhere match them character for character.
     */
    val BONES: List<RigBone> =
        listOf(
            RigBone(0, "", -1, null),
            RigBone(1, "Root", 0, 0),
            RigBone(2, " Pelvis", 1, 1),
            RigBone(3, " R Thigh", 2, 51),
            RigBone(4, " L Thigh", 2, 41),
            RigBone(5, " Spine", 2, 2),
            RigBone(6, "Belly", 5, 201),
            RigBone(7, " Spine1", 5, 3),
            RigBone(8, "R breast", 7, 301),
            RigBone(9, "L breast", 7, 302),
            RigBone(10, " Neck", 7, 4),
            RigBone(11, "Bip01 R Clavicle", 10, 21),
            RigBone(12, "Bip01 L Clavicle", 10, 31),
            RigBone(13, " Head", 10, 5),
            RigBone(14, "R Brow", 13, 7),
            RigBone(15, "L Brow", 13, 6),
            RigBone(16, "Jaw", 13, 8),
            RigBone(17, " L UpperArm", 12, 32),
            RigBone(18, " L ForeArm", 17, 33),
            RigBone(19, " L Hand", 18, 34),
            RigBone(20, " L Finger", 19, 35),
            RigBone(21, "L Finger01", 20, 36),
            RigBone(22, " R UpperArm", 11, 22),
            RigBone(23, " R ForeArm", 22, 23),
            RigBone(24, " R Hand", 23, 24),
            RigBone(25, " R Finger", 24, 25),
            RigBone(26, "R Finger01", 25, 26),
            RigBone(27, " L Calf", 4, 42),
            RigBone(28, " L Foot", 27, 43),
            RigBone(29, " L Toe0", 28, 44),
            RigBone(30, " R Calf", 3, 52),
            RigBone(31, " R Foot", 30, 53),
            RigBone(32, " R Toe0", 31, 54),
        )

    /** Bones that take weighted geometry (those with a HAnim id). */
    val WEIGHTED: List<RigBone> = BONES.filter { it.hanimId != null }

    /** Number of frames in the standard rig. */
    const val FRAME_COUNT = 33
}
