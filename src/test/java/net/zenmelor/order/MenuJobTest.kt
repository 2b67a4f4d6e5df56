/*
 * Drives the app against the stub server to check that the menu appears after a failed first load,
 * and that the item sheet adds to the cart. The menu test stops the server before launch, so the
 * error screen appears, then restarts it and retries. The sheet test picks a required option and a
 * quantity, then checks the cart bar.
 */
package net.zenmelor.order

import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MenuJobTest : AppTest() {
    @Test fun menuShowsAfterRetryOnceTheServerIsBack() {
        server.stop()
        launch()
        rule.waitForTag("error_state")
        // The message is matched as a substring, so only its start is fixed here.
        rule.onNodeWithText("Can't reach the restaurant", substring = true).assertExists()
        server.start()
        rule.onNodeWithTag("retry").performClick()
        rule.waitForTag("menu_list")
        rule.onNodeWithText("Open now").assertExists()
        rule.onNodeWithText("Today 11:00–22:00").assertExists()
        rule.onNodeWithText("214 Harbor Street, Portland, ME 04101").assertExists()
        rule.onNodeWithTag("sold_out_101").assertExists()
        // A sold-out item shows its badge and cannot be tapped.
        rule.onNodeWithTag("item_101").assertHasNoClickAction()
    }
}

@RunWith(AndroidJUnit4::class)
class ItemSheetJobTest : AppTest() {
    @Test fun requiredSizeThenAddShowsInCartBar() {
        launch()
        rule.waitForTag("menu_list")
        rule.onNodeWithTag("cat_2").performClick()
        rule.waitForTag("item_111")
        rule.onNodeWithTag("item_111").performClick()
        rule.waitForText("Choose size to continue.")
        // Add stays disabled until the required size is chosen.
        rule.onNodeWithTag("add_to_cart").assertIsNotEnabled()
        rule.onNodeWithTag("option_303").performClick()
        rule.onNodeWithTag("qty_plus").performClick()
        // The chosen option at quantity 2 costs $36.00, so each unit is $18.00.
        rule.onNodeWithText("$36.00").assertExists()
        rule.onNodeWithTag("add_to_cart").performClick()
        rule.waitForText("Added to cart")
        rule.onNodeWithTag("view_cart").assertTextContains("2 items  $36.00", substring = true)
    }
}
