/*
 * Runs the ordering app as one Compose activity: two view models, one for the menu and one for the
 * cart, are shared by every route of a five-route navigation graph. The loaded menu sets the theme
 * accent and is handed to the cart. Messages from both view models appear on one snackbar host.
 * Each order the cart reports as placed opens a tracking route. The cart and checkout routes
 * render only after the menu has loaded, through WithMenu.
 */
package net.zenmelor.order

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.launch
import net.zenmelor.core.order.MenuResponse
import net.zenmelor.core.ui.ErrorState
import net.zenmelor.core.ui.LoadingState
import net.zenmelor.core.ui.RiftTheme
import net.zenmelor.core.ui.UiState
import net.zenmelor.core.ui.parseHexColor
import net.zenmelor.order.ui.CartScreen
import net.zenmelor.order.ui.CheckoutScreen
import net.zenmelor.order.ui.MenuScreen
import net.zenmelor.order.ui.OrdersScreen
import net.zenmelor.order.ui.TrackScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { OrderApp() }
    }
}

private val DefaultAccent = Color(0xFFC2410C)

@Composable
private fun OrderApp() {
    // These are created outside the NavHost, so they are scoped to the activity, and every route
    // gets these same two instances.
    val menuVm: MenuViewModel = viewModel()
    val cartVm: CartViewModel = viewModel()
    val menuState by menuVm.state.collectAsStateWithLifecycle()
    // This is null unless the state is Content, so while loading, empty or failed the default
    // accent is used and the cart receives nothing.
    val menu = (menuState as? UiState.Content)?.value
    // The restaurant's accent colour, falling back to DefaultAccent when it is missing or unparsable.
    val accent = parseHexColor(menu?.restaurant?.accent, DefaultAccent)

    // Hand the loaded menu to the cart and flush a pending save when the app stops.
    LaunchedEffect(menu) { if (menu != null) cartVm.onMenu(menu) }
    // Runs on every ON_STOP, not only the first.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { cartVm.flushPending() }

    val snackbar = remember { SnackbarHostState() }
    // The Unit key starts these collectors once for as long as OrderApp stays composed. Each runs
    // in its own child coroutine because showSnackbar suspends until dismissed, so a single loop
    // would block the other source. Menu messages therefore queue one after another.
    LaunchedEffect(Unit) {
        launch { menuVm.messages.collect { snackbar.showSnackbar(it) } }
        // Cart messages replace the snackbar currently shown rather than queue behind it.
        launch {
            cartVm.messages.collect {
                snackbar.currentSnackbarData?.dismiss()
                snackbar.showSnackbar(it)
            }
        }
    }

    RiftTheme(accent) {
        // testTagsAsResourceId exposes test tags as resource ids to UI automation tools.
        Surface(modifier = Modifier.fillMaxSize().semantics { testTagsAsResourceId = true }) {
            val nav = rememberNavController()
            // A placed order opens its tracking screen, with everything above the menu popped.
            LaunchedEffect(nav) {
                // Example: a back stack of menu, cart, checkout becomes menu, track/abc for the
                // token "abc", because popUpTo is not inclusive.
                cartVm.placed.collect { token ->
                    nav.navigate("track/$token") { popUpTo("menu") }
                }
            }

            NavHost(nav, startDestination = "menu") {
                composable("menu") {
                    MenuScreen(
                        menuVm = menuVm,
                        cartVm = cartVm,
                        snackbar = snackbar,
                        onViewCart = { nav.navigate("cart") { launchSingleTop = true } },
                        onMyOrders = { nav.navigate("orders") { launchSingleTop = true } },
                    )
                }

                composable("cart") {
                    WithMenu(menuVm) { menu ->
                        CartScreen(
                            menu = menu,
                            cart = cartVm,
                            snackbar = snackbar,
                            onBack = { nav.popBackStack() },
                            onCheckout = { nav.navigate("checkout") { launchSingleTop = true } },
                        )
                    }
                }

                composable("checkout") {
                    WithMenu(menuVm) { menu ->
                        CheckoutScreen(menu, cartVm, snackbar, onBack = { nav.popBackStack() })
                    }
                }

                composable("orders") {
                    OrdersScreen(
                        onBack = { nav.popBackStack() },
                        onOpen = { token -> nav.navigate("track/$token") },
                        onBrowse = { nav.popBackStack("menu", inclusive = false) },
                    )
                }

                // The token is interpolated into this route pattern by both navigate calls above.
                composable(
                    "track/{token}",
                    arguments = listOf(navArgument("token") { type = NavType.StringType }),
                ) {
                    // Called inside a destination, so the view model is scoped to this back-stack
                    // entry, and each tracking entry gets its own instance that is cleared when
                    // the entry is popped.
                    val vm: TrackViewModel = viewModel()
                    TrackScreen(
                        vm = vm,
                        onBack = { if (!nav.popBackStack()) nav.navigate("menu") },
                    )
                }
            }
        }
    }
}

// Shows the content once the menu has loaded, otherwise its loading, error or empty state.
@Composable
private fun WithMenu(menuVm: MenuViewModel, content: @Composable (MenuResponse) -> Unit) {
    val state by menuVm.state.collectAsStateWithLifecycle()
    when (val s = state) {
        is UiState.Content -> content(s.value)
        is UiState.Error -> ErrorState(s.message, retry = { menuVm.load() })
        // Both retries go through load, which ignores the call while a load is still running.
        UiState.Empty -> ErrorState("The menu is empty right now.", retry = { menuVm.load() })
        UiState.Loading -> LoadingState()
    }
}
