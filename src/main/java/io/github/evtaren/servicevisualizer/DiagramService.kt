/*
 * Keeps a per-project diagram snapshot current by funnelling file-system, module-root and
 * editor-typing events into refresh, which debounces onto a pooled-thread alarm that calls
 * convert. Each run copies every model directory, with unsaved editor text, into a mirror under
 * the IDE system path. It passes those copies to Converter, rewrites mirror paths in the returned
 * JSON back to real paths, and publishes the resulting Snapshot to listeners. The running and
 * dirty flags keep conversions from overlapping while still catching up with changes that arrive
 * mid-run. repoOf accumulates name-to-repo pairs across runs under its own monitor.
 */
package io.github.evtaren.servicevisualizer

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootEvent
import com.intellij.openapi.roots.ModuleRootListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.Alarm
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Per-project brain of the plugin.  It owns the lifecycle of one converter run -- detect, mirror,
 * run, parse -- and produces an immutable [Snapshot] for subscribers.
 * Triggers are content-agnostic: any file event under the architecture tree refreshes,
 * so new services, deleted services, and edits all flow through the same path.
 */
@Service(Service.Level.PROJECT)
class DiagramService(private val project: Project) : Disposable {

    /** Everything the viewer needs.  [problem] describes why no diagram could be produced. */
    data class Snapshot(
        val indexJson: String,
        val models: Map<String, String>,
        val errors: Map<String, String>,
        val problem: String? = null,
    ) {
        /** Model names, ordered as the converter emits them. */
        val names: List<String> get() = models.keys.toList()
    }

    /**
     * Volatile because the pooled alarm thread writes it and listeners or other threads read it;
     * it stays null until the first conversion finishes.
     */
    @Volatile
    var snapshot: Snapshot? = null
        private set

    /** Model name -> repo, accumulated from every parsed conversion. */
    private val repoOf = HashMap<String, String>()

    /**
     * Uses the same lock that parse writes under; entries are never removed, so a name from an
     * earlier run still resolves.
     */
    fun knownRepo(name: String): String? = synchronized(repoOf) { repoOf[name] }

    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    /**
     * The listener is dropped when parent is disposed; it is invoked on the alarm's pooled thread,
     * not the EDT.
     */
    fun addListener(parent: Disposable, listener: () -> Unit) {
        listeners.add(listener)
        Disposer.register(parent) { listeners.remove(listener) }
    }

