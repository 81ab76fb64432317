/*
 * Runs a command-line coding agent inside a repository so that it writes or updates that
 * repository's diagram, and streams what the agent prints into an IDE background task and a log
 * file. start resolves a Target, lets the user pick an installed Cli and offers to install missing
 * skills, then run builds the command line and queues a task that polls the process. Output splits
 * the raw stream into lines, renders each through readable, and feeds progress into the indicator.
 * The running set, keyed by the repository root path, is filled before the task is queued and
 * emptied in onFinished, so only one agent runs per repository.
 */
package io.github.evtaren.servicevisualizer

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.ide.ActivityTracker
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.execution.ParametersListUtil
import java.io.File
import java.io.Writer
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs a coding agent over a repository to create or update its diagram, with
 * what the IDE's code analysis found put into the prompt.
 */
object Agent {

  /** The skills the prompts rely on. */
  private val SKILLS = SkillKit.SKILLS

  /** Asks the agent for the progress lines that [progress] reads. */
  private const val PROGRESS_NOTE =
    "While you work, report progress for the IDE's progress bar: when you start and after each step, print a line of its own\n" +
    "`PROGRESS <n>% <what you are doing now>`, where n is your estimate of how much of the whole task is done (0 to 100, never\n" +
    "lower than before)."

  /**
   * Accepts an optional colon, a one to three digit percentage and an optional separator before
   * the message, so "PROGRESS: 40% - reading files" yields 40 and "reading files".
   */
  private val PROGRESS = Regex("""PROGRESS:?\s+(\d{1,3})\s*%\s*[-:·]?\s*(.*)""")
  private const val NOTIFICATIONS = "Service Visualizer"
  /**
   * The task loop waits this long for the process before it refreshes the elapsed time and checks
   * for cancellation.
   */
  private const val POLL_MS = 200L
  /**
   * The grace period after a polite destroy before the process is killed, and again after the
   * kill.
   */
  private const val STOP_MS = 5_000L
  /**
   * Caps tool-call summaries and the indicator's second line, which are single lines.
   */
  private const val MAX_LINE = 120

  /** One agent run per repository, so a second click cannot start a second. */
  internal val running = ConcurrentHashMap.newKeySet<String>()

  /** What the agent is building a diagram of, and what it would correct. */
  class Target(val root: VirtualFile, val service: String?, val findings: List<Finding>)

  /** The service's repository with its findings, or else the project directory. */
  fun target(project: Project, service: String?): Target? = ReadAction.compute<Target?, RuntimeException> {
    // A null service, or one without a resolvable repository, falls through to the project
    // directory.
    val root = if (service != null) Navigation.repoRoot(project, service) else null
    if (root != null) {
      // Findings of kind NOT_ANALYSED are dropped, so they never reach the prompt.
      val findings = project.service<CodeCheckService>().findings(service!!)
        .filter { it.kind != Finding.Kind.NOT_ANALYSED }
      return@compute Target(root, service, findings)
    }
    // With a null service the Target later selects the create prompt rather than the update
    // prompt.
    ProjectUtil.guessProjectDir(project)?.let { Target(it, null, emptyList()) }
  }

  /** Whether an agent is already running in the target's repository. */
  fun isRunning(project: Project, service: String?): Boolean {
    // Skips the read action when no agent runs anywhere.
    if (running.isEmpty()) return false
    val root = ReadAction.compute<VirtualFile?, RuntimeException> {
      (if (service != null) Navigation.repoRoot(project, service) else null)
        ?: ProjectUtil.guessProjectDir(project)
    }
    // This compares against the same root path string that start and run use as the key.
    return root?.path in running
  }

  /** The configured create or update prompt, filled in for the target. */
  fun prompt(t: Target): String =
    (if (t.service == null) AgentSettings.get().createPrompt else AgentSettings.get().updatePrompt)
      .replace("{repo}", t.root.name)
      .replace("{service}", t.service.orEmpty())
      .replace("{findings}", findings(t))
      .trim() + "\n\n" + PROGRESS_NOTE

  /** A progress line of the agent's own, if it printed one this way. */
  fun progress(line: String): Pair<Int, String>? {
    // Markdown backticks and asterisks are stripped first, so "**PROGRESS 150%**" still matches,
    // and the 150 is clamped to 100.
    val m = PROGRESS.find(line.replace("`", "").replace("*", "")) ?: return null
    return m.groupValues[1].toInt().coerceIn(0, 100) to m.groupValues[2].trim()
  }

