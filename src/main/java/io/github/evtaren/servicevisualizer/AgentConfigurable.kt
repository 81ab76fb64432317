/*
 * Builds the Service Visualizer settings page with the IntelliJ Kotlin UI DSL. Every control is
 * bound to the one AgentSettings object fetched when the panel is created. Each binding reads its
 * setting to fill its control, and writes the control's value back when the page is applied. The
 * Install Skills button is the exception: it acts at once instead of waiting for apply. Command
 * paths are validated both while typing and on apply.
 */
package io.github.evtaren.servicevisualizer

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.options.BoundConfigurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.rows

import java.io.File

import javax.swing.JEditorPane

/**
 * BoundConfigurable uses the bound cells of the created panel to detect changes, apply them and
 * reset them. The string passed here is the page's display name.
 */
class AgentConfigurable : BoundConfigurable("Service Visualizer") {

    /**
     * Shared by the input and apply validators so both show the same message.
     */
    private val NOT_EXECUTABLE = "Not an executable file; leave it blank to find the command on the PATH"

    // A blank path means "find it on the PATH"; anything else must be an executable file.
    private fun notExecutable(path: String): Boolean {
        if (path.isBlank()) return false
        val f = File(path.trim())
        // Trimming lets spaces around a pasted path pass. A directory or a file without execute
        // permission fails, so " /usr/bin/git " is accepted but "/usr/bin" is not.
        return !(f.isFile && f.canExecute())
    }

    override fun createPanel(): DialogPanel = panel {
        // Read once here. Every binding closure below captures this same instance.
        val settings = AgentSettings.get()

        group("Diagram Agent") {
            row("Agent:") {
                // The setting stores the enum name. A stored name that matches no entry falls back
                // to the first entry, and a null selection is written back as null.
                comboBox(Agent.Cli.entries, SimpleListCellRenderer.create("") { it.title })
                    .bindItem({ Agent.Cli.entries.firstOrNull { c -> c.name == settings.agent } ?: Agent.Cli.entries.first() },
                        { settings.agent = it?.name })
            }
            row {
                checkBox("Ask which agent before each run")
                    .bindSelected(settings::ask)
            }
            row {
                comment("""Leave a command blank to find it on the PATH and in the usual places (Homebrew, <code>~/.local/bin</code>, nvm, Volta, asdf). Extra arguments go after the plugin's own, e.g. <code>--model …</code>.""")
            }
            // One pair of rows per CLI: a command path row, then an arguments row beneath it, each
            // bound to that CLI's own entry in settings.
            for (cli in Agent.Cli.entries) {
                row("${cli.title}:") {
                    // The placeholder below is computed once, when the panel is built, so a
                    // command installed later only shows after the page is reopened.
                    textFieldWithBrowseButton(
                        FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
                            .withTitle("${cli.title} Command"))
                        .bindText({ settings.path(cli) }, { settings.setPath(cli, it) })
                        .validationOnInput { if (notExecutable(it.text)) error(NOT_EXECUTABLE) else null }
                        .validationOnApply { if (notExecutable(it.text)) error(NOT_EXECUTABLE) else null }
                        .align(AlignX.FILL)
                        .applyToComponent {
                            // The placeholder shows the command that a blank field resolves to.
                            (textField as? JBTextField)?.emptyText?.text =
                                Converter.findExecutable(cli.exe) ?: "${cli.exe}: not found"
                        }
                }
                // The empty label keeps the arguments field in the same column as the command
                // field above it.
                row("") {
                    textField()
                        .bindText({ settings.args(cli) }, { settings.setArgs(cli, it) })
                        .align(AlignX.FILL)
                        .applyToComponent { emptyText.text = "Extra arguments" }
                }
            }
        }

        group("Diagram Agent Prompts") {
            row {
                comment("""<code>{repo}</code> is the repo's folder name, <code>{service}</code> the diagram's service, <code>{findings}</code> the Code Check findings (empty when there are none). Clear a prompt to get the default back.""")
            }
            // Label-only rows put each heading above its text area, so the area can span the full
            // width.
            row("New diagram:") {}
            row {
                textArea()
                    .bindText(settings::createPrompt)
                    .rows(6)
                    .align(Align.FILL)
            }
            row("Update a diagram:") {}
            row {
                textArea()
                    .bindText(settings::updatePrompt)
                    .rows(8)
                    .align(Align.FILL)
            }
        }

        group("Diagram Skills") {
            row {
                comment("""The service-diagram skills the agent follows. Install puts the ones that come with this plugin into <code>~/.service-visualizer</code> and links them into the skills folder of each agent you have (<code>~/.claude</code>, <code>~/.copilot</code>, <code>~/.codex</code>, <code>~/.junie</code>); they are updated with the plugin. Your own copies (e.g. links into a service-visualizer checkout) are kept.""")
            }
            // lateinit so the button handler can reach the status text created in the row above.
            // It is assigned while the panel is built, before any click can happen.
            lateinit var status: Cell<JEditorPane>
            row {
                status = text(skillsStatus())
            }
            row {
                button("Install Skills") {
                    Agent.installSkills(null)
                    // Refreshes the status right after installing, so the page shows the new state
                    // without being reopened.
                    status.component.text = skillsStatus()
                }
            }
        }

        group("Diagram Viewer") {
            row("Sort flows:") {
                // A null selection is stored as NAME, so the setting is never set to null from
                // here.
                comboBox(FlowSort.entries, SimpleListCellRenderer.create("") { it.title })
                    .bindItem({ settings.flowSort }, { settings.flowSort = it ?: FlowSort.NAME })
                    .comment("Unused flows go last, except in .c4 file order. Applies to the flow list and the number keys.")
            }
        }

        group("Code Check") {
            row {
                checkBox("Check again when the code changes")
                    .bindSelected(settings::autoCheck)
                    .comment("Code Check always runs when a diagram changes, and on <i>Check Again</i>. Turn this off if it slows a large project down.")
            }
        }
    }
}
