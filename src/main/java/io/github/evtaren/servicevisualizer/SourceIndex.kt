/*
 * Collects every file and every folder not skipped under root in one walk at construction, keyed
 * by absolute path. It then answers which of them a diagram `source` entry names, by matching the
 * entry against path endings. Results are cached per entry, so the index shows the tree as it was
 * when built. covers builds on resolve: a file counts when an entry names it or names a folder
 * above it.
 */
package io.github.evtaren.servicevisualizer

import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

/**
 * The diagram's `source` entries resolved to host files and folders. An entry may be a file or a folder.
 */
class SourceIndex(val root: VirtualFile) {
    /**
     * Path is the absolute VirtualFile.path, so matching looks at path endings, not paths relative
     * to root.
     */
    private val files = ArrayList<Pair<String, VirtualFile>>() // (path, file)
    private val dirs = ArrayList<Pair<String, VirtualFile>>()
    private val resolved = HashMap<String, List<VirtualFile>>()

    init {
        // A folder for which skip is true is neither recorded nor entered; files always pass, and
        // root itself lands in dirs.
        VfsUtilCore.iterateChildrenRecursively(root, { !it.isDirectory || !skip(it) }, {
            (if (it.isDirectory) dirs else files).add(it.path to it)
            true
        })
    }

    // "Output" folders are skipped unless they lie inside a `src` folder (src/**/bin/
    // is Java source).
    private fun skip(dir: VirtualFile): Boolean {
        if (dir.name in SKIP) return true
        if (dir.name !in OUTPUT) return false
        // dropLast(1) drops the folder's own name, so only ancestors count: "app/src/bin" is kept,
        // "app/bin" is skipped.
        return VfsUtilCore.getRelativePath(dir, root).orEmpty().split('/').dropLast(1).none { it == "src" }
    }

    /** Host files and folders the entry governs — empty when it matches nothing. */
    fun resolve(entry: String): List<VirtualFile> = resolved.getOrPut(entry) {
        val path = entry.trim().removePrefix("./").trim('/')
        // An entry of "./", "/" or blanks names nothing.
        if (path.isEmpty()) emptyList()
        else {
            // The leading slash forces whole segments: "api" matches ".../svc/api" but not
            // ".../myapi".
            val suffix = "/$path"
            // A trailing slash limits matches to folders; matches then sort with paths inside
            // /src/main/ first and shorter paths next.
            val pool = if (entry.trim().endsWith("/")) dirs.asSequence() else files.asSequence() + dirs.asSequence()
            pool.filter { (rel, _) -> rel.endsWith(suffix) }
                .sortedWith(compareBy({ "/src/main/" !in it.first }, { it.first.length }))
                .map { (_, file) -> file }.toList()
        }
    }

    /** True when the entries govern [file], one way or another (the entry itself or a folder above it). */
    fun covers(entries: List<String>, file: VirtualFile): Boolean =
        entries.any { entry -> resolve(entry).any { it == file || it.isDirectory && VfsUtilCore.isAncestor(it, file, false) } }

    companion object {
        /**
         * These names are skipped at any depth, even inside src.
         */
        private val SKIP = setOf("node_modules", ".git", ".gradle", ".idea", ".bsp", ".metals")
        /** Tooling output folders, except inside `src/` where e.g. a `bin/` is Java source. */
        private val OUTPUT = setOf("build", "target", "out", "bin")

        /**
         * " a, ,b " gives [a, b]; null or blank gives an empty list.
         */
        fun entries(source: String?): List<String> =
            source.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }
}
