/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.util.io

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

object FileUtil {
    /** Deletes a file, or a folder with all it holds; a link is removed, not followed. */
    fun delete(path: Path): Boolean {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return true
        Files.walk(path).use { s -> s.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) } }
        return true
    }

    fun copyDir(from: File, to: File) {
        from.copyRecursively(to, overwrite = true)
    }
}
