/*
 * Hosts the diagram viewer, a web page from the local diagram server, in an embedded Chromium
 * browser inside a tool window, and mirrors the page's own controls as IDE actions. Data flows in
 * both directions. The page posts its state as JSON through a JS query bridge, which becomes
 * `state` on the EDT and drives every action's enabled, selected and label values. The IDE sends
 * commands back as JavaScript object literals through `command`, which drops them until a state
 * has arrived. Each main-frame load clears the state and each load end injects the bridge
 * functions again. Snapshots from the diagram service decide which page `showDiagram` loads or
 * reloads.
 */
package io.github.evtaren.servicevisualizer

import com.google.gson.Gson
import com.intellij.icons.AllIcons
import com.intellij.ide.ActivityTracker
import com.intellij.ide.BrowserUtil
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.ex.ComboBoxAction
import com.intellij.openapi.actionSystem.toolbarLayout.ToolbarLayoutStrategy
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.DumbAwareToggleAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.ColorUtil
import com.intellij.ui.IconManager
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefJSQuery
import com.intellij.util.ui.ColorIcon
import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.Dimension
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import javax.swing.Icon
import javax.swing.JComponent
import org.cef.CefSettings
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefDisplayHandlerAdapter
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.network.CefRequest

/**
 * The viewer in the tool window. The panel shows the page and sends the
 * viewer the actions the IDE asks for.
 */
internal class DiagramPanel(private val project: Project, toolWindow: ToolWindow) : SimpleToolWindowPanel(true, true) {

    /**
     * The tool window's disposable owns the browser, both queries and every listener connected
     * below, so they are all released together with the window.
     */
    private val parent = toolWindow.disposable
    private val diagrams = project.service<DiagramService>()
    internal val browser = JBCefBrowser.createBuilder().build().also { Disposer.register(parent, it) }
    /**
     * Carries the viewer's state JSON from the page to `showState`; `openQuery` below carries
     * entries the page wants opened in the editor.
     */
    private val bridge = JBCefJSQuery.create(browser).also { Disposer.register(parent, it) }
    private val openQuery = JBCefJSQuery.create(browser).also { Disposer.register(parent, it) }
    /**
     * Application-level properties, so the last legend and minimap choice carries over to every
     * project and every URL built by `viewerUrl`.
     */
    private val props = PropertiesComponent.getInstance()

    /** What the viewer last reported; null until it is loaded. */
    internal var state: ViewerState? = null
        /**
         * Written only by `showState`, on the EDT.
         */
        private set

    /** The model the viewer shows. */
    val shownModel: String?
        get() = state?.model

    private val codeCheck = project.service<CodeCheckService>()

    /** The title-bar actions: reload, open in browser and settings. */
    private val diagramActions: List<AnAction> = listOf(object : DumbAwareAction(
        "Reload from Files", "Read the project's .c4 files again", AllIcons.Actions.Refresh
    ) {
        // The page follows the refresh through the diagram listener registered in init, which
        // calls `showDiagram`.
        override fun actionPerformed(e: AnActionEvent) = diagrams.refresh(0)
    }, object : DumbAwareAction(
        "Open in Browser", "Open this diagram in the default browser", AllIcons.General.Web
    ) {
        // Opens the shown model's page, or the server's base address while no viewer state exists.
        override fun actionPerformed(e: AnActionEvent) = BrowserUtil.browse(
            state?.let { diagrams.server.modelUrl(it.model) } ?: diagrams.server.base
        )
    }, object : DumbAwareAction(
        "Settings…",
        "Service Visualizer settings: agent, prompts, diagram skills, Code Check and flow order",
        AllIcons.General.Settings
    ) {
        override fun actionPerformed(e: AnActionEvent) {
            ShowSettingsUtil.getInstance().showSettingsDialog(project, AgentConfigurable::class.java)
        }
    })

