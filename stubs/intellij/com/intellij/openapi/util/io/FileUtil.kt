/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.util.io

import java.io.File
import java.io.IOException
import java.io.UncheckedIOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

object FileUtil {
    /**
     * Deletes a file, or a folder with all it holds; a link is removed, not followed. False when
     * something could not be deleted, e.g. because another thread wrote into the folder meanwhile.
     */
    fun delete(path: Path): Boolean {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return true
        return try {
            Files.walk(path).use { s -> s.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) } }
            true
        } catch (e: IOException) {
            false
        } catch (e: UncheckedIOException) {
            false
        }
    }

    fun copyDir(from: File, to: File) {
        from.copyRecursively(to, overwrite = true)
    }
}