    /**
     * Bound to this service as its parent disposable, so pending requests go away with the
     * service.
     */
    private val alarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, this)
    /**
     * running blocks overlapping conversions, dirty records requests that arrive during one, and
     * started makes start run only once.
     */
    private val running = AtomicBoolean()
    private val dirty = AtomicBoolean()
    private val started = AtomicBoolean()

    /** Mirror of the model dirs under the IDE system directory. */
    private val mirrorRoot: Path =
        Path.of(PathManager.getSystemPath(), "service-visualizer", "mirror", project.locationHash)

    private class Mirror(val repo: String, val real: String, val copy: Path)

    val server: ViewerServer by lazy { ViewerServer(this).also { Disposer.register(this, it) } }

    fun start() {
        if (!started.compareAndSet(false, true)) return
        val bus = project.messageBus.connect(this)
        // Any file event on the architecture tree (YAML edit, new service dir, delete) -> refresh.
        bus.subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
            override fun after(events: MutableList<out VFileEvent>) {
                // Matches either a model file or any path under a docs/architecture directory, so
                // creating or deleting a service folder also refreshes.
                if (events.any { ModelDirs.isModelFile(it.path) || it.path.contains("/docs/architecture") }) refresh()
            }
        })
        bus.subscribe(ModuleRootListener.TOPIC, object : ModuleRootListener {
            override fun rootsChanged(event: ModuleRootEvent) = refresh()
        })
        // Reflect in-editor typing into the diagram ahead of the save, with a longer debounce.
        EditorFactory.getInstance().eventMulticaster.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                val file = FileDocumentManager.getInstance().getFile(event.document) ?: return
                // Uses the longer typing delay, so a burst of keystrokes produces one conversion
                // after the typing pause.
                if (ModelDirs.isModelFile(file.name)) refresh(TYPING_DELAY_MS)
            }
        }, this)
        // The first build is scheduled with no delay.
        refresh(0)
    }

    /**
     * Cancelling before adding collapses a burst into one run; three events 100 ms apart with the
     * 300 ms default give a single conversion 300 ms after the third.
     */
    fun refresh(delayMs: Int = CHANGE_DELAY_MS) {
        alarm.cancelAllRequests()
        alarm.addRequest({ convert() }, delayMs)
    }

    private fun convert() {
        // A run is already in progress, so this only marks it dirty and the active loop performs
        // the rebuild.
        if (!running.compareAndSet(false, true)) { dirty.set(true); return }
        try {
            // A change that lands mid-run flips [dirty]; loop so the diagram always catches up.
            do {
                // Cleared before build so that a change arriving during build sets it again and
                // forces another pass.
                dirty.set(false)
                snapshot = build()
                // A throwing listener is logged and the remaining listeners are still notified.
                listeners.forEach { runCatching { it() }.onFailure { e -> LOG.warn(e) } }
            } while (dirty.get() && !project.isDisposed)
        } finally {
            running.set(false)
        }
        // Catches a dirty flag set after the loop's last check but before running was released.
        if (dirty.get()) refresh(0)
    }

    /**
     * Every failure becomes a Snapshot with an empty "[]" index and a problem message; finding no
     * model dirs gives an empty snapshot with no problem.
     */
    private fun build(): Snapshot {
        val mirrors = try {
            mirror()
        } catch (e: Exception) {
            LOG.warn(e)
            return Snapshot("[]", emptyMap(), emptyMap(), "Cannot read the diagrams: ${e.message}")
        }
        if (mirrors.isEmpty()) return Snapshot("[]", emptyMap(), emptyMap())
        return try {
            val json = Converter.run(mirrors.map { it.repo to it.copy })
            parse(json, mirrors)
        } catch (e: Converter.Failure) {
            Snapshot("[]", emptyMap(), emptyMap(), e.message)
        } catch (e: ProcessCanceledException) {
            throw e
        } catch (e: Exception) {
            LOG.warn(e)
            Snapshot("[]", emptyMap(), emptyMap(), "The diagram converter failed: ${e.message ?: e}")
        }
    }

    /** Splits the converter's JSON and rewrites mirror paths back to the real project paths. */
    private fun parse(json: String, mirrors: List<Mirror>): Snapshot {
        // Longest copy path first, so a mirror path is never clipped by a shorter one.
        var text = json
        // Both the JSON-escaped form with doubled backslashes and the plain form are replaced.
        // Longest-first matters because mirror/1 is a prefix of mirror/10, and replacing it first
        // would leave a stray "0".
        for (m in mirrors.sortedByDescending { it.copy.toString().length }) {
            text = text.replace(m.copy.toString().replace("\\", "\\\\"), m.real)
                .replace(m.copy.toString(), m.real)
        }
        // Expects a "models" object and an "index" array; a missing key throws, and build reports
        // that as a converter failure.
        val root = JsonParser.parseString(text).asJsonObject
        // Each model value is kept as its raw JSON text for the viewer.
        val models = root.getAsJsonObject("models").entrySet().associate { it.key to it.value.toString() }
        // Index entries carrying "error" are keyed by repo, so a later entry for the same repo
        // overwrites an earlier one.
        val errors = root.getAsJsonArray("index").map { it.asJsonObject }
            .filter { it.has("error") }
            .associate { it.str("repo") to it.str("error") }
        synchronized(repoOf) {
            root.getAsJsonArray("index").map { it.asJsonObject }.filter { it.has("name") }
                .forEach { repoOf[it.str("name")] = it.str("repo") }
        }
        return Snapshot(root.getAsJsonArray("index").toString(), models, errors)
    }

    /** Snapshots every model dir's content (saved or unsaved) into the mirror. */
    private fun mirror(): List<Mirror> {
        // The read action covers VFS and document access; if the project is disposed it yields no
        // plan, which leads to an empty snapshot.
        val plan = ReadAction.compute<List<Pair<ModelDir, Map<String, ByteArray>>>, Throwable> {
            if (project.isDisposed) return@compute emptyList()
            val documents = FileDocumentManager.getInstance()
            ModelDirs.find(project).map { md ->
                val files = LinkedHashMap<String, ByteArray>()
                VfsUtilCore.iterateChildrenRecursively(md.dir, null) { f ->
                    if (!f.isDirectory && f.length <= MAX_FILE_BYTES) {
                        // Returning true keeps the recursive walk going.
                        val rel = VfsUtilCore.getRelativePath(f, md.dir) ?: return@iterateChildrenRecursively true
                        // Prefer the editor buffer: unsaved typing must show without a manual save.
                        val doc = documents.getCachedDocument(f)
                        val bytes = if (doc != null && documents.isDocumentUnsaved(doc))
                            // Unsaved text is encoded with the file's own charset so the converter
                            // sees the same bytes a save would write.
                            doc.text.toByteArray(f.charset) else f.contentsToByteArray()
                        files[rel] = bytes
                    }
                    true
                }
                md to files
            }
        }
        // Runs outside the read action, after the plan is captured.
        FileUtil.delete(mirrorRoot)     // whole-mirror replacement: renames/deletes cannot linger
        return plan.mapIndexed { i, (md, files) ->
            val copy = mirrorRoot.resolve(i.toString())
            files.forEach { (rel, bytes) ->
                val target = copy.resolve(rel)
                Files.createDirectories(target.parent)
                Files.write(target, bytes)
            }
            // The real path is kept so that parse can map converter output back to it.
            Mirror(md.repo, md.dir.path, copy)
        }
    }

    override fun dispose() {
        listeners.clear()
        // Removes the on-disk mirror along with the service.
        FileUtil.delete(mirrorRoot)
    }

    companion object {
        private val LOG = Logger.getInstance(DiagramService::class.java)
        /**
         * Default debounce for file and root events.
         */
        private const val CHANGE_DELAY_MS = 300
        /** Applied to edit-triggered refreshes: wait out typing pauses before re-rendering. */
        private const val TYPING_DELAY_MS = 700
        /** Files larger than this are left out of the mirror. */
        private const val MAX_FILE_BYTES = 2L * 1024 * 1024

        /** json["foo"] as String; absent keys become "" rather than an exception. */
        private fun JsonObject.str(key: String): String = get(key)?.asString ?: ""
    }
}
