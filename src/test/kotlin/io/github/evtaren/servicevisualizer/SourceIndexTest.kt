/*
 * Builds a SourceIndex over a temp folder of empty files and checks how source entries from
 * diagrams resolve. Entries match whole path segments, and only an entry with a trailing slash
 * matches folders. Matches under src/main come first. Build output outside src and node_modules
 * anywhere are left out.
 */
package io.github.evtaren.servicevisualizer

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SourceIndexTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Only paths matter to the index, so the files are empty.
     */
    private fun index(vararg files: String): SourceIndex {
        files.forEach { Fixtures.write(dir, it, "") }
        return SourceIndex(VirtualFile(dir))
    }

    /**
     * Resolved files are turned into paths relative to the temp folder for comparison.
     */
    private fun SourceIndex.paths(entry: String) = resolve(entry).map { it.path.removePrefix(dir.toString() + "/") }

    @Test
    fun `entries match whole path segments, folders only with a trailing slash, src-main first`() {
        val index = index("app/src/main/java/svc/api/Api.java", "app/src/test/java/svc/api/ApiTest.java",
            "app/myapi/Other.java", "api/README.md")
        // "api/" matches the svc/api folders and the top-level api folder but not myapi. The
        // src/main match comes first and the src/test one last.
        assertEquals(listOf("app/src/main/java/svc/api", "api", "app/src/test/java/svc/api"), index.paths("api/"))
        // A leading "./" is ignored.
        assertEquals(listOf("app/src/main/java/svc/api/Api.java"), index.paths("./svc/api/Api.java"))
        // "pi" is not a whole segment of "api", so nothing matches.
        assertEquals(emptyList<String>(), index.paths("pi/Api.java"))
        assertEquals(emptyList<String>(), index.paths(" / "))
        // entries splits on commas and trims each part; "nothing" matches no file, but "svc/api/"
        // covers Api.java.
        assertTrue(index.covers(SourceIndex.entries(" nothing, svc/api/ "), VirtualFile(dir.resolve("app/src/main/java/svc/api/Api.java"))))
        // myapi is not under svc/api, so it is not covered.
        assertFalse(index.covers(listOf("svc/api/"), VirtualFile(dir.resolve("app/myapi/Other.java"))))
    }

    @Test
    fun `build output is skipped outside src but kept inside it, node_modules everywhere`() {
        // app/build is skipped, but a build package under src/main/java is kept, and node_modules
        // is skipped even inside src.
        val index = index("app/build/gen/Gen.java", "app/src/main/java/build/Tool.java", "app/src/node_modules/x/Lib.java")
        assertEquals(emptyList<String>(), index.paths("Gen.java"))
        assertEquals(listOf("app/src/main/java/build/Tool.java"), index.paths("build/Tool.java"))
        assertEquals(emptyList<String>(), index.paths("Lib.java"))
    }
}
