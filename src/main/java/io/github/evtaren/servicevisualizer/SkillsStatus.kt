/*
 * Builds HTML status text for each agent whose home SkillKit reports, merging that agent's
 * per-skill sources into one label.
 */
package io.github.evtaren.servicevisualizer

/** For each agent found, whether the diagram skills are installed; one line per agent, joined with <br>. */
internal fun skillsStatus(): String {
    val clis = Agent.Cli.entries.filter { it.home in SkillKit.agentHomes() }
    if (clis.isEmpty()) return "No agent found (claude, copilot, codex or junie)"
    return clis.joinToString("<br>") { cli ->
        val sources = SkillKit.SKILLS.map { s -> SkillKit.source(cli.home, s) }.distinct()
        // Example: sources [KIT, MISSING] match no earlier case, so the label is "partly
        // installed".
        val state = when {
            sources == listOf(SkillKit.Source.KIT) -> "installed from the plugin"
            SkillKit.Source.MISSING !in sources -> "installed (your own copy)"
            sources == listOf(SkillKit.Source.MISSING) -> "not installed"
            else -> "partly installed"
        }
        "${cli.title}: $state"
    }
}
