package net.zenmelor.order

/**
 * Defaults describe an idle form with no errors and no error message.
 */
data class CheckoutUi(
    val placing: Boolean = false,
    val fieldErrors: Map<String, String> = emptyMap(),
    val error: String? = null,
)