    init {
        setContent(browser.component)
        // Pinch gestures become viewer commands; `command` discards them while nothing is loaded.
        MacTrackpad.pinch(browser.component) { x, y, f -> command("{type:'pinch',x:$x,y:$y,f:$f}") }
        // Falls back to the browser component when the CEF UI component is not a JComponent; the
        // lambda returns whether the wheel event was forwarded, which is false while no viewer
        // state exists.
        MacTrackpad.wheel((browser.cefBrowser.uiComponent as? JComponent) ?: browser.component) { ev ->
            if (state == null) {
                false
            } else {
                command("{type:'wheel',x:${ev.x},y:${ev.y},dx:${ev.dx},dy:${ev.dy}," +
                    "ctrl:${ev.ctrl},meta:${ev.meta},touch:${ev.touch}}")
                true
            }
        }
        // A flow-order change made in settings is pushed into the open viewer; the connection ends
        // with the tool window.
        ApplicationManager.getApplication().messageBus.connect(parent)
            .subscribe(FlowSortListener.TOPIC, FlowSortListener { command("{type:'sort',by:'${it.id}'}") })

        // JSON that fails to parse yields a null state, which is treated like an unloaded viewer.
        // The expiry condition drops the update once the project is disposed, and returning null
        // sends no reply to the page.
        bridge.addHandler { json ->
            val s = runCatching { Gson().fromJson(json, ViewerState::class.java) }.getOrNull()
            ApplicationManager.getApplication().invokeLater({ showState(s) }) { project.isDisposed }
            null
        }
        // The entry is ignored while no model is shown, because navigation needs the model name.
        openQuery.addHandler { entry ->
            state?.model?.let { Navigation.openSource(project, it, entry) }
            null
        }
        browser.jbCefClient.addLoadHandler(object : CefLoadHandlerAdapter() {
            override fun onLoadStart(b: CefBrowser, frame: CefFrame, type: CefRequest.TransitionType) {
                // Every main-frame navigation clears the state, so actions disable and commands
                // are dropped until the new page reports.
                if (frame.isMain) ApplicationManager.getApplication().invokeLater({ showState(null) }) { project.isDisposed }
            }
            override fun onLoadEnd(b: CefBrowser, frame: CefFrame, httpStatusCode: Int) {
                // Subframe loads are skipped so the bridge is injected once per page.
                if (!frame.isMain) return
                // `inject` yields JavaScript that sends the variable `s` through the query, with
                // empty success and failure callbacks. Wrapping it in arrow functions gives the
                // page `svIdePost(json)` and `svIdeOpen(entry)`, and the 'sv-ide' event signals
                // that both now exist.
                val post = bridge.inject("s", "function(r) {}", "function(c, m) {}")
                val open = openQuery.inject("s", "function(r) {}", "function(c, m) {}")
                b.executeJavaScript(
                    "window.svIdePost = s => { $post }; window.svIdeOpen = s => { $open }; dispatchEvent(new Event('sv-ide'));",
                    b.url, 0
                )
            }
            override fun onLoadError(b: CefBrowser, frame: CefFrame, code: CefLoadHandler.ErrorCode,
                text: String, url: String) {
                // Only main-frame failures are logged, because those leave the panel without a
                // viewer.
                if (frame.isMain) LOG.warn("Viewer did not load $url: $code $text")
            }
        }, browser.cefBrowser)
        // The page's console goes to the IDE log: errors and fatal messages as warnings,
        // everything else at debug level. Returning false keeps CEF's default handling.
        browser.jbCefClient.addDisplayHandler(object : CefDisplayHandlerAdapter() {
            override fun onConsoleMessage(b: CefBrowser, level: CefSettings.LogSeverity, message: String,
                source: String, line: Int): Boolean {
                val text = "Viewer console: $message ($source:$line)"
                if (level == CefSettings.LogSeverity.LOGSEVERITY_ERROR || level == CefSettings.LogSeverity.LOGSEVERITY_FATAL) {
                    LOG.warn(text)
                } else {
                    LOG.debug(text)
                }
                return false
            }
        }, browser.cefBrowser)

        // The viewer's controls, as toolbar actions; the diagram actions go
        // to the title bar.
        val viewer = viewerActions()
        // Built once and then moved between the tab row and the panel by `place`.
        val toolbar = ActionManager.getInstance()
            .createActionToolbar("ServiceDiagram", DefaultActionGroup(viewer), true)
        // Actions on the toolbar take their data context from this panel.
        toolbar.targetComponent = this
        toolbar.layoutStrategy = ToolbarLayoutStrategy.WRAP_STRATEGY
        toolWindow.setTitleActions(diagramActions)
        // On a wide panel the viewer controls go into the tab row; on a
        // narrow one they get their own wrapping toolbar.
        var inTitle: Boolean? = null
        // Acts only when the panel crosses the threshold. At scale 1, a width of 1300 puts the
        // controls in the tab row and removes the toolbar; shrinking to 1000 clears the tab
        // actions and shows the wrapping toolbar.
        val place = {
            val wide = width >= JBUI.scale(TITLE_BAR_MIN_WIDTH)
            if (wide != inTitle) {
                inTitle = wide
                (toolWindow as? ToolWindowEx)?.setTabActions(*(if (wide) viewer else emptyList()).toTypedArray())
                setToolbar(if (wide) null else toolbar.component)
            }
        }
        place()
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) = place()
        })
        // The status page shows until a snapshot leads `showDiagram` to something better.
        browser.loadURL(diagrams.server.statusUrl)
        // Listener calls are moved onto the EDT and skipped once the project is disposed.
        diagrams.addListener(parent) {
            ApplicationManager.getApplication().invokeLater({ showDiagram() }) { project.isDisposed }
        }
        diagrams.start()
        // A snapshot that already exists is shown at once instead of waiting for the next listener
        // call.
        if (diagrams.snapshot != null) showDiagram()
        // Bumping the activity tracker makes toolbars run `update` again, so the Code Check and
        // agent buttons pick up new findings.
        codeCheck.addListener(parent) { ActivityTracker.getInstance().inc() }
        codeCheck.start()
    }

    /**
     * Persists the legend and minimap flags only from a real state, so clearing the state on a
     * page load keeps the stored choices.
     */
    private fun showState(s: ViewerState?) {
        state = s
        if (s != null) {
            props.setValue(LEGEND_KEY, s.legend)
            props.setValue(MAP_KEY, s.map)
        }
        ActivityTracker.getInstance().inc()
    }

    internal fun command(js: String) {
        // Commands sent before the viewer reports are dropped, and `window.svCommand &&` skips
        // pages that define no command function.
        if (state == null) return
        browser.cefBrowser.executeJavaScript(
            "window.svCommand && svCommand($js)", browser.cefBrowser.url, 0
        )
    }

    /**
     * With the legend on and the minimap off, the parameters read `&ide=1&legend=1&map=0&sort=`
     * followed by the configured flow-order id.
     */
    internal fun viewerUrl(name: String) =
        "${diagrams.server.modelUrl(name)}&ide=1&legend=${if (props.getBoolean(LEGEND_KEY)) 1 else 0}" +
            "&map=${if (props.getBoolean(MAP_KEY)) 1 else 0}&sort=${AgentSettings.get().flowSort.id}"

    /** Everything the viewer can do, as the IDE's own controls. */
    private fun viewerActions(): List<AnAction> {
        // The order of this list is the order of the controls on the toolbar and in the tab row.
        return listOf(
            ServiceCombo(),
            FlowCombo(),
            object : ViewerAction("Previous Flow", "Highlight the previous flow ([)", AllIcons.Actions.Back) {
                // Stepping sends d of -1 or 1; both step buttons are enabled only while the viewer
                // reports at least one flow.
                override fun actionPerformed(e: AnActionEvent) = command("{type:'step',d:-1}")
                override fun update(e: AnActionEvent) {
                    e.presentation.isEnabled = state?.flows?.isNotEmpty() == true
                }
            },
            object : ViewerAction("Next Flow", "Highlight the next flow (])", AllIcons.Actions.Forward) {
                override fun actionPerformed(e: AnActionEvent) = command("{type:'step',d:1}")
                override fun update(e: AnActionEvent) {
                    e.presentation.isEnabled = state?.flows?.isNotEmpty() == true
                }
            },
            Separator.create(),
            LevelAction(1, "Overview"),
            object : LevelAction(2, "Components") {
                // The level 2 label follows the viewer: "Modules" when the state's `modules` flag
                // is true, "Components" otherwise.
                override fun update(e: AnActionEvent) {
                    super.update(e)
                    val modules = state?.modules == true
                    e.presentation.text = if (modules) "Modules" else "Components"
                    e.presentation.description =
                        "Fly to the ${if (modules) "Modules" else "Components"} level (2)"
                }
            },
            LevelAction(3, "Details"),
            Separator.create(),
            object : ViewerAction("Zoom Out", "Zoom out (-)", AllIcons.General.ZoomOut) {
                // The factors are reciprocal, 1 / 1.6 = 0.625 and 1.6, so one zoom out followed by
                // one zoom in returns to the same scale.
                override fun actionPerformed(e: AnActionEvent) = command("{type:'zoom',f:${1 / ZOOM_STEP}}")
            },
            object : ViewerAction("Zoom In", "Zoom in (+)", AllIcons.General.ZoomIn) {
                override fun actionPerformed(e: AnActionEvent) = command("{type:'zoom',f:$ZOOM_STEP}")
            },
            Separator.create(),
            TextToggle("Legend", "Show the legend: link types and node shapes", { it.legend }) {
                command("{type:'legend',on:$it}")
            },
            TextToggle("Map", "Show the minimap (M)", { it.map }) {
                command("{type:'map',on:$it}")
            },
            Separator.create(),
            CodeCheckAction(),
            AgentAction()
        )
    }

    /**
     * Picks the lightest update that works. If the URL's model is still in the snapshot, or its
     * repository now has a build error, the page gets an 'sv-reload' event in place. Otherwise the
     * first model is loaded, the status page is reloaded, or the status page is opened.
     */
    private fun showDiagram() {
        val snap = diagrams.snapshot ?: return
        val url = browser.cefBrowser.url.orEmpty()
        val shown = currentModel(url)
        when {
            shown != null && shown in snap.models ->
                browser.cefBrowser.executeJavaScript("dispatchEvent(new Event('sv-reload'))", url, 0)
            shown != null && diagrams.knownRepo(shown)?.let { it in snap.errors } == true ->
                browser.cefBrowser.executeJavaScript("dispatchEvent(new Event('sv-reload'))", url, 0)
            snap.names.isNotEmpty() -> browser.loadURL(viewerUrl(snap.names.first()))
            url.endsWith("/status.html") -> browser.cefBrowser.reload()
            else -> browser.loadURL(diagrams.server.statusUrl)
        }
        ActivityTracker.getInstance().inc()
    }

    /**
     * Returns null for pages outside the server and for the status page. For "…?model=a%20b&ide=1"
     * the first complete `model=` pair gives "a b"; a URL that fails to parse also gives null.
     */
    private fun currentModel(url: String): String? {
        val base = diagrams.server.base
        if (!url.startsWith(base) || "/status.html" in url) return null
        return runCatching { URI(url).rawQuery }.getOrNull()?.split('&')
            ?.map { it.split('=', limit = 2) }
            ?.firstOrNull { it[0] == "model" && it.size == 2 }
            ?.let { URLDecoder.decode(it[1], StandardCharsets.UTF_8) }
    }

    private abstract inner class ViewerAction(text: String, description: String, icon: Icon?) : DumbAwareAction(text, description, icon) {
        /**
         * Runs on the EDT because it reads `state`, which is written there.
         */
        override fun getActionUpdateThread() = ActionUpdateThread.EDT
        override fun update(e: AnActionEvent) {
            // Every viewer control stays disabled until the page has reported.
            e.presentation.isEnabled = state != null
        }
    }

    /** A toggle shown with its name on the toolbar. */
    private open inner class TextToggle(text: String, description: String,
        private val selected: (ViewerState) -> Boolean, private val set: (Boolean) -> Unit)
        : DumbAwareToggleAction(text, description, null) {
        init {
            templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
        }

        override fun getActionUpdateThread() = ActionUpdateThread.EDT
        /**
         * Unselected while no viewer state exists.
         */
        override fun isSelected(e: AnActionEvent) = state?.let(selected) ?: false
        /**
         * Only sends the command; the selection changes when the viewer reports its new state.
         */
        override fun setSelected(e: AnActionEvent, on: Boolean) = set(on)
        override fun update(e: AnActionEvent) {
            super.update(e)
            e.presentation.isEnabled = state != null
        }
    }

    /**
     * Selected when the reported level matches. Either toggle direction sends the same command, so
     * clicking the active level flies there again.
     */
    private open inner class LevelAction(private val level: Int, text: String)
        : TextToggle(text, "Fly to the $text level ($level)", { it.level == level },
        { command("{type:'level',n:$level}") })

    /** Shows the Code Check findings in a popup. */
    private inner class CodeCheckAction : DumbAwareAction("Code Check") {
        init {
            templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
        }

        override fun getActionUpdateThread() = ActionUpdateThread.EDT

        override fun update(e: AnActionEvent) {
            val p = e.presentation
            // Hidden entirely when Code Check is not supported.
            p.isVisible = codeCheck.supported
            val findings = codeCheck.findings
            val count = findings?.size ?: 0
            p.text = if (count > 0) "Code Check ($count)" else "Code Check"
            // The order matters. A running check wins, null means no result yet, an empty list
            // means agreement, and a warning needs at least one finding other than NOT_ANALYSED.
            // The count in the text still includes NOT_ANALYSED findings.
            p.icon = when {
                codeCheck.checking -> AnimatedIcon.Default.INSTANCE
                findings == null -> AllIcons.General.Information
                findings.isEmpty() -> AllIcons.General.InspectionsOK
                findings.any { it.kind != Finding.Kind.NOT_ANALYSED } -> AllIcons.General.Warning
                else -> AllIcons.General.Information // only findings that were not analysed
            }
            p.description = when {
                codeCheck.checking -> "Checking the code against the diagrams…"
                findings == null -> "Waiting for the diagrams and indexing"
                findings.isEmpty() -> "The code and the diagrams agree"
                else -> "$count differences between the code and the diagrams — click to see them"
            }
        }

        override fun actionPerformed(e: AnActionEvent) {
            // The popup gets a supplier for the model rather than its current value. It opens
            // under the clicked toolbar component, or in the focus centre when the event has none.
            val popup = CodeCheckPanel.popup(project) { state?.model }
            (e.inputEvent?.component as? JComponent)?.let { popup.showUnderneathOf(it) }
                ?: popup.showInFocusCenter()
        }
    }

    /** Has an AI agent create or update the open diagram. */
    private inner class AgentAction : DumbAwareAction("Update with Agent", null, Icons.AGENT) {
        init {
            templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
        }

        /**
         * The badged icon is built on first use and then reused.
         */
        private val agentWithBadge by lazy {
            IconManager.getInstance().withIconBadge(Icons.AGENT, JBUI.CurrentTheme.IconBadge.WARNING)
        }

        /**
         * The update runs on a background thread.
         */
        override fun getActionUpdateThread() = ActionUpdateThread.BGT

        override fun update(e: AnActionEvent) {
            val p = e.presentation
            val model = state?.model
            val running = Agent.isRunning(project, model)
            // Counts only findings other than NOT_ANALYSED, and counts 0 when no model is shown.
            val deviations = model?.let { m -> codeCheck.findings(m).count { it.kind != Finding.Kind.NOT_ANALYSED } } ?: 0
            // Disabled while an agent runs for this project and model, so a second run cannot
            // start on top of it.
            p.isEnabled = !running
            p.text = when {
                running -> "Agent running…"
                model == null -> "Create with Agent"
                else -> "Update with Agent"
            }
            p.icon = when {
                running -> AnimatedIcon.Default.INSTANCE
                deviations > 0 -> agentWithBadge
                else -> Icons.AGENT
            }
            p.description = when {
                running -> "An AI agent is working on the diagram; the progress is in the status bar"
                model == null -> "Have an AI agent (Claude Code, Copilot CLI, Codex or Junie) create the diagram from the code"
                // One deviation reads "finding"; three read "findings".
                deviations > 0 -> "Fix $deviations Code Check finding${if (deviations > 1) "s" else ""} of $model with an AI agent (Claude Code, Copilot CLI, Codex or Junie)"
                else -> "Have an AI agent (Claude Code, Copilot CLI, Codex or Junie) update the diagram of $model from the code"
            }
        }

        /**
         * A null model starts the agent in create mode, which matches the "Create with Agent"
         * text.
         */
        override fun actionPerformed(e: AnActionEvent) = Agent.start(project, state?.model)
    }

    /** The flow highlighter; ] / [ step through the same list. */
    private inner class FlowCombo : ComboBoxAction(), DumbAware {
        override fun getActionUpdateThread() = ActionUpdateThread.EDT

        override fun update(e: AnActionEvent) {
            val s = state
            // Hidden until the viewer reports at least one flow.
            e.presentation.isVisible = s?.flows?.isNotEmpty() == true
            // The highlighted flow is the one whose id matches the state's `flow`; when none
            // matches, the combo shows "No flow".
            val shown = s?.flows?.firstOrNull { it.id == s.flow }
            e.presentation.text = shown?.let(::label) ?: "No flow"
            e.presentation.icon = shown?.let(::dot) ?: EMPTY_DOT
            e.presentation.description =
                "Highlight a flow ([ and ] step through them)"
        }

        override fun createComboBoxButton(presentation: Presentation): ComboBoxButton {
            // Give the button room for the longest flow name.
            return object : ComboBoxButton(this, presentation) {
                /**
                 * Widens the button by the gap between the widest label and the current text, "No
                 * flow" included. If the current text measures 60 px and the widest 140 px, 80 px
                 * are added, so the button keeps its size when the selection changes.
                 */
                override fun getPreferredSize(): Dimension {
                    val size = super.getPreferredSize()
                    val labels = state?.flows?.map(::label).orEmpty() + "No flow"
                    val fm = getFontMetrics(font)
                    size.width += labels.maxOf { fm.stringWidth(it) } - fm.stringWidth(text.orEmpty())
                    return size
                }
            }
        }

        override fun createPopupActionGroup(button: JComponent, context: DataContext): DefaultActionGroup {
            // Without a viewer state the popup is empty.
            val s = state ?: return DefaultActionGroup()
            return DefaultActionGroup().apply {
                // A null id clears the highlight.
                add(object : DumbAwareAction("No flow", "Show the whole diagram", EMPTY_DOT) {
                    override fun actionPerformed(e: AnActionEvent) = command("{type:'flow',id:null}")
                })
                addSeparator()
                // The first six flows show the shortcut keys 4 to 9: index 0 shows (4), index 5
                // shows (9), and later flows show none.
                s.flows?.forEachIndexed { i, f ->
                    val shortcut = if (i < 6) "  (${i + 4})" else ""
                    val label = "${label(f)}$shortcut"
                    val description = (if (f.dead) "Unused · " else "") + "${f.steps} steps"
                    add(object : DumbAwareAction(label, description, dot(f)) {
                        // Gson quotes and escapes the id, so it becomes a valid JavaScript string
                        // literal inside the command.
                        override fun actionPerformed(e: AnActionEvent) = command("{type:'flow',id:${Gson().toJson(f.id)}}")
                    })
                }
            }
        }

        // Unused flows are marked with a cross.
        internal fun label(f: ViewerState.Flow) = if (f.dead) "✕ ${f.label}" else f.label

        /**
         * A missing or unparsable colour falls back to grey.
         */
        private fun dot(f: ViewerState.Flow) = ColorIcon(JBUI.scale(10),
            runCatching { ColorUtil.fromHex(f.color.orEmpty()) }.getOrDefault(Color.GRAY))
    }

    /** The service selector. */
    private inner class ServiceCombo : ComboBoxAction(), DumbAware {
        override fun getActionUpdateThread() = ActionUpdateThread.EDT

        override fun update(e: AnActionEvent) {
            val s = state
            val snap = diagrams.snapshot
            // Hidden until the viewer has loaded a model.
            e.presentation.isVisible = s != null
            // Falls back to the model name when the viewer reports no title.
            e.presentation.text = s?.title ?: s?.model
            // `listOfNotNull` drops a missing subtitle, leaving just "Switch service".
            e.presentation.description = listOfNotNull(s?.subtitle, "Switch service").joinToString(" · ")
            e.presentation.icon = AllIcons.Nodes.Module
            // Enabled only when there is another model to switch to or a build error to list.
            e.presentation.isEnabled = snap != null && (snap.names.size > 1 || snap.errors.isNotEmpty())
        }

        override fun createPopupActionGroup(button: JComponent, context: DataContext): DefaultActionGroup {
            val snap = diagrams.snapshot ?: return DefaultActionGroup()
            return DefaultActionGroup().apply {
                // Names are listed alphabetically, with a check mark on the model being shown.
                snap.names.sorted().forEach { name ->
                    val icon = if (name == state?.model) AllIcons.Actions.Checked else null
                    add(object : DumbAwareAction(name, null, icon) {
                        // Loads a whole page, so `onLoadStart` clears the state until the new
                        // model reports.
                        override fun actionPerformed(e: AnActionEvent) = browser.loadURL(viewerUrl(name))
                    })
                }
                // Repositories whose model fails to build are listed under their own heading as
                // disabled items, with the error message as the description.
                if (snap.errors.isNotEmpty()) addSeparator("Do not build")
                snap.errors.forEach { (repo, msg) ->
                    add(object : DumbAwareAction("$repo: model does not build", msg, AllIcons.General.Error) {
                        // This item only disables itself, so its update can run on a background
                        // thread.
                        override fun getActionUpdateThread() = ActionUpdateThread.BGT
                        override fun actionPerformed(e: AnActionEvent) {}
                        override fun update(e: AnActionEvent) {
                            e.presentation.isEnabled = false
                        }
                    })
                }
            }
        }
    }

    private companion object {
        /**
         * Keys in the application-level properties that `showState` writes and `viewerUrl` reads.
         */
        const val LEGEND_KEY = "service.visualizer.legend"
        const val MAP_KEY = "service.visualizer.map"
        const val ZOOM_STEP = 1.6
        /** From this width on, the viewer controls go into the tab row. */
        const val TITLE_BAR_MIN_WIDTH = 1250
        /** Hollow grey dot for "No flow". */
        private val EMPTY_DOT = ColorIcon(JBUI.scale(10), Color.GRAY, true)
    }
}
