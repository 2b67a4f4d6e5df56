package net.zenmelor.order

/**
 * Defaults describe an idle form with no errors and no message.
 */
data class CheckoutUi(
    val placing: Boolean = false,
    val fieldErrors: Map<String, String> = emptyMap(),
    val message: String? = null,
)
