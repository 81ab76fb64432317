/*
 * Shows the findings of a CodeCheckService as a popup list and lets the user jump to one or hand
 * them to an agent. The companion's popup function builds the panel with a fresh disposable and
 * wraps it in a JBPopup. Disposing that popup then ends the listener the panel registers on the
 * check service. During construction the panel wires the row renderer, speed search, navigation
 * and toolbar, then starts the check and fills the list once. After that, every report from the
 * check triggers refresh on the UI thread.
 */
package io.github.evtaren.servicevisualizer

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.DoubleClickListener
import com.intellij.ui.ListSpeedSearch
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBList
import com.intellij.util.ui.JBUI
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import javax.swing.DefaultListModel
import javax.swing.JList

/**
 * The Code Check report as a popup list: one row per finding, icon by kind, the kind title grey,
 * the finding text bold and the detail grey. When the report covers more than one service, the
 * service leads the row in bold. A refresh button re-runs the check, a second one sends the
 * findings to the agent. A double-click or Enter jumps to the finding.
 */
class CodeCheckPanel private constructor(
    val project: Project,
    parent: Disposable,
    private val shownService: () -> String?,
) : SimpleToolWindowPanel(true, true) {

    /**
     * Project-level service whose findings, supported and checking state drive both the rows and
     * the empty-list text.
     */
    val check: CodeCheckService = project.service()
    private val model = DefaultListModel<Finding>()
    private val list = JBList(model)
    /**
     * Stays null for the whole constructor and is assigned only by the companion after the popup
     * exists, so the cancel calls do nothing before that.
     */
    private var popup: JBPopup? = null

    init {
        list.cellRenderer = object : ColoredListCellRenderer<Finding>() {
            override fun customizeCellRenderer(
                list: JList<out Finding>, f: Finding, index: Int, selected: Boolean, focus: Boolean,
            ) {
                icon = when (f.kind) {
                    Finding.Kind.NOT_ON_DIAGRAM -> AllIcons.General.Warning
                    Finding.Kind.ENDPOINT -> AllIcons.Nodes.Method
                    Finding.Kind.MISSING_SOURCE -> AllIcons.General.Error
                    Finding.Kind.NOT_ANALYSED -> AllIcons.General.Information
                }
                // The service only leads the row when the report spans several services;
                // otherwise it would repeat itself on every line.
                if (services().size > 1) {
                    append(f.service + "  ", SimpleTextAttributes.GRAYED_BOLD_ATTRIBUTES)
                }
                append(f.kind.title + ": ", SimpleTextAttributes.GRAYED_ATTRIBUTES)
                append(f.text, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
                // Three spaces separate the bold finding text from its grey detail, since the
                // renderer draws them as one run.
                append("   " + f.detail, SimpleTextAttributes.GRAYED_ATTRIBUTES)
            }
        }
        // Speed search over the item's own text and detail.
        ListSpeedSearch.installOn(list) { it.text + " " + it.detail }
        // Returning true marks the double-click as handled.
        object : DoubleClickListener() {
            override fun onDoubleClick(event: MouseEvent): Boolean {
                openSelected(); return true
            }
        }.installOn(list)
        list.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode == KeyEvent.VK_ENTER) openSelected()
            }
        })

        setContent(ScrollPaneFactory.createScrollPane(list, true))

        val actions = DefaultActionGroup(
            object : DumbAwareAction(
                "Check Again", "Compare the code with the diagrams again", AllIcons.Actions.Refresh,
            ) {
                override fun actionPerformed(e: AnActionEvent) {
                    // Only asks the service to check again; the rows change later, through the
                    // listener below, not here.
                    check.schedule(0)
                }
            },
            object : DumbAwareAction(
                "Fix with Agent…",
                "Have an AI agent update the diagram from these findings",
                Icons.AGENT,
            ) {
                // update reads the list selection, which is Swing state, so it is kept on the
                // event thread.
                override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
                override fun update(e: AnActionEvent) {
                    // Disabled when no target can be found: nothing selected with a service, no
                    // shown service, and either zero or several services in the report.
                    e.presentation.isEnabled = service() != null
                }

                override fun actionPerformed(e: AnActionEvent) {
                    // The target is read before the popup is cancelled, so it reflects the
                    // selection at the moment of the click.
                    val service = service()
                    popup?.cancel()
                    Agent.start(project, service)
                }
            },
        )
        val toolbar = ActionManager.getInstance()
            .createActionToolbar("ServiceDiagramCodeCheck", actions, true)
        // Makes the panel the source of the actions' data context.
        toolbar.targetComponent = this
        setToolbar(toolbar.component)

        // Repaint whenever the check reports, and once now for the current state.
        check.addListener(parent) {
            // The callback may arrive on any thread, so the rebuild is posted to the event thread
            // and dropped if the project was disposed meanwhile.
            ApplicationManager.getApplication().invokeLater({ refresh() }, { project.isDisposed })
        }
        check.start()
        // Fills the list and its empty text right away instead of waiting for the first report.
        refresh()
    }

    /** The service the "Fix with Agent" action targets: the selected row's, the shown one, or a
     * single service found across the report — re-derived on every invocation. */
    fun service(): String? =
        (list.selectedValue?.service ?: shownService() ?: services().singleOrNull())

    /** The distinct services across the report. */
    fun services(): Set<String?> = (check.findings ?: emptyList()).map { it.service }.toSet()

    /**
     * Rows without a file do nothing; otherwise the popup closes first and the editor opens at the
     * finding's offset.
     */
    fun openSelected() {
        val f = list.selectedValue ?: return
        val file = f.file ?: return
        popup?.cancel()
        Navigation.open(project, file, f.offset)
    }

    private fun refresh() {
        val found = check.findings
        val shown = shownService()
        // Findings of the shown service come first because false sorts before true. For example,
        // if "orders" is shown, its rows lead, and the rest follow by service name, then kind
        // order, then text.
        val sorted = (found ?: emptyList()).sortedWith(
            compareBy<Finding>({ it.service != shown }, { it.service }, { it.kind }, { it.text }),
        )
        // Rebuild the rows, keeping the selection when the same finding is still there.
        val selected = list.selectedValue
        model.clear()
        sorted.forEach { model.addElement(it) }
        // The earlier selection is matched by equality; if it is gone, the list keeps no selection
        // after the clear.
        if (selected != null) list.setSelectedValue(sorted.find { it == selected }, false)

        // Shown only when the list is empty, checked in this order: no support, a run in progress,
        // no report yet (null), and finally a finished report with no findings.
        list.emptyText.text = when {
            !check.supported -> "Code Check needs the Java plugin"
            check.checking -> "Checking the code…"
            found == null -> "Waiting for the diagrams and indexing…"
            else -> "The code and the diagrams agree"
        }
    }

    companion object {
        fun popup(project: Project, shownService: () -> String?): JBPopup {
            // Owns the panel's check-service listener for as long as the popup lives.
            val holder = Disposer.newDisposable()
            val panel = CodeCheckPanel(project, holder, shownService)
            panel.preferredSize = JBUI.size(720, 320)
            // The list gets focus when the popup opens, and the size and position are remembered
            // per project under the given key. The holder is then tied to the popup's disposal,
            // and the panel receives its popup handle.
            return JBPopupFactory.getInstance()
                .createComponentPopupBuilder(panel, panel.list)
                .setTitle("Code Check")
                .setResizable(true)
                .setMovable(true)
                .setRequestFocus(true)
                .setDimensionServiceKey(project, "ServiceDiagramCodeCheck", false)
                .createPopup()
                .also { Disposer.register(it, holder); panel.popup = it }
        }
    }
}
