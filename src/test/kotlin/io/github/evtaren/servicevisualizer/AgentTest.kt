/*
 * Runs the agent runner against a script and checks four things: the log it writes, how output is
 * split into lines, the update prompt built from findings, and how single lines are parsed. Before
 * each test, user.home points to a temp home that has a SKILL.md for every SkillKit skill under
 * .claude/skills, and the settings start from an empty update prompt and empty Claude args. run()
 * needs a certain order: start DiagramService, wait for its snapshot, pin the Claude path in the
 * settings, then start the agent on the Swing thread. It then waits for the notification and for
 * Agent.running to be empty before it reads the log file.
 */
package io.github.evtaren.servicevisualizer

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile
import host.Host
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AgentTest {
    @TempDir
    lateinit var dir: Path
    /**
     * Read when the test instance is built, before skills() changes it, so restore() can put back
     * the real home.
     */
    private val userHome = System.getProperty("user.home")

    @BeforeEach
    fun skills() {
        val home = dir.resolve("home")
        // Each SKILL.md holds only front matter with the skill's name.
        SkillKit.SKILLS.forEach { Fixtures.write(home, ".claude/skills/$it/SKILL.md", "---\nname: $it\n---") }
        // Anything that reads user.home during the test now sees the temp home; restore() undoes
        // this after each test.
        System.setProperty("user.home", home.toString())
        // The prompt and args are cleared so the command line asserted later carries no text left
        // from earlier settings.
        AgentSettings.get().apply { updatePrompt = ""; setArgs(Agent.Cli.CLAUDE, "") }
    }

    @AfterEach
    fun restore() {
        System.setProperty("user.home", userHome)
    }

    /** Runs the agent [cli] pinned in the settings on the shop and returns the notification's title and the log. */
    private fun run(cli: Path): Pair<String, String> {
        val project = Host.project(Fixtures.repos(dir.resolve("p")))
        project.service<DiagramService>().start()
        // The agent is started only after the diagram service has a snapshot.
        Fixtures.waitFor("the snapshot") { project.service<DiagramService>().snapshot }
        // agent = "CLAUDE" picks the entry whose path was just set to cli.
        AgentSettings.get().apply { setPath(Agent.Cli.CLAUDE, cli.toString()); agent = "CLAUDE"; ask = false }
        // invokeAndWait returns once start() has returned on the Swing thread, not when the
        // process ends.
        SwingUtilities.invokeAndWait { Agent.start(project, "shop") }
        // The first notification counts only once Agent.running is empty, so the process has ended
        // and its output is in the log; after 60 s the wait fails.
        val done = Fixtures.waitFor("the notification") { project.ui.notifications.firstOrNull()?.takeIf { Agent.running.isEmpty() } }
        // The project is closed before the log is read.
        project.close()
        // The log is found at <log path>/service-visualizer/agent-shop.log, named after the
        // service the agent ran on.
        return done.title to Files.readString(Path.of(PathManager.getLogPath(), "service-visualizer", "agent-shop.log"))
    }

    @Test
    fun `the pinned claude runs in the repo and its readable lines go to the log`() {
        val claude = Path.of("stubs/agents/claude").toAbsolutePath()
        val (title, log) = run(claude)
        assertEquals("Claude Code has finished", title)
        // The log starts with "$ " and the command line; the prompt is quoted because it has
        // blanks.
        assertTrue(log.startsWith("$ $claude -p \"Update the architecture diagram of shop"), log)
        assertTrue(log.contains("\n\nPROGRESS 5% Reading the task\n"), log)
        assertTrue(log.contains("\n● Read docs/architecture/shop.c4\n"), log)
        assertTrue(log.endsWith("\n\nLooked at 1 diagram file(s): docs/architecture/shop.c4. Nothing was changed.\n\n[exit 0]\n"), log)
        // No raw JSON event reaches the log; each one is turned into readable text or dropped.
        assertTrue(log.lines().none { it.startsWith("{") }, log)
    }

    @Test
    fun `output is folded into lines across reads, CRLF and a last line without newline`() {
        // The first JSON event is split across two printf calls with a 0.3 s pause, so a read can
        // end mid-line. Lines end in CRLF and the last line has no newline; %% prints a single %.
        val script = Fixtures.write(dir, "chunky", """
            #!/bin/sh
            printf '{"type":"assistant","message":{"content":[{"type":"te'
            sleep 0.3
            printf 'xt","text":"first"}]}}\r\nPROGRESS 50%% half\r\n{"type":"result","result":"all done"}\nlast line'
        """.trimIndent())
        // The script is run directly from its path, so it must be executable.
        script.toFile().setExecutable(true)
        val (title, log) = run(script)
        assertEquals("Claude Code has finished", title)
        // "first" comes from the assistant event. The progress line loses its CR. The result event
        // becomes a blank line plus "all done". The unterminated "last line" is still written
        // before the exit code.
        assertTrue(log.endsWith("\n\nfirst\nPROGRESS 50% half\n\nall done\nlast line\n\n[exit 0]\n"), log)
    }

    @Test
    fun `an update prompt carries the service and the findings grouped by kind`() {
        val root = VirtualFile(dir)
        val file = VirtualFile(Fixtures.write(dir, "src/Api.java", ""))
        // A MISSING_SOURCE finding sits between the two ENDPOINT findings, yet the prompt lists
        // both endpoints together under one heading.
        val target = Agent.Target(root, "shop", listOf(
            Finding("shop", Finding.Kind.ENDPOINT, "GET /a", "Api · not mentioned by API", file, 0),
            Finding("shop", Finding.Kind.MISSING_SOURCE, "Gone.java", "source of API", null, 0),
            Finding("shop", Finding.Kind.ENDPOINT, "GET /b", "Api · not mentioned by API", file, 0),
        ))
        val prompt = Agent.prompt(target)
        assertTrue(prompt.startsWith("Update the architecture diagram of shop (docs/architecture/*.c4 in this repo)"), prompt)
        // Each item reads "- text (detail · path relative to the root)"; the missing source has a
        // null file, so it shows no path.
        assertTrue(prompt.contains("Endpoint not on the diagram:\n- GET /a (Api · not mentioned by API · src/Api.java)\n" +
            "- GET /b (Api · not mentioned by API · src/Api.java)\nSource not found:\n- Gone.java (source of API)\n"), prompt)
        assertTrue(prompt.endsWith("never\nlower than before)."), prompt)
        // With no service and no findings, the prompt names the repo root's folder instead.
        assertTrue(Agent.prompt(Agent.Target(root, null, emptyList())).contains("in this repo (${root.name})"))
    }

    @Test
    fun `progress lines and stream-json events read as a person would`() {
        // 150% is clamped to 100, and the bold marks and the leading dash are stripped from the
        // text.
        assertEquals(100 to "done", Agent.progress("**PROGRESS 150%** - done"))
        // Backticks, a colon after PROGRESS and a middle dot before the text are all accepted.
        assertEquals(40 to "reading files", Agent.progress("`PROGRESS: 40% · reading files`"))
        assertNull(Agent.progress("no progress here"))
        assertEquals("plain", Agent.readable("plain"))
        // Text that starts with { but is not valid JSON is kept as it is.
        assertEquals("{broken", Agent.readable("{broken"))
        // A system init event gives null, so nothing is logged for it.
        assertNull(Agent.readable("""{"type":"system","subtype":"init"}"""))
        // Text parts and tool calls are joined by newlines; a tool call shows as "● Name" plus
        // only the first line of its command.
        assertEquals("thinking\n● Bash ls", Agent.readable("""{"type":"assistant","message":{"content":[""" +
            """{"type":"text","text":"thinking"},{"type":"tool_use","name":"Bash","input":{"command":"ls\ngrep x"}}]}}"""))
        assertEquals("\nall done", Agent.readable("""{"type":"result","result":"all done"}"""))
    }
}
