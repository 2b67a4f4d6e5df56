/*
 * UI checks on the item sheet's option limits, the category chips, and the restaurant header
 * states. The header test launches and closes the activity several times. Between launches it
 * swaps the server's clock or menu file, since each launch loads the menu again from the server.
 */
package net.zenmelor.order

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Clock
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MenuRulesTest : AppTest() {
    @Test fun sheetKeepsOneSizeAndCapsExtras() {
        launch()
        rule.waitForTag("menu_list")
        rule.onNodeWithTag("menu_list").performScrollToNode(hasTestTag("item_111"))
        rule.onNodeWithTag("item_111").performClick()
        rule.waitForTag("option_301")
        // Options 301 and 302 are in a single-choice group, so picking 302 clears 301.
        rule.onNodeWithTag("option_301").performClick()
        rule.onNodeWithTag("option_302").performClick()
        rule.onNodeWithTag("option_301").assertIsNotSelected()
        rule.onNodeWithTag("option_302").assertIsSelected()
        rule.onNodeWithTag("option_311").performScrollTo().performClick()
        rule.onNodeWithTag("option_312").performScrollTo().performClick()
        // Two extras are already picked, so a third is disabled. Clearing one of them enables it
        // again.
        rule.onNodeWithTag("option_313").performScrollTo().assertIsNotEnabled()
        rule.onNodeWithTag("option_312").performClick()
        rule.onNodeWithTag("option_313").assertIsEnabled()
        rule.onNodeWithTag("add_to_cart").assertIsEnabled()
    }

    @Test fun chipsFollowTheScrollAndJumpOnTap() {
        launch()
        rule.waitForTag("menu_list")
        rule.onNodeWithTag("cat_3").performClick()
        // Tapping a chip scrolls the list, and the selected chip follows the scroll away from
        // cat_1.
        rule.waitFor(hasTestTag("cat_1") and !isSelected())
        rule.onNodeWithTag("item_122").assertIsDisplayed()
        rule.onNodeWithTag("menu_list").performScrollToNode(hasTestTag("item_101"))
        rule.waitFor(hasTestTag("cat_1") and isSelected())
    }

    @Test fun headerShowsClosedAndPausedStates() {
        // Two days before Wednesday noon is Monday, when the stub's hours are closed all day.
        server.clock = Clock.offset(wednesdayAt(12), Duration.ofDays(-2)) // Monday: closed all day
        launch()
        rule.waitForText("Closed now")
        rule.onNodeWithText("You can still order for a later time.").assertExists()
        close()
        val noHours = File.createTempFile("menu", ".json")
        // Renaming the hours key removes the opening hours from the menu, which is expected to
        // pause ordering and show the restaurant's phone number.
        noHours.writeText(Stub.menu.readText().replace("\"hours\"", "\"closed_hours\""))
        server.menuFile = noHours
        launch()
        rule.waitForTag("ordering_paused")
        rule.onNodeWithText("(207) 555-0142", substring = true).assertExists()
        close()
        // This file has no menu items, so the list shows its empty message.
        server.menuFile = File("stubs/data/empty-menu.json")
        launch()
        rule.waitForText("No menu items yet.")
    }
}
