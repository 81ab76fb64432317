/*
 * Holds shared test data: the diagram text for two repos, shop and stock, plus Java sources for
 * both. repos() writes them all under a folder that tests then open with Host.project or
 * Host.open. write() makes the parent folders for any file, and waitFor() polls a condition for
 * tests that wait on background work. The fixture text fixes what the other tests expect, so
 * changing it changes their expected values.
 */
package io.github.evtaren.servicevisualizer

import java.nio.file.Files
import java.nio.file.Path

/** Test projects: two repos, shop and stock, each with its diagram and Java sources. */
object Fixtures {
    /**
     * Other tests rely on these details: the api metadata (two source entries, details and ops),
     * Events nested in api with a source Gone.java that has no file, and three flows. checkout has
     * 3 steps, refund is tagged #unused, audit has 1 step.
     */
    val SHOP = """
        specification {
          element service
          element component
          element database
          element external
          tag unused
        }
        model {
          shop = service 'Shop' {
            summary 'Online shop'
            api = component 'API' {
              technology 'Spring'
              summary 'Orders over REST'
              metadata {
                source 'com/shop/OrderController.java, com/shop/repo/'
                details ['GET /orders']
                ops 'restart nightly'
              }
              events = component 'Events' {
                metadata {
                  source 'OrderEvents.java, Gone.java'
                }
              }
            }
            db = database 'Orders DB'
          }
          psp = external 'Payment provider'
          shop.api -> shop.db 'reads orders'
          shop.api -> psp 'charges'
        }
        views {
          dynamic view checkout {
            title 'Checkout'
            shop.api -> shop.db 'load'
            shop.api -> psp 'charge'
            shop.api -> shop.db 'save'
          }
          dynamic view refund {
            #unused
            title 'Refund'
            shop.api -> psp 'refund'
          }
          dynamic view audit {
            title 'Audit'
            shop.api -> shop.db 'log'
          }
        }
    """.trimIndent()

    /**
     * stock uses module elements and the folder entry 'com/stock/'; its "stock.picking ->"
     * relation is the text DiagramServiceTest breaks.
     */
    val STOCK = """
        specification {
          element service
          element module
        }
        model {
          stock = service 'Stock' {
            inventory = module 'Inventory' {
              metadata {
                source 'com/stock/'
              }
            }
            picking = module 'Picking'
          }
          stock.picking -> stock.inventory 'takes'
        }
        views {
          dynamic view pick {
            title 'Pick'
            stock.picking -> stock.inventory 'take'
          }
        }
    """.trimIndent()

    /**
     * Keys are paths relative to the folder given to repos(); the text is trimIndent-ed when
     * written. OrderController takes its class path from the Paths constant. Uncovered matches no
     * source entry. OrderControllerTest sits under src/test.
     */
    val JAVA = mapOf(
        "shop/src/main/java/com/shop/OrderController.java" to """
            package com.shop;

            import org.springframework.web.bind.annotation.*;

            @RestController
            @RequestMapping(Paths.API)
            public class OrderController {
                @GetMapping("/orders")
                public String list() { return ""; }

                @RequestMapping(value = "/orders/{id}/cancel", method = RequestMethod.POST)
                public void cancel() {}
            }
        """,
        "shop/src/main/java/com/shop/Paths.java" to """
            package com.shop;

            public final class Paths {
                public static final String API = "/api" + "/v1";
            }
        """,
        "shop/src/main/java/com/shop/OrderEvents.java" to """
            package com.shop;

            import org.springframework.jms.annotation.JmsListener;

            public class OrderEvents {
                @JmsListener(destination = "orders")
                public void onOrder(String body) {}
            }
        """,
        "shop/src/main/java/com/shop/repo/OrderRepository.java" to """
            package com.shop.repo;

            import org.springframework.jdbc.core.JdbcTemplate;

            public class OrderRepository {
                private JdbcTemplate jdbc;
            }
        """,
        "shop/src/main/java/com/shop/Uncovered.java" to """
            package com.shop;

            import org.springframework.web.client.RestTemplate;

            public class Uncovered {
                private RestTemplate rest;
            }
        """,
        "shop/src/test/java/com/shop/OrderControllerTest.java" to """
            package com.shop;

            import org.springframework.jdbc.core.JdbcTemplate;

            public class OrderControllerTest {
            }
        """,
        "stock/src/main/java/com/stock/Restock.java" to """
            package com.stock;

            import org.springframework.scheduling.annotation.Scheduled;

            public class Restock {
                @Scheduled(cron = "0 0 * * * *")
                public void run() {}
            }
        """,
    )

    /** Writes both repos under [dir]. */
    fun repos(dir: Path): Path {
        // The folder is returned so the call can be passed straight to Host.project.
        write(dir, "shop/docs/architecture/shop.c4", SHOP)
        write(dir, "stock/docs/architecture/stock.c4", STOCK)
        JAVA.forEach { (path, text) -> write(dir, path, text.trimIndent()) }
        return dir
    }

    /**
     * Missing parent folders are created and an existing file is overwritten; the written path is
     * returned.
     */
    fun write(dir: Path, path: String, text: String): Path =
        dir.resolve(path).also { Files.createDirectories(it.parent); Files.writeString(it, text) }

    /** Polls until [value] gives something other than null, for at most a minute. */
    fun <T : Any> waitFor(what: String, value: () -> T?): T {
        // The deadline is 60 000 ms from the call, checked every 50 ms.
        val until = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < until) {
            // value is called again on every poll until it gives non-null, so it should only read
            // state.
            value()?.let { return it }
            Thread.sleep(50)
        }
        // An AssertionError fails the test and names what was awaited.
        throw AssertionError("Timed out waiting for $what")
    }
}
