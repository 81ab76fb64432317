/*
 * Keeps one project-wide list of findings that compares each diagram model with the code under its
 * repo folder. start() wires three triggers into schedule(): model changes, module root changes,
 * and edits to code files when live checking is on. schedule() resets a single pooled-thread
 * alarm, so a burst of triggers collapses into one check(). check() bumps a generation counter,
 * raises the checking flag and runs compute() as a read action in smart mode. A successful result
 * replaces findings, and only the run matching the latest generation lowers the flag.
 */
package io.github.evtaren.servicevisualizer

import com.google.gson.JsonParser
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootEvent
import com.intellij.openapi.roots.ModuleRootListener
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.Alarm
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Answers "does the code match the model?". Listens for the model changing and for the code
 * being edited, collects facts with the [CodeFactsProvider]s and checks them with [CodeCheck].
 * Debounced and coalesced: only the newest result survives.
 */
@Service(Service.Level.PROJECT)
class CodeCheckService(private val project: Project) : Disposable {
    /**
     * Null until a run succeeds; each success replaces the whole list.
     */
    @Volatile
    var findings: List<Finding>? = null
        private set

    /**
     * True from the start of a run until the newest run has been processed.
     */
    @Volatile
    var checking = false
        private set

    /**
     * Copy-on-write, so notifyListeners can iterate while other threads add or remove listeners.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * A single alarm owned by this service, so cancelling its requests in schedule() drops any
     * pending check.
     */
    private val alarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, this)
    private val started = AtomicBoolean()
    /**
     * Incremented once per run; onProcessed compares against it to tell whether its own run is
     * still the newest.
     */
    private val generation = AtomicInteger()

    /**
     * False when no provider is registered; check() then returns early and findings keeps its
     * previous value.
     */
    val supported: Boolean get() = CodeFactsProvider.EP.extensionList.isNotEmpty()

    fun addListener(parent: Disposable, listener: () -> Unit) {
        listeners.add(listener)
        // The listener is removed when parent is disposed, so callers never unregister by hand.
        Disposer.register(parent) { listeners.remove(listener) }
    }

    fun start() {
        // Later calls return here, so the subscriptions below are never doubled.
        if (!started.compareAndSet(false, true)) return

        // A model change is checked at once, with no debounce.
        project.service<DiagramService>().addListener(this) { schedule(0) }

        // The connection belongs to this service and closes when it is disposed.
        val bus = project.messageBus.connect(this)
        bus.subscribe(ModuleRootListener.TOPIC, object : ModuleRootListener {
            override fun rootsChanged(event: ModuleRootEvent) {
                schedule()
            }
        })
        bus.subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
            override fun after(events: List<VFileEvent>) {
                // Only paths ending in a code suffix count: a saved .kt file qualifies, while a
                // .json edit does not.
                if (events.any { e -> CODE.any { e.path.endsWith(it) } })
                    scheduleOnCodeChange()
            }
        })

        schedule(0)
    }

    fun schedule(delayMs: Int = CODE_DELAY_MS) {
        // Dropping the pending request debounces: with the 1500 ms default, three edits 500 ms
        // apart produce one check 1500 ms after the last edit.
        alarm.cancelAllRequests()
        alarm.addRequest({ check() }, delayMs)
    }

    /**
     * The automatic trigger: debounce a pass over the current code, but only while the user has
     * asked for live checking.
     */
    private fun scheduleOnCodeChange() {
        if (AgentSettings.get().autoCheck) schedule()
    }

    /** Findings for one service. Empty when the service has none. */
    fun findings(service: String): List<Finding> =
        (findings ?: emptyList()).filter { it.service == service }

    /**
     * The whole pass, run as a non-blocking read action in smart mode.
     *
     * A run that outlives the newest request is cancelled by `coalesceBy`.
     */
    @Suppress("UnstableApiUsage")
    private fun check() {
        // With no model snapshot, findings and checking are left unchanged.
        val snap = project.service<DiagramService>().snapshot ?: return
        if (!supported) return

        // Taken before submitting, so a later call to check() supersedes this run even if this run
        // reports afterwards.
        val run = generation.incrementAndGet()
        checking = true
        notifyListeners()

        ReadAction.nonBlocking(Callable { compute(snap) })
            .inSmartMode(project)
            .expireWith(this)
            .coalesceBy(this)
            .submit(AppExecutorUtil.getAppExecutorService())
            .onSuccess {
                // Only a successful run replaces findings; a cancelled or failed run leaves the
                // previous list in place.
                findings = it
                // Counts findings per service and kind, e.g. one finding for service orders gives
                // {orders NOT_ANALYSED=1}.
                LOG.debug("Code check: " + it.groupingBy { f -> "${f.service} ${f.kind}" }.eachCount())
            }
            .onError { err ->
                // Cancellation is expected when a newer run supersedes this one, so say nothing about it.
                if (err !is CancellationException && err !is ProcessCanceledException)
                    LOG.warn(err)
            }
            .onProcessed {
                // Only the newest run may claim to be finished. A cancelled one still reports
                // here, and clearing for it would put the spinner out while its replacement runs.
                if (generation.get() == run) {
                    checking = false
                    notifyListeners()
                }
            }
    }

    private fun notifyListeners() {
        // A throwing listener is logged and skipped, so the remaining listeners still hear the
        // change.
        for (listener in listeners) runCatching(listener).onFailure { LOG.warn(it) }
    }

    private fun compute(snap: DiagramService.Snapshot): List<Finding> {
        val diagrams = project.service<DiagramService>()
        val dirs = ModelDirs.find(project)

        // Cache per root: a root that owns two models collects and indexes it once.
        val indexes = HashMap<VirtualFile, SourceIndex>()
        // Code units are likewise collected once per root, from every registered provider.
        val units = HashMap<VirtualFile, List<CodeUnit>>()

        return snap.models.flatMap { (name, modelJson) ->
            val repo = diagrams.knownRepo(name) ?: return@flatMap emptyList()
            val md = dirs.firstOrNull { it.repo == repo } ?: return@flatMap emptyList()
            val root = md.dir.parent?.parent ?: return@flatMap emptyList()

            // Without a source root, a single NOT_ANALYSED finding naming the root replaces the
            // whole check for this model.
            if (!hasSourceRoots(root)) {
                return@flatMap listOf(
                    Finding(name, Finding.Kind.NOT_ANALYSED, root.name,
                        "the IDE sees no source folders here: load the Gradle/Maven project",
                        null, 0)
                )
            }

            val index = indexes.getOrPut(root) { SourceIndex(root) }
            val found = units.getOrPut(root) {
                CodeFactsProvider.EP.extensionList.flatMap { it.collect(project, root) }
            }

            // Collect the model files under the model directory.
            val modelFiles = ArrayList<VirtualFile>()
            // Returning true keeps the walk descending into every child of the model directory.
            VfsUtilCore.iterateChildrenRecursively(md.dir, null) { f ->
                if (!f.isDirectory && ModelDirs.isModelFile(f.name)) modelFiles.add(f)
                true
            }

            // The model JSON must be an object: asJsonObject throws otherwise, and the whole run
            // ends in onError.
            CodeCheck.run(name, JsonParser.parseString(modelJson).asJsonObject, index, found, modelFiles)
        }
    }

    /** True when a source root of the project lies inside [root] or contains it. */
    private fun hasSourceRoots(root: VirtualFile): Boolean =
        ProjectRootManager.getInstance(project).contentSourceRoots.any {
            // Non-strict, so a source root equal to root also counts.
            VfsUtilCore.isAncestor(root, it, false) || VfsUtilCore.isAncestor(it, root, false)
        }

    override fun dispose() {
        // No callback fires after disposal; the alarm and the bus connection end with this
        // disposable.
        listeners.clear()
    }

    private companion object {
        val LOG = Logger.getInstance(CodeCheckService::class.java)
        val CODE = listOf(".java", ".kt", ".scala")
        /**
         * Debounce for code and root changes; model changes pass 0 instead.
         */
        const val CODE_DELAY_MS = 1500
    }
}
