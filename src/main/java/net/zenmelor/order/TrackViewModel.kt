package net.zenmelor.order

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.zenmelor.core.net.ApiError
import net.zenmelor.core.net.ApiException
import net.zenmelor.core.order.TrackedOrder
import net.zenmelor.core.ui.UiState
import net.zenmelor.order.data.OrdersStore
import net.zenmelor.order.data.Services
import net.zenmelor.order.data.StoredOrder

/**
 * State holder for the track screen: initial load, polling, refresh and the saved order.
 * An order just placed ([Services.justPlaced]) is shown at once without a loading state.
 * The fetch mutex serializes refresh and polling loads. Polling stops for final orders
 * and for not-found errors; other errors keep the last known status with a stale message.
 */
class TrackViewModel(app: Application, handle: SavedStateHandle) : AndroidViewModel(app) {
    val token: String = handle["token"] ?: ""
    private val orders = OrdersStore(app)

    private val _state = MutableStateFlow<UiState<TrackedOrder>>(UiState.Loading)
    val state: StateFlow<UiState<TrackedOrder>> = _state

    /** Inline stale banner message; non-null only while content is showing after an error. */
    private val _staleError = MutableStateFlow<String?>(null)
    val staleError: StateFlow<String?> = _staleError

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing

    private val _stored = MutableStateFlow(orders.find(token))
    val stored: StateFlow<StoredOrder?> = _stored

    private val mutex = Mutex()
    /** Last fetch attempt, success or failure: failed polls don't retry-storm. */
    private var lastFetch = 0L

    init {
        // Removing the entry means the handed-over order seeds only this instance. Setting
        // lastFetch makes polling wait a full interval before asking the server again.
        Services.justPlaced.remove(token)?.let {
            _state.value = UiState.Content(it)
            lastFetch = SystemClock.elapsedRealtime()
        }
    }

    private val stopped: Boolean
        get() = when (val s = _state.value) {
            is UiState.Content -> s.value.final
            // Not-found will not resolve itself. Other errors are transient and keep polling
            is UiState.Error -> s.error is ApiError.NotFound
            else -> false
        }

    /** Runs until canceled or until polling stops. */
    suspend fun pollWhileVisible() {
        // This is re-checked after each fetch, and an order already final when shown is never
        // fetched.
        while (!stopped) {
            // Zero means nothing has been fetched yet, so the first poll runs at once. Otherwise
            // it waits out the rest of the interval: a fetch 4 s ago gives 15 000 − 4 000 = 11 000
            // ms. A negative result fetches immediately.
            val wait = if (lastFetch == 0L) 0L
            else POLL_INTERVAL_MS - (SystemClock.elapsedRealtime() - lastFetch)
            if (wait > 0) delay(wait)
            fetch()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // The refresh indicator shows only over content. Otherwise the loading state set in
            // fetch is what shows.
            _refreshing.value = _state.value is UiState.Content
            fetch()
            _refreshing.value = false
        }
    }

    private suspend fun fetch() = mutex.withLock {
        // Keep showing content on transient failures, and show a skeleton only when
        // nothing is on screen yet.
        if (_state.value !is UiState.Content) _state.value = UiState.Loading
        try {
            val order = Services.api.track(token).order
            _state.value = UiState.Content(order)
            _staleError.value = null
        } catch (e: ApiException) {
            // Not-found replaces content with an error, which stops polling.
            if (_state.value is UiState.Content && e.error !is ApiError.NotFound)
                _staleError.value = e.error.userMessage
            else _state.value = UiState.Error(e.error)
        } finally {
            // This is set even on failure, so a failed poll waits a full interval before retrying.
            lastFetch = SystemClock.elapsedRealtime()
        }
    }

    /** Deletes the saved order for this token. */
    fun removeFromMyOrders() {
        orders.remove(token)
        _stored.value = null
    }

    private companion object {
        const val POLL_INTERVAL_MS = 15_000L
    }
}
