/*
 * Shows the stored order history as a tappable list under a top bar with a back button. Orders
 * come from one OrdersStore kept across recompositions and are read again each time the lifecycle
 * resumes, so changes made elsewhere appear on return. Until the first read the body stays blank.
 * An empty result shows an empty state whose button calls onBrowse. Otherwise each row shows
 * number, time, fulfilment and total, and hands its token to onOpen.
 */
package net.zenmelor.order.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.text.DateFormat
import java.util.Date
import net.zenmelor.core.ui.EmptyState
import net.zenmelor.order.data.OrdersStore
import net.zenmelor.order.data.StoredOrder

/**
 * The persisted order history, reloaded on every resume. Tapping a row opens that order by its token.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrdersScreen(onBack: () -> Unit, onOpen: (String) -> Unit, onBrowse: () -> Unit) {
    val context = LocalContext.current
    val store = remember { OrdersStore(context) }
    // Null means not read yet, which is kept apart from an empty list so the empty state does not
    // show before loading.
    var orders by remember { mutableStateOf<List<StoredOrder>?>(null) }
    // Runs on each resume, not only the first. LifecycleResumeEffect requires the block to end
    // with onPauseOrDispose, which has nothing to undo here.
    LifecycleResumeEffect(store) {
        orders = store.all()
        onPauseOrDispose {}
    }
    // Built once and reused for every row, using the default locale's medium date and short time
    // styles.
    val format = remember { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Orders") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back") } },
            )
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // Copied to a local so the delegated state can be smart-cast in the branches below.
            val list = orders
            when {
                list == null -> {}
                list.isEmpty() -> EmptyState(
                    title = "No orders yet",
                    body = "Orders you place in this app show up here.",
                    modifier = Modifier.testTag("orders_empty"),
                ) { Button(onClick = onBrowse) { Text("Browse menu") } }

                else -> LazyColumn(modifier = Modifier.fillMaxSize().testTag("orders_list")) {
                    // Keying by token keeps row identity stable across reloads. Duplicate keys
                    // make LazyColumn throw, so tokens must be unique.
                    items(list, key = { it.token }) { o ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { onOpen(o.token) }
                                .testTag("order_row_${o.number}").padding(horizontal = 16.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The weight takes the leftover width, pushing the total and chevron
                            // to the row's end.
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Order #${o.number}", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                                // placedAt is read as epoch milliseconds. Any fulfilment value
                                // other than "delivery", including an unknown one, is shown as
                                // pickup.
                                Text(
                                    "${format.format(Date(o.placedAt))}, ${if (o.fulfilment == "delivery") "delivery" else "pickup"}",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // The total is shown as stored, with no formatting applied here.
                            Text(o.total, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(end = 8.dp))
                            // This has no content description because the icon is decorative and
                            // the whole row is the click target.
                            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null)
                        }
                        // This divider is drawn inside each item, so one also follows the last
                        // row.
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}