  /**
   * A line of agent output rendered as something a person would read: what the
   * agent says and the tool calls it makes, not the protocol carrying them.
   * Lines that are not the protocol - including the agent's own PROGRESS line -
   * pass through unchanged.
   */
  fun readable(line: String): String? {
    // Plain text and JSON that fails to parse are both returned unchanged, so nothing the agent
    // prints is lost.
    if (!line.startsWith("{")) return line
    val event = runCatching { JsonParser.parseString(line).asJsonObject }.getOrNull() ?: return line
    // Events of type "assistant" become their text and tool-call summaries, "result" becomes the
    // final text after a blank line, and every other type yields null, which Output drops from the
    // log too.
    return when (event.str("type")) {
      "assistant" -> event.getAsJsonObject("message")?.getAsJsonArray("content")
        ?.filterIsInstance<JsonObject>()
        ?.mapNotNull {
          when (it.str("type")) {
            "text" -> it.str("text")
            "tool_use" -> {
              val input = it.getAsJsonObject("input")
              // The first key present, in this order, describes the call; a Bash call with command
              // "ls\ngrep x" is shown as "● Bash ls".
              val what = listOf("description", "command", "file_path", "pattern", "path", "skill")
                .firstNotNullOfOrNull { key -> input?.str(key) }
              "● " + it.str("name") + (if (what != null) " " + what.lines().first().take(MAX_LINE) else "")
            }
            else -> null
          }
        }
        ?.joinToString("\n")
        ?.takeIf { it.isNotBlank() }
      "result" -> event.str("result")?.let { "\n" + it }
      else -> null
    }
  }

  /** The findings as a list for the prompt, grouped by kind. */
  private fun findings(t: Target): String {
    // With no findings the {findings} placeholder is replaced by nothing.
    if (t.findings.isEmpty()) return ""
    return buildString {
      appendLine("The IDE's code analysis found these differences between the code and the diagram; resolve each one")
      appendLine("(add or extend the component, fix the source path, or mention the endpoint), unless the code shows it is not")
      appendLine("worth a place on the diagram:")
      for ((kind, findings) in t.findings.groupBy { it.kind }) {
        appendLine("${kind.title}:")
        for (f in findings) {
          // Files inside the repository are given relative to its root, and any other file by its
          // full path.
          val at = f.file?.let { " · " + (VfsUtilCore.getRelativePath(it, t.root) ?: it.path) }.orEmpty()
          appendLine("- ${f.text} (${f.detail}$at)")
        }
      }
    }
  }

  /**
   * Checks run in this order, and each failing one ends the call: target exists, no agent running
   * there, some CLI installed, agent chosen, skills dealt with.
   */
  fun start(project: Project, service: String?) {
    val t = target(project, service) ?: return
    if (t.root.path in running) return

    // Only the agents that are actually installed are offered.
    val available = Cli.entries.mapNotNull { cli -> cli.executable()?.let { cli to it } }
    // With nothing installed, the user can only be sent to the settings, and the agent does not
    // run.
    if (available.isEmpty()) {
      val open = Messages.showOkCancelDialog(
        project,
        "None of ${Cli.entries.joinToString { it.exe }} is on the PATH. " +
          "If one is installed elsewhere, set its command in the settings.",
        "Diagram Agent", "Open Settings", "Cancel", Messages.getWarningIcon(),
      )
      if (open == Messages.OK)
        ShowSettingsUtil.getInstance().showSettingsDialog(project, AgentConfigurable::class.java)
      return
    }

    val settings = AgentSettings.get()
    // The saved agent is used without asking only if it is still installed and the ask setting is
    // off.
    val pinned = available.find { it.first.name == settings.agent }?.takeUnless { settings.ask }
    // Cancelling the dialog, or confirming it without a selection, ends start without running
    // anything.
    val picked = pinned ?: AgentDialog(project, t, available).let { if (it.showAndGet()) it.agent ?: return else return }
    val (cli, path) = picked
    // Stored so that the next run can pin or preselect the same agent.
    settings.agent = cli.name

    // A skill an agent cannot invoke is not installed, whatever else exists, so
    // it is said so here rather than found out when the agent fails to apply the
    // conventions. Installing them is offered but, declined, the agent still runs.
    val missing = cli.missingSkills()
    if (missing.isNotEmpty()) {
      when (Messages.showYesNoCancelDialog(
        project,
        cli.title + " does not have the " + missing.joinToString() + " skill" +
          (if (missing.size > 1) "s" else "") + " in ~/${cli.home}/skills, so it will not follow " +
          "the diagram conventions.\n\n" +
          "Install the skills that come with this plugin? They go to ~/.service-visualizer and are " +
          "linked into the skills folder of each agent you have.",
        "Diagram Agent", "Install", "Run Anyway", "Cancel", Messages.getWarningIcon(),
      )) {
        // Only a failed install aborts; "Run Anyway" (NO) falls through and the agent runs without
        // the skills.
        Messages.YES -> if (!installSkills(project)) return
        Messages.CANCEL -> return
      }
    }

    run(project, t, cli, path)
  }

