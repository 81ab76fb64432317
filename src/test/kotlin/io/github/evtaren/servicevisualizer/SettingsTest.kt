/*
 * Tests SkillKit.install on a temp home and the status text that skillsStatus() builds from it. It
 * also fills the fields of the AgentConfigurable page on the Swing thread and applies it. That
 * apply should trim and store the values in AgentSettings and publish the new FlowSort once on the
 * application message bus. A second apply with a bad path must be refused.
 */
package io.github.evtaren.servicevisualizer

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBTextField
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SettingsTest {
    @TempDir
    lateinit var home: Path

    @Test
    fun `install links the skills for each agent home, keeps a foreign one and replaces broken links and stamped copies`() {
        // This skill folder holds its own SKILL.md and no marker file, so install must keep it.
        val foreign = Fixtures.write(home, ".claude/skills/service-diagram/SKILL.md", "mine").parent
        val broken = home.resolve(".claude/skills/service-diagram-update")
        // A link to a path that does not exist must be replaced.
        Files.createSymbolicLink(broken, home.resolve("nowhere"))
        // The .service-visualizer-kit marker makes this folder a stamped copy, which install
        // replaces.
        Fixtures.write(home, ".codex/skills/service-diagram-check/.service-visualizer-kit", "")
        Fixtures.write(home, ".codex/skills/service-diagram-check/SKILL.md", "old copy")
        assertTrue(SkillKit.agentHomes(home).containsAll(listOf(".claude", ".codex")))

        val result = SkillKit.install(home, listOf(".claude", ".codex"))
        assertEquals(listOf(foreign), result.kept)
        // Two homes and one kept folder leave 5 links, which fits three skills per home minus the
        // kept one.
        assertEquals(5, result.linked.size)
        for (link in result.linked) {
            assertTrue(Files.isSymbolicLink(link), "$link")
            // Each link leads to a SKILL.md whose front matter names the link's folder.
            assertTrue(Files.readString(link.resolve("SKILL.md")).startsWith("---\nname: ${link.fileName}\n"))
        }
        assertEquals(SkillKit.Source.OTHER, SkillKit.source(".claude", "service-diagram", home))
        assertEquals(SkillKit.Source.KIT, SkillKit.source(".claude", "service-diagram-update", home))
        // .junie has no skill folder, so the result is MISSING.
        assertEquals(SkillKit.Source.MISSING, SkillKit.source(".junie", "service-diagram", home))

        val userHome = System.getProperty("user.home")
        // skillsStatus() looks up agent homes under user.home, so that is swapped to the temp home
        // and put back in finally.
        System.setProperty("user.home", home.toString())
        try {
            val status = skillsStatus()
            // Claude's sources are OTHER and KIT, with no MISSING, so it reads "your own copy";
            // Codex has only KIT, so it reads "from the plugin".
            assertTrue(status.contains("Claude Code: installed (your own copy)<br>Codex: installed from the plugin"), status)
        } finally {
            System.setProperty("user.home", userHome)
        }
    }

    /**
     * This lists the component and all its descendants, depth first.
     */
    private fun Component.tree(): List<Component> = listOf(this) + ((this as? Container)?.components.orEmpty().flatMap { it.tree() })

    private inline fun <reified T> Component.all(): List<T> = tree().filterIsInstance<T>()

    @Test
    fun `applying the page writes the settings and publishes a new flow order`() {
        val settings = AgentSettings.get()
        settings.flowSort = FlowSort.NAME
        val heard = mutableListOf<FlowSort>()
        val connection = Disposer.newDisposable()
        // The listener is tied to a disposable, and disposing it stops later events from reaching
        // heard.
        ApplicationManager.getApplication().messageBus.connect(connection).subscribe(FlowSortListener.TOPIC, FlowSortListener { heard += it })
        SwingUtilities.invokeAndWait {
            val page = AgentConfigurable()
            val root = page.createComponent()
            val paths = root.all<TextFieldWithBrowseButton>()
            // This leaves the JBTextFields that are not the text field inside a browse field;
            // index 0 is Claude's args, as the asserts on CLAUDE show.
            val args = root.all<JBTextField>().filter { f -> paths.none { it.textField === f } }
            val (create, update) = root.all<JTextArea>()
            // The second combo box on the page is the flow order.
            val flowSort = root.all<ComboBox<*>>()[1]
            // The blanks around "/bin/sh" are trimmed on apply.
            paths[0].text = "  /bin/sh "
            args[0].text = " --model x "
            // A create prompt equal to the default apart from a trailing newline is stored as
            // null.
            create.text = AgentSettings.DEFAULT_CREATE + "\n"
            update.text = "Update {service}"
            flowSort.selectedItem = FlowSort.SIZE
            assertTrue(page.isModified())
            page.apply()
            // /usr is a folder, so apply refuses it with the message checked below, and COPILOT's
            // path stays "".
            paths[1].text = "/usr"
            val refused = assertThrows(ConfigurationException::class.java) { page.apply() }
            assertEquals("Not an executable file; leave it blank to find the command on the PATH", refused.message)
        }
        Disposer.dispose(connection)
        assertEquals("/bin/sh", settings.path(Agent.Cli.CLAUDE))
        assertEquals("--model x", settings.args(Agent.Cli.CLAUDE))
        assertEquals(null, settings.state.createPrompt)
        assertEquals("Update {service}", settings.updatePrompt)
        // Exactly one event arrives, from the first apply.
        assertEquals(listOf(FlowSort.SIZE), heard)
        assertEquals("", settings.path(Agent.Cli.COPILOT))
    }
}
