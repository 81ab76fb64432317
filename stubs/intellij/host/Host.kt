/*
 * The stand-in host's start (not part of the plugin): opens a folder as a project, registers what
 * the plugin's plugin.xml declares, and shows the tool windows in a plain Swing frame with an
 * editor, a Project view, a status line for background tasks and the notifications.
 */
package host

import com.intellij.ide.util.PropertiesComponent
import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ProjectUi
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.openapi.wm.impl.ToolWindowImpl
import com.intellij.util.concurrency.AppExecutorUtil
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

fun main(args: Array<String>) {
    val dir = Path.of(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
    SwingUtilities.invokeAndWait { Host.open(dir, show = true) }
}

object Host {
    private var registered = false
    private val toolWindows = mutableListOf<Element>()

    /** Opens [dir] as a project: its roots, the plugin's registrations and, when [show], its frame. */
    fun open(dir: Path, show: Boolean): Project {
        val project = project(dir)
        val ui = if (show) HostUi(project) else null
        ui?.let { project.ui = it }
        project.toolWindows[ToolWindowId.PROJECT_VIEW] = ToolWindowImpl(project, ToolWindowId.PROJECT_VIEW, ToolWindowAnchor.LEFT)
        for (tw in toolWindows) {
            val id = tw.getAttribute("id")
            val window = ToolWindowImpl(project, id, ToolWindowAnchor.valueOf(tw.getAttribute("anchor").ifEmpty { "bottom" }.uppercase()))
            project.toolWindows[id] = window
            (Class.forName(tw.getAttribute("factoryClass")).getDeclaredConstructor().newInstance() as ToolWindowFactory)
                .createToolWindowContent(project, window)
        }
        ui?.show()
        return project
    }

    /** Opens [dir] as a project without a window: its roots and the plugin's registrations. */
    fun project(dir: Path): Project {
        register()
        val project = Project(dir.toString(), dir.roots("main"), dir.roots("test"))
        ProjectManager.getInstance().openProjects += project
        LocalFileSystem.getInstance().refresh()
        return project
    }

    /** The source or test roots: src/main|test/java|kotlin folders of the project or its direct subfolders. */
    private fun Path.roots(kind: String): List<VirtualFile> =
        (listOf(this) + (Files.list(this).use { s -> s.filter { Files.isDirectory(it) && !it.fileName.toString().startsWith(".") }.sorted().toList() }))
            .flatMap { base -> listOf("java", "kotlin").map { base.resolve("src/$kind/$it") } }
            .filter { Files.isDirectory(it) }.map(::VirtualFile)

    /** Registers what plugin.xml and its optional config files declare, once. */
    @Synchronized
    private fun register() {
        if (registered) return
        registered = true
        val main = xml("META-INF/plugin.xml")
        val id = main.getElementsByTagName("id").item(0).textContent.trim()
        // Every depends element's config-file is read whether or not that dependency is installed,
        // unlike the IDE, which loads an optional dependency's config file only when its plugin is
        // present.
        val all = listOf(main) + elements(main, "depends").mapNotNull { d -> d.getAttribute("config-file").ifEmpty { null }?.let { xml("META-INF/$it") } }
        for (doc in all) for (ext in elements(doc, "extensions")) {
            val ns = ext.getAttribute("defaultExtensionNs")
            // Only four tags get special handling, and every other extension is created at once
            // through its no-argument constructor, unlike the IDE, which creates extensions lazily
            // on first use.
            for (e in ext.childNodes.let { l -> (0 until l.length).map(l::item) }.filterIsInstance<Element>()) when ("$ns.${e.tagName}") {
                "com.intellij.applicationService" -> ApplicationManager.getApplication().declared[e.getAttribute("serviceInterface")
                    .ifEmpty { e.getAttribute("serviceImplementation") }] = e.getAttribute("serviceImplementation")
                "com.intellij.applicationConfigurable" -> ShowSettingsUtil.getInstance().configurables +=
                    Class.forName(e.getAttribute("instance")).asSubclass(Configurable::class.java)
                "com.intellij.notificationGroup" -> NotificationGroupManager.getInstance().groups[e.getAttribute("id")] = NotificationGroup(e.getAttribute("id"))
                "com.intellij.toolWindow" -> toolWindows += e
                else -> ExtensionPointName.EXTENSIONS.merge("$ns.${e.tagName}",
                    listOf(Class.forName(e.getAttribute("implementation")).getDeclaredConstructor().newInstance()), List<Any>::plus)
            }
        }
        // Only the name attribute is read, prefixed with the plugin id; the IDE also accepts a
        // qualifiedName attribute taken as is, which this host does not read.
        for (ep in elements(main, "extensionPoint")) ExtensionPointName.EXTENSIONS.putIfAbsent("$id.${ep.getAttribute("name")}", emptyList())
    }

    private fun xml(name: String) = Host::class.java.classLoader.getResourceAsStream(name)!!.use {
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement
    }

    private fun elements(e: Element, tag: String) = e.getElementsByTagName(tag).let { l -> (0 until l.length).map { l.item(it) as Element } }
}

/** The project's frame: Project view and editor above the tool window, notifications and the status line below. */
private class HostUi(private val project: Project) : ProjectUi() {
    override val frame = JFrame("${project.name} - Service Visualizer host")
    private val editor = JTextArea().apply { isEditable = false; font = java.awt.Font(java.awt.Font.MONOSPACED, 0, 13) }
    private val editorTitle = JLabel(" No file open")
    private val projectView = JLabel("<html>${project.basePath}</html>")
    private val notices = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    private val status = JPanel(FlowLayout(FlowLayout.LEFT))

    fun show() {
        val left = JPanel(BorderLayout()).apply {
            add(project.toolWindows.getValue(ToolWindowId.PROJECT_VIEW).component.apply {
                (this as JPanel).add(projectView.apply { verticalAlignment = JLabel.TOP; border = BorderFactory.createEmptyBorder(6, 6, 6, 6) })
            })
        }
        val right = JPanel(BorderLayout()).apply { add(editorTitle, BorderLayout.NORTH); add(JScrollPane(editor)) }
        val top = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right).apply { dividerLocation = 260 }
        val windows = project.toolWindows.values.filter { it.id != ToolWindowId.PROJECT_VIEW }
        val bottom = JPanel(BorderLayout()).apply { windows.forEach { add(it.component) } }
        frame.contentPane = JPanel(BorderLayout()).apply {
            add(JSplitPane(JSplitPane.VERTICAL_SPLIT, top, bottom).apply { dividerLocation = 180; resizeWeight = 0.2 })
            add(JPanel(BorderLayout()).apply { add(notices, BorderLayout.NORTH); add(status, BorderLayout.SOUTH) }, BorderLayout.SOUTH)
        }
        // Closing the frame ends the whole process, where the IDE would close only the project.
        frame.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
        // Like the IDE, the host looks at the disk again when its window gains focus, and its file
        // watcher every two seconds.
        frame.addWindowFocusListener(object : WindowAdapter() {
            override fun windowGainedFocus(e: WindowEvent) = LocalFileSystem.getInstance().refresh()
        })
        javax.swing.Timer(2000) { AppExecutorUtil.getAppExecutorService().execute { LocalFileSystem.getInstance().refresh() } }.start()
        frame.setSize(1500, 950)
        frame.isVisible = true
    }

    override fun open(file: VirtualFile, offset: Int) {
        super.open(file, offset)
        editorTitle.text = " ${file.path} (read-only)"
        editor.text = String(file.contentsToByteArray())
        // The line from the offset on is selected, so that the place shows.
        val at = offset.coerceIn(0, editor.document.length)
        editor.select(at, editor.text.indexOf('\n', at).takeIf { it >= 0 } ?: editor.document.length)
        SwingUtilities.invokeLater { editor.caret.isSelectionVisible = true; editor.modelToView2D(at)?.bounds?.let(editor::scrollRectToVisible) }
    }

    override fun select(file: VirtualFile) {
        super.select(file)
        projectView.text = "<html>${project.basePath}<br><br>Selected:<br><b>${file.path}</b></html>"
    }

    override fun notify(n: Notification) {
        super.notify(n)
        notice("<b>${n.title}</b> ${n.content}", if (n.type.name == "ERROR") MessageType.ERROR.color else MessageType.INFO.color) { row ->
            n.actions.forEach { a -> row.add(JButton(a.text).apply { addActionListener { a.actionPerformed(n) } }) }
        }
    }

    override fun balloon(toolWindow: String, type: MessageType, html: String) {
        super.balloon(toolWindow, type, html)
        notice("$toolWindow: $html", type.color) {}
    }

    private fun notice(html: String, color: Color, actions: (JPanel) -> Unit) = SwingUtilities.invokeLater {
        val row = JPanel(FlowLayout(FlowLayout.LEFT)).apply { background = color }
        row.add(JLabel("<html>$html</html>"))
        actions(row)
        row.add(JButton("×").apply { addActionListener { notices.remove(row); notices.revalidate(); notices.repaint() } })
        notices.add(row)
        notices.revalidate()
    }

    override fun indicator(title: String, cancel: Boolean): ProgressIndicator {
        val line1 = JLabel(title)
        val line2 = JLabel()
        val bar = JProgressBar(0, 1000).apply { isIndeterminate = true }
        val indicator = object : ProgressIndicator() {
            override fun changed() = SwingUtilities.invokeLater {
                line1.text = text ?: title
                line2.text = text2.orEmpty()
                bar.isIndeterminate = isIndeterminate
                bar.value = (fraction * 1000).toInt()
            }
        }
        SwingUtilities.invokeLater {
            status.add(line1); status.add(bar); status.add(line2)
            if (cancel) status.add(JButton("Cancel").apply { addActionListener { indicator.cancel() } })
            status.revalidate()
        }
        return indicator
    }

    override fun taskEnded(indicator: ProgressIndicator) {
        status.removeAll()
        status.revalidate()
        status.repaint()
    }
}
