/*
 * Keeps the diagram skills of every detected agent CLI pointing at one shared kit in the user's
 * home. install first re-extracts the kit from the plugin's resources, then walks each CLI home
 * and skill name. It replaces links or stamped copies it recognises as its own, and keeps foreign
 * folders. isOurs is the shared test used by both install and source: a copy-mark file, or a link
 * that resolves under the kit folder. refresh repeats the install only once the kit folder already
 * exists.
 */
package io.github.evtaren.servicevisualizer

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.io.FileUtil
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.createDirectories
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.writeText

/**
 * Installs the diagram skills into the skill folders of the agent CLIs.
 *
 * The kit is extracted from the plugin's resources to `~/.service-visualizer/`,
 * and each skill is linked to it, or copied and stamped where a symbolic link
 * cannot be made. A skill folder of the same name that is not ours is left alone.
 */
object SkillKit {
    /**
     * Each name becomes a folder under every CLI's skills directory and is expected in the kit as
     * skill/<name>.
     */
    val SKILLS = listOf("service-diagram", "service-diagram-update", "service-diagram-check")

    /**
     * files.txt and every file it lists are read from beneath this resource prefix.
     */
    private const val RESOURCES = "/service-visualizer/kit/"
    /**
     * An empty marker file left in a copied skill folder so that isOurs recognises the copy
     * without a link.
     */
    private const val COPY_MARK = ".service-visualizer-kit"

    private val LOG = logger<SkillKit>()

    enum class Source { KIT, OTHER, MISSING }

    /** Where the skill in the CLI's home comes from: our kit, something else, or nowhere. */
    fun source(agentHome: String, skill: String, home: Path = home()): Source {
        // The checked path is <home>/<agentHome>/skills/<skill>.
        val link = home.resolve(agentHome).resolve("skills").resolve(skill)
        return when {
            // A folder without a regular SKILL.md file, or a broken link, counts as MISSING.
            link.resolve("SKILL.md").isRegularFile() -> if (isOurs(link, home)) Source.KIT else Source.OTHER
            else -> Source.MISSING
        }
    }

    /** The CLIs to install for: those with a home folder or an executable found. */
    fun agentHomes(home: Path = home()): List<String> =
        Agent.Cli.entries
            .filter { home.resolve(it.home).isDirectory() || Converter.findExecutable(it.exe) != null }
            .map { it.home }

    fun dir(home: Path = home()): Path = home.resolve(".service-visualizer")

    fun home(): Path = Path.of(System.getProperty("user.home"))

    /** [linked] are the skill paths now pointing at the kit, [kept] those left alone as not ours. */
    class Result(val linked: List<Path>, val kept: List<Path>)

    /**
     * Extracts the kit and links each skill of each CLI home to it.
     *
     * An existing skill that is not ours is kept; a broken link is replaced.
     */
    fun install(home: Path = home(), agents: List<String> = agentHomes(home)): Result {
        // Extraction comes first, so links point at fresh files. A missing resource throws before
        // any skill path is touched.
        val kit = extract(home)
        val linked = mutableListOf<Path>()
        val kept = mutableListOf<Path>()
        for (agentHome in agents) {
            for (skill in SKILLS) {
                val link = home.resolve(agentHome).resolve("skills").resolve(skill)
                val target = kit.resolve("skill").resolve(skill)
                // Broken means the link itself exists but its target does not, since exists
                // follows links by default.
                val broken = link.isSymbolicLink() && !link.exists()
                // A path is kept only when something really sits there, is not a broken link, and
                // is not ours. Missing paths, our links, stamped copies and broken links are all
                // replaced.
                when {
                    (link.exists(LinkOption.NOFOLLOW_LINKS) && !broken) && !isOurs(link, home) -> kept.add(link)
                    else -> {
                        link.parent.createDirectories()
                        when {
                            // A link is removed as a link without touching its target, while a
                            // real folder, such as an earlier stamped copy, is deleted
                            // recursively.
                            link.isSymbolicLink() || broken -> link.deleteExisting()
                            link.exists() -> FileUtil.delete(link)
                        }
                        // Where symbolic links are refused, a stamped copy stands in.
                        try {
                            link.createSymbolicLinkPointingTo(target)
                        } catch (e: Exception) {
                            LOG.info("Copying the $skill skill, cannot link it: $e")
                            // A stamped copy is replaced like a link on the next install, because
                            // the mark makes it count as ours.
                            FileUtil.copyDir(target.toFile(), link.toFile())
                            link.resolve(COPY_MARK).writeText("")
                        }
                        linked.add(link)
                    }
                }
            }
        }
        return Result(linked, kept)
    }

    /** Re-installs when the kit is already there, so a CLI added later gets the links too. */
    fun refresh(home: Path = home()) {
        // This runs only after a first install has created the kit. Failures are logged and never
        // thrown to the caller.
        if (dir(home).isDirectory()) {
            runCatching { install(home) }.onFailure { LOG.warn("Cannot update the diagram skills in ${dir(home)}", it) }
        }
    }

    /** A folder stamped at copying, or a link reaching under our kit. */
    private fun isOurs(link: Path, home: Path): Boolean {
        return when {
            // The mark is checked first, and it also holds when reached through a link.
            link.resolve(COPY_MARK).isRegularFile() -> true
            !link.isSymbolicLink() -> false
            else -> {
                // The kit folder is resolved to its real path so that a home reached through a
                // link still compares equal. If it cannot be resolved, the plain path is used.
                val kit = runCatching { dir(home).toRealPath() }.getOrDefault(dir(home))
                // toRealPath fails on a dangling link, so the link text is resolved against the
                // link's folder instead. For example, ../../.service-visualizer/skill/a from
                // ~/.x/skills/a gives ~/.service-visualizer/skill/a, which is still counted as
                // ours.
                val path = runCatching { link.toRealPath() }.getOrElse { link.parent.resolve(link.readSymbolicLink()).normalize() }
                // Path.startsWith compares whole name elements, not string prefixes.
                path.startsWith(kit)
            }
        }
    }

    /**
     * Copies the kit files listed in `files.txt` under [dir], after deleting the
     * top-level entries without a dot that they go in.
     */
    private fun extract(home: Path): Path {
        val kit = dir(home)
        // Each non-blank line of files.txt is a path relative to the kit folder.
        val files = resource("files.txt").reader().readLines().map(String::trim).filter(String::isNotEmpty)
        // Top-level names without a dot are treated as folders and wiped, so files dropped from
        // the kit do not linger. For example, skill/service-diagram/SKILL.md clears kit/skill,
        // while a top-level README.md is only overwritten.
        files.map { it.substringBefore('/') }
            .distinct()
            .filterNot { '.' in it }
            .forEach { FileUtil.delete(kit.resolve(it)) }
        for (f in files) {
            val to = kit.resolve(f)
            to.parent.createDirectories()
            // The resource stream is closed by use, and an existing file is overwritten.
            resource(f).use { Files.copy(it, to, StandardCopyOption.REPLACE_EXISTING) }
        }
        return kit
    }

    /**
     * A listed file absent from the resources throws IllegalStateException, which aborts the
     * install.
     */
    private fun resource(name: String) =
        SkillKit::class.java.getResourceAsStream(RESOURCES + name)
            ?: error("$name is missing from the plugin's skill kit")
}
