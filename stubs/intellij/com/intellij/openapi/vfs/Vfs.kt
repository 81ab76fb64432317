/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.vfs

import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.messages.Topic
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

/** A file or folder of the local file system, named by its absolute path. */
class VirtualFile(nio: Path) {
    private val file: Path = nio.toAbsolutePath().normalize()
    val path: String = file.toString().replace('\\', '/')
    val name: String = file.fileName?.toString() ?: path
    val isDirectory: Boolean get() = Files.isDirectory(file)
    val isValid: Boolean get() = Files.exists(file)
    val parent: VirtualFile? get() = file.parent?.let(::VirtualFile)
    val length: Long get() = if (isValid) Files.size(file) else 0
    val charset: Charset get() = StandardCharsets.UTF_8
    val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }

    /** The children sorted by name, empty for a file. */
    val children: Array<VirtualFile>
        get() = if (!isDirectory) emptyArray()
        else Files.list(file).use { s -> s.sorted().map(::VirtualFile).toList().toTypedArray() }

    fun findFileByRelativePath(relative: String): VirtualFile? =
        file.resolve(relative.trim('/')).takeIf { Files.exists(it) }?.let(::VirtualFile)

    fun contentsToByteArray(): ByteArray = Files.readAllBytes(file)
    fun toNioPath(): Path = file

    override fun equals(other: Any?) = other is VirtualFile && other.path == path
    override fun hashCode() = path.hashCode()
    override fun toString() = "file://$path"
}

fun interface VirtualFileFilter {
    fun accept(file: VirtualFile): Boolean
}

fun interface ContentIterator {
    fun processFile(file: VirtualFile): Boolean
}

object VfsUtilCore {
    /** Visits [root] and what lies below it that [filter] accepts; stops when [iterator] returns false. */
    @JvmStatic
    fun iterateChildrenRecursively(root: VirtualFile, filter: VirtualFileFilter?, iterator: ContentIterator): Boolean {
        if (filter != null && !filter.accept(root)) return true
        if (!iterator.processFile(root)) return false
        return root.children.all { iterateChildrenRecursively(it, filter, iterator) }
    }

    @JvmStatic
    fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? = when {
        file == ancestor -> ""
        file.path.startsWith(ancestor.path.trimEnd('/') + "/") -> file.path.substring(ancestor.path.trimEnd('/').length + 1)
        else -> null
    }

    @JvmStatic
    fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean =
        if (file == ancestor) !strict else getRelativePath(file, ancestor) != null

    @JvmStatic
    fun loadText(file: VirtualFile): String = String(file.contentsToByteArray(), file.charset)
}

object VfsUtil {
    /** Looks at the disk again and tells the listeners what changed. */
    @JvmStatic
    fun markDirtyAndRefresh(async: Boolean, recursive: Boolean, reloadChildren: Boolean, vararg files: VirtualFile?) =
        LocalFileSystem.getInstance().refresh()
}

/** The host's view of the disk: a refresh compares it with what is there now and publishes the changes. */
class LocalFileSystem private constructor() {
    private val seen = HashMap<String, Long>()

    fun findFileByPath(path: String): VirtualFile? = Path.of(path).takeIf { Files.exists(it) }?.let(::VirtualFile)

    fun refreshAndFindFileByNioFile(path: Path): VirtualFile? {
        refresh()
        return findFileByPath(path.toString())
    }

    /** Rescans the content of the open projects and publishes a VFS event per changed path. */
    @Synchronized
    fun refresh() {
        for (project in ProjectManager.getInstance().openProjects) {
            val now = HashMap<String, Long>()
            for (root in project.contentRoots) VfsUtilCore.iterateChildrenRecursively(root, { it.name !in SKIP }) {
                if (it.isValid) now[it.path] = if (it.isDirectory) -1 else runCatching { Files.getLastModifiedTime(it.toNioPath()).toMillis() + it.length }.getOrDefault(-2)
                true
            }
            val old = seen.filterKeys { k -> project.contentRoots.any { k.startsWith(it.path) } }
            val changed = (now.keys + old.keys).filter { now[it] != old[it] }
            old.keys.forEach(seen::remove)
            seen.putAll(now)
            if (changed.isNotEmpty() && old.isNotEmpty())
                project.messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES).after(changed.map(::VFileEvent))
        }
    }

    companion object {
        private val SKIP = setOf(".git", "node_modules", ".idea", "target", "build")
        private val instance = LocalFileSystem()

        @JvmStatic fun getInstance() = instance
    }
}

object VirtualFileManager {
    @JvmField
    val VFS_CHANGES: Topic<BulkFileListener> = Topic(BulkFileListener::class.java)
}
