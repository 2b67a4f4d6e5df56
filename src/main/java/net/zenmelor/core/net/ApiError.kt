package net.zenmelor.core.net

/** Why an API call failed, with the text shown to the customer. */
sealed class ApiError {
    abstract val userMessage: String

    /** The server refused the request; [errors] maps a field key such as `lines.0` to its messages. */
    data class Validation(val errors: Map<String, List<String>>, val message: String? = null) : ApiError() {
        override val userMessage get() = message ?: "Please check your order and try again."
        fun fieldError(key: String): String? = errors[key]?.firstOrNull()
    }

    data object NotFound : ApiError() {
        override val userMessage = "We couldn't find that."
    }

    data object Network : ApiError() {
        override val userMessage = "Can't reach the restaurant. Check your connection and try again."
    }

    /** Any other status, or an answer that could not be read (status 0). */
    data class Server(val status: Int) : ApiError() {
        override val userMessage = "Something went wrong on our side. Please try again."
    }
}

class ApiException(val error: ApiError, cause: Throwable? = null) : Exception(error.userMessage, cause)
