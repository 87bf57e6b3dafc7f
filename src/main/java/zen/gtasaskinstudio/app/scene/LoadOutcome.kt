package zen.gtasaskinstudio.app.scene

import zen.gtasaskinstudio.app.rw.Issue

/** Whether [ModelLoader.load] produced a model or failed outright. */
sealed class LoadOutcome {
    /** Parsed (possibly with warnings). [value]'s scene is null only on errors. */
    class Loaded(val value: LoadedModel) : LoadOutcome()
    /** Parse failed (e.g. not a DFF) — there is no geometry and no model. */
    class Failed(val issues: List<Issue>) : LoadOutcome()
}
