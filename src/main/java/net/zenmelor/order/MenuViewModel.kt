/*
 * Fetches the menu once on creation and again on demand, and publishes the result as a UiState. It
 * also exposes a refreshing flag for a pull-to-refresh indicator and a stream of one-off messages.
 * If a menu is already shown, a failed reload keeps it on screen and emits the error text as a
 * message.
 */
package net.zenmelor.order

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.zenmelor.core.net.ApiException
import net.zenmelor.core.order.MenuResponse
import net.zenmelor.core.ui.UiState
import net.zenmelor.order.data.Services

class MenuViewModel : ViewModel() {
    private val _state = MutableStateFlow<UiState<MenuResponse>>(UiState.Loading)
    val state: StateFlow<UiState<MenuResponse>> = _state

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing

    /**
     * There is no replay. tryEmit succeeds while fewer than four messages wait for a slow
     * collector, and messages emitted with no collector are dropped.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = _messages

    private var job: Job? = null

    init { load() }

    /** Guarded single-flight: a pull-to-refresh mid-load does nothing; `refreshing`
     *  is always reset in `finally`, so the indicator can't get stuck. */
    fun load(refresh: Boolean = false) {
        if (job?.isActive == true) return
        // Empty and Error count as no menu, so a reload from either shows Loading and a failure
        // shows the error state.
        val hadMenu = _state.value is UiState.Content
        // Worked cases: refresh with a menu shown turns on the spinner only; a plain load with a
        // menu shown changes nothing visible; with no menu, state becomes Loading.
        if (refresh && hadMenu) _refreshing.value = true
        else if (!hadMenu) _state.value = UiState.Loading

        job = viewModelScope.launch {
            try {
                val menu = Services.api.menu()
                // A response with no categories becomes Empty rather than Content.
                _state.value = if (menu.categories.isEmpty()) UiState.Empty
                    else UiState.Content(menu)
            } catch (e: ApiException) {
                if (hadMenu) _messages.tryEmit(e.error.userMessage)  // keep on-screen menu, toast the failure
                else _state.value = UiState.Error(e.error)           // no menu yet: show the error state
            } finally {
                _refreshing.value = false
            }
        }
    }
}
