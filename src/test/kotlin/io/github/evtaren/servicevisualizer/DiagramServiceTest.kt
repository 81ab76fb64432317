/*
 * Builds both fixture repos through DiagramService and checks the snapshot, fields of the shop
 * JSON model and the routes of the built-in HTTP server. It then breaks the stock diagram on disk,
 * refreshes the file system and checks that only stock fails: its error is stored and served, and
 * shop keeps building.
 */
package io.github.evtaren.servicevisualizer

import com.google.gson.JsonParser
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VfsUtil
import host.Host
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DiagramServiceTest {
    @TempDir
    lateinit var dir: Path

    /**
     * A new client is made for each call, and send blocks until the whole body is read as a
     * string.
     */
    private fun get(url: String) = HttpClient.newHttpClient()
        .send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString())

    @Test
    fun `two services give their models and index, and a repo that stops building its error`() {
        val project = Host.project(Fixtures.repos(dir))
        val diagrams = project.service<DiagramService>()
        diagrams.start()
        val snap = Fixtures.waitFor("the snapshot") { diagrams.snapshot }
        assertEquals(null, snap.problem)
        assertEquals(listOf("shop", "stock"), snap.names)
        // Each index entry holds the service name, its repo folder and its title.
        assertEquals("""[{"name":"shop","repo":"shop","title":"Shop"},{"name":"stock","repo":"stock","title":"Stock"}]""", snap.indexJson)

        val shop = JsonParser.parseString(snap.models.getValue("shop")).asJsonObject
        assertEquals("Online shop", shop["subtitle"].asString)
        // The shop diagram has no module elements, so modules is false; stock uses module, so its
        // flag is true.
        assertEquals(false, shop["modules"].asBoolean)
        assertEquals(listOf("shop.api", "shop.db"), shop["groups"].asJsonArray.map { it.asJsonObject["id"].asString })
        val api = shop["groups"].asJsonArray[0].asJsonObject
        // The source metadata stays one comma-separated string.
        assertEquals("com/shop/OrderController.java, com/shop/repo/", api["source"].asString)
        assertEquals("[\"GET /orders\"]", api["details"].toString())
        // The single 'restart nightly' value becomes a one-element array, like details.
        assertEquals("[\"restart nightly\"]", api["ops"].toString())
        assertEquals("shop.api", shop["nodes"].asJsonArray[0].asJsonObject["parent"].asString)
        assertEquals("psp", shop["externals"].asJsonArray.single().asJsonObject["id"].asString)
        assertEquals(2, shop["links"].asJsonArray.size())
        val flows = shop["flows"].asJsonArray.map { it.asJsonObject }
        // Flows keep the order of the file; refund is dead because it carries the #unused tag.
        assertEquals(listOf("checkout" to false, "refund" to true, "audit" to false), flows.map { it["id"].asString to it["dead"].asBoolean })
        // Step index 1 is checkout's second step, toward the external psp.
        assertEquals("""{"from":"shop.api","to":"psp","label":"charge"}""", flows[0]["steps"].asJsonArray[1].toString())
        assertTrue(JsonParser.parseString(snap.models.getValue("stock")).asJsonObject["modules"].asBoolean)

        val server = diagrams.server
        assertEquals(200, get(server.base + "models/shop.json").statusCode())
        // An unknown model name gives 404.
        assertEquals(404, get(server.base + "models/nope.json").statusCode())
        assertTrue(get(server.base).body().contains("viewer.js"))

        // A typo under docs/architecture: the host's refresh tells the service, which builds again.
        val broken = Fixtures.write(dir, "stock/docs/architecture/stock.c4", Fixtures.STOCK.replace("stock.picking ->", "stock.picking -}"))
        VfsUtil.markDirtyAndRefresh(false, true, true)
        val error = Fixtures.waitFor("the error") { diagrams.snapshot?.errors?.get("stock") }
        // The error text starts with the broken file's path and a colon.
        assertTrue(error.startsWith("$broken:"), error)
        // stock drops out of names while shop stays.
        assertEquals(listOf("shop"), diagrams.snapshot!!.names)
        val failing = get(server.base + "models/stock.json")
        // A model that does not build is served with status 422 and its error text as the body.
        assertEquals(422, failing.statusCode())
        assertEquals(error, failing.body())
        assertTrue(get(server.statusUrl).body().contains("Diagrams do not build"))
        project.close()
    }
}
