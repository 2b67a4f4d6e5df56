/*
 * Shows one order's tracking state from TrackViewModel and keeps it current by polling while the
 * screen is at least started. The view model exposes four flows: the load state, the error from
 * the latest failed update, whether a manual refresh is running, and stored, which decides whether
 * the remove button is offered. Pull-to-refresh and the error screen's retry both call refresh.
 */
package net.zenmelor.order.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import net.zenmelor.core.ui.ErrorState
import net.zenmelor.core.ui.LoadingState
import net.zenmelor.core.ui.RefreshableBox
import net.zenmelor.core.ui.UiState
import net.zenmelor.order.TrackViewModel

/** One order's live status, polled while the screen is visible. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrackScreen(vm: TrackViewModel, onBack: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    val stale by vm.staleError.collectAsStateWithLifecycle()
    val refreshing by vm.refreshing.collectAsStateWithLifecycle()
    val stored by vm.stored.collectAsStateWithLifecycle()
    // The lifecycle of the composition's owner; because the effect is keyed on it, polling
    // restarts if the owner changes.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Polls while started; leaving the screen or the app cancels it.
    LaunchedEffect(vm, lifecycle) { lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { vm.pollWhileVisible() } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Your order") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back") } },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Error replaces everything with a retry screen. Any other state without content,
            // whether Loading or Empty, shows the spinner.
            when (val s = state) {
                is UiState.Error -> ErrorState(s.message, retry = vm::refresh)
                is UiState.Content -> RefreshableBox(refreshing, vm::refresh) {
                    val o = s.value
                    Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // A non-null stale error is shown as a banner above the last loaded order,
                        // which stays visible beneath it.
                        stale?.let {
                            Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth().testTag("stale")) {
                                Text("Couldn't update: $it", modifier = Modifier.padding(12.dp))
                            }
                        }
                        Text("Order #${o.number}", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                        Text(o.status, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary, modifier = Modifier.testTag("order_status"))
                        // Any fulfilment other than "delivery" is labelled Pickup.
                        Text(if (o.fulfilment == "delivery") "Delivery" else "Pickup")
                        HorizontalDivider()
                        // Line totals and the order total are strings formatted by the server,
                        // shown as given.
                        o.lines.forEach { Amount("${it.qty} × ${it.name}", it.total) }
                        Amount("Total", o.total, bold = true)
                        // The remove button is offered only when stored is non-null, so an order
                        // that is not in the saved list has no remove button.
                        if (stored != null) {
                            OutlinedButton(onClick = vm::removeFromMyOrders, modifier = Modifier.testTag("remove_order")) {
                                Text("Remove from my orders")
                            }
                        }
                    }
                }
                else -> LoadingState()
            }
        }
    }
}
