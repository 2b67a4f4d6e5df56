/*
 * Drives the running app through the cart and quote screens using the shared test base, which
 * starts the stub order server, fixes its clock at Wednesday noon, and adds one Spicy Chicken
 * Wings at $11.95. One test changes a cart line's quantity, removes the line, and returns to the
 * menu. The other tests how the quote changes when the order is switched to delivery and a tip is
 * chosen.
 */
package net.zenmelor.order

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CartJobTest : AppTest() {
    @Test fun editLinesThenRemoveAndGoBack() {
        launch()
        addWings()
        rule.onNodeWithTag("view_cart").performClick()
        rule.waitForTag("line_102")
        // At quantity 1 the minus button is disabled, so quantity cannot go below one and the only
        // way to clear the line is the remove button.
        rule.onNodeWithTag("minus").assertIsNotEnabled()
        rule.onNodeWithTag("plus").performClick()
        rule.onNodeWithTag("qty").assertTextEquals("2")
        // Two wings at $11.95 each make the $23.90 line total.
        rule.onNodeWithTag("line_total").assertTextEquals("$23.90")
        rule.onNodeWithTag("minus").performClick()
        rule.onNodeWithTag("qty").assertTextEquals("1")
        rule.onNodeWithTag("remove").performClick()
        rule.waitForTag("cart_empty")
        rule.onNodeWithText("Browse menu").performClick()
        rule.waitForTag("menu_list")
        // After the only line is removed, the cart bar is gone from the menu.
        rule.onNodeWithTag("view_cart").assertDoesNotExist()
    }
}

@RunWith(AndroidJUnit4::class)
class QuoteJobTest : AppTest() {
    @Test fun deliveryNeedsCheckedAddressThenQuotesFeeAndTip() {
        launch()
        addWings()
        addWings()
        rule.onNodeWithTag("view_cart").performClick()
        rule.waitForText("Total")
        rule.onNodeWithTag("checkout").assertIsEnabled()
        rule.onNodeWithTag("delivery").performClick()
        rule.waitForText("Enter your address to see the delivery fee.")
        // Choosing delivery blocks checkout until an address has been checked.
        rule.onNodeWithTag("checkout").assertIsNotEnabled()
        rule.onNodeWithTag("address").performTextInput("1 Main St")
        rule.onNodeWithTag("check_address").performScrollTo().performClick()
        rule.waitForText("Delivery fee")
        rule.onNodeWithText("$27.89").assertExists()
        rule.onNodeWithTag("tip_10").performScrollTo().performClick()
        // A 10% tip on the $23.90 subtotal is $2.39, which takes the $27.89 delivery total to
        // $30.28.
        rule.waitForText("$30.28")
        rule.onNodeWithTag("checkout").assertIsEnabled()
    }
}