  /** Installs the plugin's diagram skills where the agents can find them. */
  fun installSkills(project: Project?): Boolean {
    val kit = runCatching {
      // Runs modally on a pooled thread, and any exception from the install is turned into a
      // logged error dialog and false.
      ProgressManager.getInstance().runProcessWithProgressSynchronously<SkillKit.Result, Exception>(
        { SkillKit.install() }, "Installing Diagram Skills", false, project)
    }.getOrElse {
      LOG.warn("Cannot install the diagram skills", it)
      Messages.showErrorDialog(project, "Cannot install the diagram skills: ${it.message}", "Diagram Agent")
      return false
    }
    // A notification appears only when existing copies were kept, with the home directory
    // shortened to "~".
    if (kit.kept.isNotEmpty())
      NotificationGroupManager.getInstance().getNotificationGroup(NOTIFICATIONS)
        .createNotification(
          "Diagram skills installed",
          "Kept your own copies: " + kit.kept.joinToString { it.toString().replace(SkillKit.home().toString(), "~") },
          NotificationType.INFORMATION,
        )
        .notify(project)
    return true
  }

  private fun run(project: Project, t: Target, cli: Cli, path: String) {
    val what = if (t.service != null) "Updating the diagram of ${t.service}" else "Creating the diagram of ${t.root.name}"
    val prompt = prompt(t)
    // The console parent environment gives the agent the user's shell environment, and the
    // repository root is its working directory.
    val cmd = cli.command(path, prompt)
      .withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE)
      .withCharset(StandardCharsets.UTF_8)
      .withWorkDirectory(t.root.path)
    val log = logFile(t)

    // Marked before queueing, so that a second start in the meantime returns early; the
    // ActivityTracker bump lets actions re-evaluate isRunning.
    running.add(t.root.path)
    ActivityTracker.getInstance().inc()

