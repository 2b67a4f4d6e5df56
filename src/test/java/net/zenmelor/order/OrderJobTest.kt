/*
 * Covers placing an order, tracking it, the My orders list, and a cart saved across app restarts.
 * placeLemonade places a pickup order straight through the API and stores it as checkout would.
 * This lets tracking and order-list tests start with existing orders without using the cart
 * screens. Each test starts the app through the shared base. Some tests change the stub server's
 * clock, or stop it, to move an order's status forward or to cut the connection.
 */
package net.zenmelor.order

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Clock
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import net.zenmelor.core.order.OrderRequest
import net.zenmelor.core.order.QuoteLine
import net.zenmelor.order.data.OrdersStore
import net.zenmelor.order.data.Services
import net.zenmelor.order.data.StoredOrder
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/** Places a pickup order for one lemonade on the server and saves it to My orders, as checkout does. */
fun placeLemonade(placedAt: Long = System.currentTimeMillis()): StoredOrder = runBlocking {
    // Item 121 at quantity 1 is ordered with fixed customer details and card payment, skipping the
    // cart and checkout screens.
    val placed = Services.api.placeOrder(OrderRequest("pickup", listOf(QuoteLine(121, 1)), "Ada", "2075550100", "card"))
    // placedAt is the only field not taken from the server's reply, so a caller can set it to
    // control the order of the My orders list.
    StoredOrder(placed.token, placed.number, placedAt, placed.order.fulfilment, placed.total, placed.trackUrl)
        .also { OrdersStore(ApplicationProvider.getApplicationContext()).add(it) }
}

@RunWith(AndroidJUnit4::class)
class CheckoutJobTest : AppTest() {
    @Test fun fieldErrorThenPlaceOpensTrackingAboveTheMenu() {
        launch()
        addWings()
        rule.onNodeWithTag("view_cart").performClick()
        rule.waitFor(hasTestTag("checkout") and isEnabled())
        rule.onNodeWithTag("checkout").performClick()
        rule.waitForTag("place_order")
        rule.onNodeWithTag("place_order").performClick()
        // A first tap on Place order without a name shows a field error instead of placing the
        // order.
        rule.onNodeWithText("Enter your name.").assertExists()
        rule.onNodeWithTag("name").performTextInput("Ada")
        rule.onNodeWithTag("phone").performTextInput("207 555 0100")
        rule.onNodeWithTag("place_order").performClick()
        rule.waitForTag("order_status")
        rule.onNodeWithTag("order_status").assertTextEquals("Received")
        rule.onNodeWithText("Order #", substring = true).assertExists()
        // Back from tracking lands on the menu, with the cart bar gone because placing the order
        // emptied the cart.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForTag("menu_list")
        rule.onNodeWithTag("view_cart").assertDoesNotExist()
        rule.onNodeWithTag("my_orders").performClick()
        // The stored order shows the single wings price as its total.
        rule.waitForText("$11.95")
    }
}

@RunWith(AndroidJUnit4::class)
class TrackJobTest : AppTest() {
    @Test fun pollsUntilStatusChangesShowsStaleAndRemoves() {
        val order = placeLemonade()
        launch()
        rule.waitForTag("my_orders")
        rule.onNodeWithTag("my_orders").performClick()
        rule.waitForTag("order_row_${order.number}")
        rule.onNodeWithTag("order_row_${order.number}").performClick()
        rule.waitForText("Received")
        // Moving the server clock five minutes ahead changes the order's status.
        server.clock = Clock.offset(server.clock, Duration.ofMinutes(5))
        // Running the main looper 15 seconds ahead lets the tracking screen's poll delay end and
        // fetch again.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        rule.waitForText("Preparing")
        server.stop()
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        // With the server down, the screen marks itself stale but keeps the last status it
        // fetched.
        rule.waitForTag("stale")
        rule.onNodeWithTag("order_status").assertTextEquals("Preparing")
        rule.onNodeWithTag("remove_order").performScrollTo().performClick()
        rule.onNodeWithTag("remove_order").assertDoesNotExist()
        // Removing the order deletes it from the store as well as from the screen.
        assertNull(OrdersStore(ApplicationProvider.getApplicationContext()).find(order.token))
    }
}

@RunWith(AndroidJUnit4::class)
class OrdersJobTest : AppTest() {
    @Test fun emptyThenNewestFirstAndOpensTracking() {
        launch()
        rule.waitForTag("my_orders")
        rule.onNodeWithTag("my_orders").performClick()
        rule.waitForTag("orders_empty")
        rule.onNodeWithText("Browse menu").performClick()
        rule.waitForTag("menu_list")
        // These orders are placed while the app shows the menu; opening My orders afterwards reads
        // them from the store.
        val older = placeLemonade(placedAt = 1_000)
        val newer = placeLemonade(placedAt = 2_000)
        rule.onNodeWithTag("my_orders").performClick()
        rule.waitForTag("order_row_${newer.number}")
        val top = { n: Long -> rule.onNodeWithTag("order_row_$n").fetchSemanticsNode().boundsInRoot.top }
        // A smaller top means higher on screen, so the order with the later placedAt is listed
        // first.
        assertTrue(top(newer.number) < top(older.number))
        rule.onNodeWithTag("order_row_${older.number}").performClick()
        rule.waitForTag("order_status")
        rule.onNodeWithText("Order #${older.number}").assertExists()
    }
}

@RunWith(AndroidJUnit4::class)
class SavedCartJobTest : AppTest() {
    @Test fun cartComesBackAndRenamedItemIsDropped() {
        launch()
        addWings()
        // The cart is saved by the first launch and restored by the second; only the third launch
        // serves the renamed menu.
        close() // the app stops, which flushes the pending save
        val renamed = File.createTempFile("menu", ".json")
        // The renamed file is written now, but the server uses it only after the second launch.
        renamed.writeText(Stub.menu.readText().replace("Spicy Chicken Wings", "Hot Wings"))
        launch()
        rule.waitForText("1 item", substring = true)
        close()
        server.menuFile = renamed
        launch()
        rule.waitForText("One item changed on the menu and was removed from your cart.")
        // The saved wings line no longer matches the menu, so it is dropped with one message and
        // the cart bar is gone.
        rule.onNodeWithTag("view_cart").assertDoesNotExist()
    }
}
