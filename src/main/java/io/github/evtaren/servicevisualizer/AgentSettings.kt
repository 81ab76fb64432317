/*
 * Application-wide persistent settings, stored by the IntelliJ Platform in service-visualizer.xml,
 * with the serialized SettingsState wrapped by typed accessors. The accessors normalize what they
 * write: paths and arguments are trimmed and dropped when empty, prompts equal to the default are
 * stored as null, and the flow order is kept only as its id. Two setters do more than store a
 * value. Enabling autoCheck schedules checks in the open projects, and changing flowSort publishes
 * the new order on the application message bus. Callers reach the single instance through get().
 */
package io.github.evtaren.servicevisualizer

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager

/** The agent settings: the chosen agent, its prompts, paths and arguments, the asking
 *  preference, the auto-check and the flow order. */
@State(name = "ServiceVisualizerAgent", storages = [Storage("service-visualizer.xml")])
class AgentSettings : SimplePersistentStateComponent<AgentSettings.SettingsState>(SettingsState()) {

    /**
     * BaseState delegates track changes for saving; strings missing from the file read as null,
     * while ask and autoCheck default to true.
     */
    class SettingsState : BaseState() {
        var agent: String? by string()
        var createPrompt: String? by string()
        var updatePrompt: String? by string()
        var ask: Boolean by property(true)
        /** Per agent, keyed by the CLI name: own path and own arguments. */
        var paths: MutableMap<String, String> by map()
        var args: MutableMap<String, String> by map()
        var autoCheck: Boolean by property(true)
        /**
         * Holds a FlowSort id; a null or unknown id makes the flowSort getter fall back to NAME.
         */
        var flowSort: String? by string()
    }

    var ask: Boolean
        get() = state.ask
        set(value) { state.ask = value }

    /** Turning it on schedules a check in every open project whose check service already exists. */
    var autoCheck: Boolean
        get() = state.autoCheck
        set(value) {
            // Only a false-to-true change schedules checks, so setting true again does nothing
            // more; projects where the check service was never created are skipped rather than
            // started.
            val turningOn = value && !state.autoCheck
            state.autoCheck = value
            if (turningOn) ProjectManager.getInstance().openProjects
                .forEach { it.getServiceIfCreated(CodeCheckService::class.java)?.schedule(0) }
        }

    /** The order of the flows. A change is published on FlowSortListener.TOPIC. */
    var flowSort: FlowSort
        get() = FlowSort.entries.firstOrNull { it.id == state.flowSort } ?: FlowSort.NAME
        set(value) {
            // The comparison uses the getter, so setting NAME while nothing is stored counts as no
            // change: nothing is stored and nothing is published.
            if (value == flowSort) return
            state.flowSort = value.id
            // syncPublisher calls the subscribers before the setter returns.
            ApplicationManager.getApplication().messageBus
                .syncPublisher(FlowSortListener.TOPIC).changed(value)
        }

    /** The saved path and arguments of an agent's CLI; empty when unset. */
    fun path(cli: Agent.Cli): String = state.paths[cli.name] ?: ""
    fun setPath(cli: Agent.Cli, value: String) = put(state.paths, cli, value)
    fun args(cli: Agent.Cli): String = state.args[cli.name] ?: ""
    fun setArgs(cli: Agent.Cli, value: String) = put(state.args, cli, value)

    private fun put(map: MutableMap<String, String>, cli: Agent.Cli, value: String) {
        // Example: " --verbose " is stored as "--verbose"; a later "--verbose" returns early, and
        // "   " removes the entry.
        val v = value.trim()
        if (v == (map[cli.name] ?: "")) return
        if (v.isEmpty()) map.remove(cli.name) else map[cli.name] = v
        // The map is changed in place, so the modification count is raised here to mark the state
        // as changed; the early return above skips this when nothing changed.
        state.intIncrementModificationCount()
    }

    var agent: String?
        get() = state.agent
        set(value) { state.agent = value }

    /** The saved prompt, or the default when none is saved or it is blank. Saving a blank
     *  prompt or the default itself clears the stored value, so the default keeps applying. */
    var createPrompt: String
        get() = state.createPrompt.orEmpty().ifBlank { DEFAULT_CREATE }
        set(value) {
            // The comparison trims, but a kept value is stored untrimmed; the default followed by
            // a newline trims to the default and clears the stored prompt.
            state.createPrompt = value.takeIf { it.isNotBlank() && it.trim() != DEFAULT_CREATE }
        }

    var updatePrompt: String
        get() = state.updatePrompt.orEmpty().ifBlank { DEFAULT_UPDATE }
        set(value) {
            state.updatePrompt = value.takeIf { it.isNotBlank() && it.trim() != DEFAULT_UPDATE }
        }

    /**
     * The braced placeholders are literal text in these strings; nothing in this class fills them
     * in.
     */
    companion object {
        /** The default prompts, used when no prompt is saved. */
        val DEFAULT_CREATE =
            "Create the architecture diagram of the service in this repo ({repo}) with the service-diagram skill,\n" +
            "then validate it with the service-diagram-check skill and fix what it reports.\n\n" +
            "Only edit the diagram files; do not change the service's code. Do not commit."

        val DEFAULT_UPDATE =
            "Update the architecture diagram of {service} (docs/architecture/*.c4 in this repo) so it matches the code:\n" +
            "use the service-diagram-update skill, then validate with the service-diagram-check skill and fix what it reports.\n\n" +
            "{findings}\n\n" +
            "Only edit the diagram files; do not change the service's code. Do not commit."

        /**
         * Returns the single application-level instance held by the platform's service container.
         */
        fun get(): AgentSettings = service<AgentSettings>()
    }
}
