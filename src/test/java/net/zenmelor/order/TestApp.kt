package net.zenmelor.order

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Clock
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import net.zenmelor.stubs.OrderServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Wednesday 2026-12-16 at the given hour, in the server's zone (open 11:00 to 22:00 that day). */
fun wednesdayAt(hour: Int): Clock = ZoneId.systemDefault().let {
    Clock.fixed(LocalDateTime.of(2026, 12, 16, hour, 0).atZone(it).toInstant(), it)
}

/** The order server stand-in, started once for the test JVM; the app reads its address on first use. */
object Stub {
    val menu = File("stubs/data/menu.json")
    val server: OrderServer by lazy {
        OrderServer(menu).also { it.start(); System.setProperty("order.api.url", it.baseUrl) }
    }
}

/** Base of the tests that drive MainActivity against a fresh, open server. */
@Config(qualifiers = "w400dp-h900dp")
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    val server get() = Stub.server

    @Before fun reset() {
        server.start()
        server.menuFile = Stub.menu
        server.clock = wednesdayAt(12)
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    /** Adds Spicy Chicken Wings ($11.95, no options) from the menu. */
    fun addWings() {
        rule.waitForTag("menu_list")
        rule.onNodeWithTag("menu_list").performScrollToNode(hasTestTag("item_102"))
        rule.onNodeWithTag("item_102").performClick()
        rule.waitForTag("add_to_cart")
        rule.onNodeWithTag("add_to_cart").performClick()
        rule.waitForTag("view_cart")
        rule.mainClock.advanceTimeBy(5_000) // the "Added to cart" snackbar goes
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    @After fun close() {
        scenario?.close()
    }
}

/** Waits for a node, letting the main looper's clock run so that delays on the main thread (debounces) end. */
fun ComposeTestRule.waitFor(matcher: SemanticsMatcher) = waitUntil(10_000) {
    ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
    onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitFor(hasText(text, substring))
fun ComposeTestRule.waitForTag(tag: String) = waitFor(hasTestTag(tag))

/** Runs the main looper, whose clock advances, until [condition] holds (network calls finish on real time). */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        Thread.sleep(5)
    }
}
