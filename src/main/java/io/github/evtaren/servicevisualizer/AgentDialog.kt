/*
 * A confirmation dialog that lists the given agents, preselects the one saved in AgentSettings
 * and, once closed with Run, exposes the choice through the agent property. The combo entries are
 * built from the agents list in the same order, so a selected index maps straight back to its
 * pair. Confirming with the checkbox ticked turns off the ask setting before the dialog closes.
 * The left-side button opens the AgentConfigurable settings page on top of the dialog without
 * closing it.
 */
package io.github.evtaren.servicevisualizer

import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JPanel

/** Pick the agent and confirm starting it. "Always" decides the plugin setting — the way back
 *  to being asked is in *Settings | Tools | Service Visualizer*. */
internal class AgentDialog(
    private val project: Project,
    private val target: Agent.Target,
    private val agents: List<Pair<Agent.Cli, String>>,
) : DialogWrapper(project) {

    private val combo = ComboBox(agents.map { it.first.title }.toTypedArray())
    private val always = JBCheckBox("Always run this agent without asking").apply {
        toolTipText = "Change it in Settings | Tools | Service Visualizer"
    }

    init {
        // If no agent matches the saved name, or none is saved, indexOfFirst gives -1 and
        // coerceAtLeast turns it into 0, so the first agent is preselected.
        combo.selectedIndex = agents.indexOfFirst { it.first.name == AgentSettings.get().agent }.coerceAtLeast(0)
        title = if (target.service == null) "Create Diagram with Agent" else "Update Diagram with Agent"
        setOKButtonText("Run")
        // DialogWrapper's init() builds the content through createCenterPanel, so it comes after
        // the fields, title and button text are set.
        init()
    }

    /** The chosen agent, or null when nothing is selected. */
    val agent: Pair<Agent.Cli, String>?
        get() = agents.getOrNull(combo.selectedIndex)

    override fun doOKAction() {
        // The checkbox takes effect only on Run; Cancel leaves the ask setting as it was.
        if (always.isSelected) AgentSettings.get().ask = false
        super.doOKAction()
    }

    override fun createCenterPanel(): JComponent {
        val panel = JPanel(BorderLayout(0, JBUI.scale(8)))
        panel.add(JPanel(BorderLayout(JBUI.scale(8), 0)).apply {
            add(JBLabel("Agent:"), BorderLayout.WEST)
            add(combo, BorderLayout.CENTER)
        }, BorderLayout.NORTH)
        // With service "orders" and 2 findings the text reads "updates the diagram of orders from
        // the code and the 2 Code Check findings"; with no findings the second clause is dropped,
        // and a null service gives the create wording with the root's name.
        val what = target.service?.let {
            "updates the diagram of $it from the code" +
                if (target.findings.isEmpty()) "" else " and the ${target.findings.size} Code Check findings"
        } ?: "creates the diagram of ${target.root.name}"
        panel.add(JBLabel(
            "<html>The agent $what. It works in ${target.root.path} without asking for approval;<br>" +
                "review its changes before committing.</html>"
        ).apply { foreground = JBUI.CurrentTheme.ContextHelp.FOREGROUND }, BorderLayout.CENTER)
        panel.add(always, BorderLayout.SOUTH)
        return panel
    }

    override fun createLeftSideActions(): Array<Action> =
        arrayOf(object : AbstractAction("Prompt…") {
            override fun actionPerformed(e: ActionEvent) {
                ShowSettingsUtil.getInstance().showSettingsDialog(project, AgentConfigurable::class.java)
            }
        })

    /**
     * The combo gets the focus, so the arrow keys change the agent right away.
     */
    override fun getPreferredFocusedComponent(): ComboBox<String> = combo
}