    val task = object : Task.Backgroundable(project, "$what with ${cli.title}", true) {
      // Set on the background thread in run and read in onSuccess once the task is done.
      var exit: Int? = null

      override fun run(indicator: ProgressIndicator) {
        indicator.isIndeterminate = true
        indicator.text = "$what with ${cli.title}…"
        val started = System.currentTimeMillis()

        // Done before launching, so the agent sees the current skill files.
        SkillKit.refresh()

        Files.createDirectories(log.parent)
        // Each run overwrites the log for its service or repository, which starts with the full
        // command.
        Files.newBufferedWriter(log, StandardCharsets.UTF_8).use { out ->
          out.write("$ ${cmd.commandLineString}\n\n")
          val handler = KillableProcessHandler(cmd)
          val output = Output(out, indicator)
          handler.addProcessListener(output)
          handler.startNotify()
          // Polled rather than awaited, so that a cancelled run is stopped.
          while (!handler.waitFor(POLL_MS)) {
            val shown = listOfNotNull(
              output.done?.let { "$it%" },
              elapsed(System.currentTimeMillis() - started),
            )
            indicator.text = "$what with ${cli.title}… ${shown.joinToString(" · ")}"
            // On cancel the process is destroyed, killed if it is still alive after STOP_MS, and
            // waited for again; the loop then ends once waitFor reports the exit.
            if (indicator.isCanceled) {
              handler.destroyProcess()
              if (!handler.waitFor(STOP_MS)) handler.killProcess()
              handler.waitFor(STOP_MS)
            }
          }
          // Read only after the loop has seen the process end.
          exit = handler.exitCode
          out.write("\n[exit ${exit}]\n")
        }
      }

      // Runs after success, cancellation and failure alike, so the running mark is always cleared.
      override fun onFinished() {
        running.remove(t.root.path)
        ActivityTracker.getInstance().inc()
        // The diagrams are now what the agent wrote them to be.
        val docs = t.root.findFileByRelativePath("docs/architecture") ?: t.root
        VfsUtil.markDirtyAndRefresh(true, true, true, docs)
        // Reloads the diagrams from the refreshed files.
        project.service<DiagramService>().refresh(0)
      }

      override fun onSuccess() {
        // Exit code 0 counts as finished, and any other code is reported as a failure with that
        // code.
        if (exit == 0) notify(project, NotificationType.INFORMATION,
          "${cli.title} has finished", "Review the diagram changes before committing.", log)
        else notify(project, NotificationType.ERROR,
          "${cli.title} failed", "Exit code $exit.", log)
      }

      override fun onCancel() {
        notify(project, NotificationType.WARNING, "${cli.title} stopped",
          "The diagram may be half updated.", log)
      }

      // Reached when the process cannot be started or the log cannot be written.
      override fun onThrowable(error: Throwable) {
        LOG.warn("Agent failed", error)
        notify(project, NotificationType.ERROR,
          "${cli.title} did not start", error.message ?: error.toString(), log)
      }
    }
    task.queue()
  }

  /** One coding agent CLI this plugin can drive. */
  enum class Cli(val title: String, val exe: String, val home: String) {
    CLAUDE("Claude Code", "claude", ".claude"),
    COPILOT("Copilot CLI", "copilot", ".copilot"),
    CODEX("Codex", "codex", ".codex"),
    JUNIE("Junie", "junie", ".junie");

    /**
     * Builds the agent's non-interactive invocation, with the extra read directories and the
     * user's own arguments added after the fixed flags.
     */
    fun command(path: String, text: String): GeneralCommandLine {
      // A batch wrapper gets the prompt on a single line.
      val prompt =
        if (path.endsWith(".cmd", true) || path.endsWith(".bat", true)) text.replace(Regex("""\s*\n\s*"""), " ")
        else text
      // Each directory gets its own "--add-dir" flag.
      val dirs = extraDirs().flatMap { listOf("--add-dir", it.toString()) }
      // The settings string is split as a shell would split it, with quotes kept together.
      val extra = ParametersListUtil.parse(AgentSettings.get().args(this))
      return when (this) {
        CLAUDE -> GeneralCommandLine(
          path, "-p", prompt,
          "--permission-mode", "acceptEdits",
          "--allowedTools", "Bash",
          // So that a long run shows where it is, rather than nothing until the end.
          "--output-format", "stream-json",
          "--verbose",
        ).withParameters(dirs)
         .withParameters(extra)
        COPILOT -> GeneralCommandLine(
          path, "-p", prompt,
          "--allow-all-tools",
          "--no-ask-user",
        ).withParameters(dirs)
         .withParameters(extra)
        CODEX -> GeneralCommandLine(
          path, "exec",
          "--sandbox", "workspace-write",
          // Codex refuses to run outside a git repository otherwise.
          "--skip-git-repo-check",
        ).withParameters(dirs)
         .withParameters(extra)
         .withParameters(prompt)
        JUNIE -> GeneralCommandLine(
          path,
          "--skip-update-check",
        ).withParameters(if (Files.isDirectory(skillsDir())) listOf("--skill-location", skillsDir().toString()) else listOf<String>())
         .withParameters(extra)
         .withParameters("--task", prompt)
      }
    }

    /** The configured command, if it is set to an executable file, else the one on the PATH. */
    fun executable(): String? {
      // A configured command is used only if it names an executable file; otherwise the PATH is
      // searched.
      AgentSettings.get().path(this).takeIf { it.isNotBlank() }?.let {
        if (File(it).isFile && File(it).canExecute()) return it
      }
      return Converter.findExecutable(exe)
    }

    private fun skillsDir(): Path =
      Path.of(System.getProperty("user.home"), home, "skills")

    /** The skills that this agent's skills folder does not have. */
    fun missingSkills(): List<String> =
      SKILLS.filterNot { Files.isRegularFile(skillsDir().resolve(it).resolve("SKILL.md")) }

    /**
     * Directories the agent may read in addition to the project: its skills
     * folder, the checkouts that linked skills resolve into, and the skill kit's
     * folder.
     */
    fun extraDirs(): List<Path> {
      val dir = skillsDir()
      // Without a skills folder no extra directories are passed at all, not even the skill kit's.
      if (!Files.isDirectory(dir)) return emptyList()
      val fromSkills = SKILLS.mapNotNull { skill ->
        val real = runCatching { dir.resolve(skill).toRealPath() }.getOrNull() ?: return@mapNotNull null
        // `<repo>/skill/<name>` -> `<repo>`
        real.takeIf { it.parent?.fileName?.toString() == "skill" }?.parent?.parent
      }
      // distinct removes the repeats that arise when several skills resolve into the same
      // checkout.
      return (listOf(dir) + fromSkills + listOfNotNull(SkillKit.dir().takeIf { Files.isDirectory(it) })).distinct()
    }
  }

  /**
   * Folds what the agent prints into lines - stream-json arrives in pieces,
   * sized by nothing to do with the JSON - writes them to the log, and surfaces
   * them in the task's second line: its own PROGRESS line when it prints one,
   * otherwise the line itself.
   */
  private class Output(private val out: Writer, private val indicator: ProgressIndicator) : ProcessListener {
    /**
     * Holds, for each stream, the text after its last newline until the rest of that line
     * arrives.
     */
    private val partials = HashMap<Key<*>, StringBuilder>()
    @Volatile var done: Int? = null

    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
      // The lock keeps appends, line extraction and the final flush in processTerminated from
      // interleaving.
      synchronized(partials) {
        val partial = partials.getOrPut(outputType) { StringBuilder() }
        partial.append(event.text)
        while (true) {
          val end = partial.indexOf("\n").takeIf { it >= 0 } ?: break
          // A trailing carriage return is dropped, so CRLF output gives the same lines as LF
          // output.
          line(partial.substring(0, end).trimEnd('\r'))
          partial.delete(0, end + 1)
        }
      }
    }

    override fun processTerminated(event: ProcessEvent) {
      synchronized(partials) {
        // Output that ends without a newline is still processed as a last line.
        for (partial in partials.values) if (partial.isNotEmpty()) line(partial.toString())
        partials.clear()
      }
    }

    private fun line(raw: String) {
      // Lines that readable turns into null are neither logged nor shown.
      val shown = readable(raw) ?: return
      out.write(shown + "\n")
      out.flush()
      if (LOG.isDebugEnabled) LOG.debug("agent: $shown")
      // Progress only moves forward; until the agent reports any, its latest
      // line is shown instead.
      for (l in shown.lines()) {
        val p = progress(l)
        if (p != null) {
          // A lower percentage leaves the bar where it is, though its message still replaces the
          // second line.
          if (p.first >= (done ?: 0)) {
            done = p.first
            indicator.isIndeterminate = false
            indicator.fraction = p.first / 100.0
          }
          if (p.second.isNotEmpty()) indicator.text2 = p.second.take(MAX_LINE)
        } else if (l.isNotBlank() && done == null) indicator.text2 = l.trim().take(MAX_LINE)
      }
    }
  }

  /** Elapsed time in seconds, or in whole minutes from one minute on. */
  internal fun elapsed(ms: Long): String = (ms / 1000).let {
    // For example, 59999 ms gives "59 s" and 125000 ms gives "2 min".
    if (it < 60) "$it s" else "${it / 60} min"
  }

  private fun logFile(t: Target): Path {
    // Every character outside letters, digits, dot, underscore and hyphen becomes "_", so "my
    // svc/api" gives "agent-my_svc_api.log".
    val name = (t.service ?: t.root.name).replace(Regex("[^A-Za-z0-9._-]"), "_")
    return Path.of(PathManager.getLogPath(), "service-visualizer", "agent-$name.log")
  }

  internal fun notify(
    project: Project, type: NotificationType, title: String, text: String, log: Path,
  ) {
    NotificationGroupManager.getInstance().getNotificationGroup(NOTIFICATIONS)
      .createNotification(title, text, type)
      .addAction(NotificationAction.createSimple("Open Log") {
        // Refreshes first, because the log was written outside the VFS; if the file is gone, the
        // action does nothing.
        val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(log) ?: return@createSimple
        FileEditorManager.getInstance(project).openFile(file, true)
      })
      .notify(project)
  }

  /**
   * An absent key, JSON null, or an object or array value all give null.
   */
  private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

  private val LOG = Logger.getInstance(Agent::class.java)
}
