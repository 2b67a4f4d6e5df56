package net.zenmelor.order

import net.zenmelor.core.net.ApiError
import net.zenmelor.core.order.QuoteResponse

/** State of one quote request. */
data class QuoteUi(
    val loading: Boolean = false,
    val result: QuoteResponse? = null,
    val error: ApiError? = null,
    val hint: String? = null,
) {
    private val validation get() = error as? ApiError.Validation

    fun lineError(index: Int): String? = validation?.fieldError("lines.$index")
    val addressError: String? get() = validation?.fieldError("address")
    val timeError: String? get() = validation?.fieldError("scheduled_for")

    /** Validation errors not pinned to a line, the address or the time, or the message
     *  of a non-validation error. */
    val generalError: String? get() {
        val err = error ?: return null
        if (err !is ApiError.Validation) return err.userMessage
        val skip = setOf("address", "scheduled_for")
        val rows = err.errors
            .filterKeys { it !in skip && !it.startsWith("lines.") }
            .values.mapNotNull { it.firstOrNull() }
        // If every error is pinned to a field, this returns null because those messages belong to
        // their fields; userMessage is used only when the error map is empty.
        return if (rows.isNotEmpty()) rows.distinct().joinToString("\n")
        else if (err.errors.isEmpty()) err.userMessage else null
    }

    /** A priced quote and nothing else standing in the way. */
    val ok: Boolean get() = result != null && error == null && !loading && hint == null
}
