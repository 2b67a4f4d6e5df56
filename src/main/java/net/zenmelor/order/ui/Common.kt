/*
 * Small helpers shared by the ordering screens: money formatting, wording for tags and lists, a
 * tag chip, the ordering-paused banner, and a modifier that exposes test tags as resource ids.
 */
package net.zenmelor.order.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.util.Currency
import net.zenmelor.core.order.MenuResponse

/** Formats cents in the menu's currency, e.g. 1250 as "$12.50". */
fun MenuResponse.money(cents: Long): String {
    // Starts from the currency format of the device's locale, so symbol placement and separators
    // follow that locale.
    val format = NumberFormat.getCurrencyInstance()
    // An unknown currency code makes getInstance throw; runCatching then keeps the locale's own
    // currency.
    runCatching { format.currency = Currency.getInstance(currency) }
    // Cents are divided as a Double: 1250 becomes 12.5, which prints as $12.50 in a US locale with
    // currency USD.
    return format.format(cents / 100.0)
}

/** "gluten_free" reads "Gluten free". */
fun tagLabel(tag: String): String = tag.replace('_', ' ').replace('-', ' ').replaceFirstChar { it.uppercase() }

/** "a", "a and b", "a, b and c". */
fun joinWithAnd(names: List<String>): String =
    if (names.size <= 1) names.joinToString() else names.dropLast(1).joinToString(", ") + " and " + names.last()

@Composable
fun TagChip(label: String) {
    Surface(color = MaterialTheme.colorScheme.secondaryContainer, shape = MaterialTheme.shapes.small) {
        Text(label, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
    }
}

@Composable
fun OrderingPausedBanner(phone: String?, modifier: Modifier = Modifier) {
    Surface(
        color = MaterialTheme.colorScheme.errorContainer,
        shape = MaterialTheme.shapes.medium,
        modifier = modifier.fillMaxWidth().testTag("ordering_paused"),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("Online ordering is paused.", fontWeight = FontWeight.SemiBold)
            // The phone line is shown only when a non-blank phone is given.
            if (!phone.isNullOrBlank()) Text("Call us to order: $phone")
        }
    }
}

/** Exposes test tags as resource ids in a window of its own, as MainActivity does for its window. */
fun Modifier.tagsAsResourceIds(): Modifier = semantics { testTagsAsResourceId = true }
