/*
 * Runs the code check on the fixture repos and on a repo without source roots, then tests the
 * word-matching rule and the Java facts collector on their own. DiagramService must be started
 * before CodeCheckService.start(). The findings are polled until the check has finished and the
 * list is not empty. Expected offsets are found by searching the files on disk, so they follow the
 * fixture text.
 */
package io.github.evtaren.servicevisualizer

import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile
import host.Host
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CodeCheckTest {
    @TempDir
    lateinit var dir: Path

    /**
     * This is the index of the first match of `of` in the file, or -1 if it is absent; it gives
     * the offset a finding should point to.
     */
    private fun offset(path: String, of: String) = Files.readString(dir.resolve(path)).indexOf(of)

    @Test
    fun `a check of the shop finds exactly the uncovered class, the unmentioned endpoint and the lost source`() {
        val project = Host.project(Fixtures.repos(dir))
        project.service<DiagramService>().start()
        val check = project.service<CodeCheckService>()
        check.start()
        // findings can be null or empty while the check runs, so a value counts only once checking
        // is false and the list has entries.
        val findings = Fixtures.waitFor("the findings") { check.findings?.takeIf { !check.checking && it.isNotEmpty() } }
        val controller = "shop/src/main/java/com/shop/OrderController.java"
        // The cancel path joins the class path Paths.API ("/api" + "/v1") with
        // "/orders/{id}/cancel". Uncovered is in no source entry. Gone.java is named in the Events
        // metadata but has no file, so that finding points into the .c4 file. Nothing is reported
        // for OrderEvents, the repo folder or the src/test class.
        val expected = listOf(
            Triple(Finding.Kind.ENDPOINT, "POST /api/v1/orders/{id}/cancel", controller to offset(controller, "cancel()")),
            Triple(Finding.Kind.NOT_ON_DIAGRAM, "Uncovered", "shop/src/main/java/com/shop/Uncovered.java" to offset("shop/src/main/java/com/shop/Uncovered.java", "Uncovered {")),
            Triple(Finding.Kind.MISSING_SOURCE, "Gone.java", "shop/docs/architecture/shop.c4" to offset("shop/docs/architecture/shop.c4", "Gone.java")),
        )
        // Paths are made relative by removing the temp dir prefix; `!!` fails the test if a
        // finding has no file.
        assertEquals(expected, findings.map { Triple(it.kind, it.text, it.file!!.path.removePrefix("$dir/") to it.offset) })
        assertTrue(findings.all { it.service == "shop" })
        project.close()
    }

    @Test
    fun `a repo without source roots is not analysed`() {
        // Only a diagram is written here, with no src folder.
        Fixtures.write(dir, "docs/architecture/shop.c4", Fixtures.SHOP)
        val project = Host.project(dir)
        project.service<DiagramService>().start()
        val check = project.service<CodeCheckService>().also { it.start() }
        val findings = Fixtures.waitFor("the findings") { check.findings?.takeIf { !check.checking && it.isNotEmpty() } }
        // The whole result is a single NOT_ANALYSED finding.
        assertEquals(listOf(Finding.Kind.NOT_ANALYSED), findings.map { it.kind })
        project.close()
    }

    @Test
    fun `a path is mentioned whole, or by its last named segment as a word`() {
        // A whole-path match ignores case.
        assertTrue(CodeCheck.mentions("GET /Orders/{ID}", "/orders/{id}"))
        // "{id}" is skipped, so the last named segment is "orders", which appears as a word.
        assertTrue(CodeCheck.mentions("lists the orders", "/api/orders/{id}"))
        // "orders" inside "preorders" or joined by a hyphen in "orders-v2" is not a separate word.
        assertFalse(CodeCheck.mentions("preorders and orders-v2", "/api/orders"))
        // A segment joined by a dot, as in "v1.orders", does not count either.
        assertFalse(CodeCheck.mentions("v1.orders", "/orders"))
        // A path with no named segment counts as mentioned, even in empty text.
        assertTrue(CodeCheck.mentions("", "/{id}"))
    }

    @Test
    fun `roles and endpoints come from annotations, supertypes and imports as Java resolves them`() {
        val files = mapOf(
            "Api.java" to """
                package p;
                import org.springframework.stereotype.Controller;
                import org.springframework.web.bind.annotation.*;
                @Controller @RequestMapping({"/api/", "v2"})
                class Api {
                    static final String USERS = "users";
                    @GetMapping(path = USERS) void users() {}
                    @PostMapping void root() {}
                    @RequestMapping(path = "x", method = {RequestMethod.PUT}) void put() {}
                    @GetMapping("users") void again() {}
                }""",
            "Base.java" to "package p; public abstract class Base implements javax.jms.MessageListener {}",
            "Listener.java" to "package p; class Listener extends Base {}",
            "Config.java" to "package p; import org.springframework.jdbc.core.JdbcTemplate; @org.springframework.context.annotation.Configuration class Config {}",
            "Star.java" to "package p; import org.springframework.jdbc.core.*; class Star {}",
            "Own.java" to "package p; @interface RestController {} @RestController class Own {}",
        )
        files.forEach { (name, text) -> Fixtures.write(dir, "src/main/java/p/$name", text.trimIndent()) }
        val project = Host.project(dir)
        val units = JavaCodeFacts().collect(project, VirtualFile(dir)).associateBy { it.name }
        // Listener has a role only through its superclass Base. Config, Star and Own are not
        // collected: Own's RestController is its own annotation in package p.
        assertEquals(listOf("p.Api", "p.Base", "p.Listener"), units.keys.sorted())
        assertEquals(setOf(Role.HTTP_IN), units.getValue("p.Api").roles)
        assertEquals(setOf(Role.JMS_IN), units.getValue("p.Listener").roles)
        // The class paths "/api/" and "v2" become /api and /v2, and each method path is joined to
        // both. USERS resolves to "users". A bare @PostMapping gives the class path alone. again()
        // repeats GET users but adds no entry.
        assertEquals(listOf("GET /api/users", "GET /v2/users", "POST /api", "POST /v2", "PUT /api/x", "PUT /v2/x"),
            units.getValue("p.Api").endpoints.map { "${it.method} ${it.path}" })
        project.close()
    }
}
