/*
 * Opens one shown project for the whole class and finds its DiagramPanel in the tool window. It
 * waits until the page reports a first model, then drives the page through IDE buttons, file
 * changes and a JavaScript click, waiting each time for the reported ViewerState. The flow order
 * is set to SIZE before the project opens. The panel is shared by all tests, so one test's button
 * presses change the state that later tests find.
 */
package io.github.evtaren.servicevisualizer

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import host.Host
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.AbstractButton
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The Service Diagram tool window as plugin.xml's factory makes it, in the host's frame; one browser for all. */
class ToolWindowTest {
    companion object {
        /**
         * One temp folder serves every test and is not removed by JUnit.
         */
        private val dir: Path = Files.createTempDirectory("tool-window")
        private lateinit var project: Project
        private lateinit var panel: DiagramPanel

        @BeforeAll
        @JvmStatic
        fun open() {
            AgentSettings.get().flowSort = FlowSort.SIZE
            Fixtures.repos(dir)
            SwingUtilities.invokeAndWait { project = Host.open(dir, show = true) }
            // The cast fails if the single content of the tool window is not a DiagramPanel.
            panel = project.toolWindows.getValue(Navigation.DIAGRAM_TOOL_WINDOW).contentManager.contents.single().component as DiagramPanel
            Fixtures.waitFor("the first model") { panel.state }
        }

        @AfterAll
        @JvmStatic
        fun close() = SwingUtilities.invokeAndWait { project.ui.frame?.dispose(); project.close() }
    }

    private fun Component.tree(): List<Component> = listOf(this) + ((this as? Container)?.components.orEmpty().flatMap { it.tree() })

    /** Clicks the IDE control named [text] once it is enabled. */
    private fun press(text: String) {
        // This polls for the first showing, enabled button whose text equals text exactly, in tree
        // order.
        val button = Fixtures.waitFor(text) {
            project.ui.frame!!.tree().filterIsInstance<AbstractButton>().firstOrNull { it.isShowing && it.isEnabled && it.text == text }
        }
        SwingUtilities.invokeAndWait { button.doClick() }
    }

    /**
     * This polls panel.state through value; callers use takeIf to wait for one exact value.
     */
    private fun <T : Any> reported(what: String, value: (ViewerState) -> T?) = Fixtures.waitFor(what) { panel.state?.let(value) }

    @Test
    fun `the host's tool window holds the DiagramPanel that plugin_xml's factory made`() {
        val window = project.toolWindows.getValue("Service Diagram")
        assertTrue(window.contentManager.contents.single().component === panel)
        assertTrue(panel.isShowing)
    }

    @Test
    fun `the page reports the first model with its flows in the requested order, at level 1`() {
        val state = panel.state!!
        assertEquals("shop" to "Shop", state.model to state.title)
        // With SIZE order, checkout's 3 steps come first; of the two one-step flows, audit comes
        // before refund, which is dead.
        assertEquals(listOf("checkout" to 3, "audit" to 1, "refund" to 1), state.flows.map { it.id to it.steps })
        assertEquals(true, state.flows.last().dead)
        assertEquals(1, state.level)
    }

    @Test
    fun `level, flow and legend controls change the reported state`() {
        // Details sets level 3, Components level 2 and Overview level 1.
        press("Details")
        reported("level 3") { it.level.takeIf { l -> l == 3 } }
        // With no flow chosen, Next Flow picks checkout.
        press("Next Flow")
        assertEquals("checkout", reported("a flow") { it.flow })
        press("Legend")
        reported("the legend") { it.legend.takeIf { on -> on } }
        press("Overview")
        reported("level 1") { it.level.takeIf { l -> l == 1 } }
    }

    @Test
    fun `a change of the files reloads the page at the same level`() {
        press("Components")
        reported("level 2") { it.level.takeIf { l -> l == 2 } }
        // The title change is written to disk and the file system refreshed; the reloaded page
        // must keep level 2.
        Files.writeString(dir.resolve("shop/docs/architecture/shop.c4"), Fixtures.SHOP.replace("service 'Shop'", "service 'Shop 2'"))
        VfsUtil.markDirtyAndRefresh(false, true, true)
        reported("the new title") { it.title?.takeIf { t -> t == "Shop 2" } }
        assertEquals(2, panel.state!!.level)
    }

    @Test
    fun `a click on an element opens its source in the editor`() {
        press("Components")
        reported("level 2") { it.level.takeIf { l -> l == 2 } }
        val browser = panel.browser.cefBrowser
        // The script sends a click to the shop.api element, which opens the file from its first
        // source entry.
        browser.executeJavaScript("document.querySelector('[data-id=\"shop.api\"]').dispatchEvent(new MouseEvent('click'))", browser.url, 0)
        val (file, offset) = Fixtures.waitFor("the editor") { project.ui.opened.firstOrNull() }
        assertEquals(dir.resolve("shop/src/main/java/com/shop/OrderController.java").toString(), file.path)
        // The file opens at offset 0.
        assertEquals(0, offset)
        assertTrue(panel.state!!.model == "shop")
    }

    @Test
    fun `a project without diagrams shows the status page`() {
        lateinit var empty: Project
        // A second project, in an empty folder with no diagrams, is closed in finally even if the
        // wait fails.
        SwingUtilities.invokeAndWait { empty = Host.open(Files.createTempDirectory("no-diagrams"), show = true) }
        try {
            val other = empty.toolWindows.getValue(Navigation.DIAGRAM_TOOL_WINDOW).contentManager.contents.single().component as DiagramPanel
            Fixtures.waitFor("the status page") { other.browser.cefBrowser.url?.takeIf { it.endsWith("/status.html") } }
        } finally {
            SwingUtilities.invokeAndWait { empty.ui.frame?.dispose(); empty.close() }
        }
    }
}
