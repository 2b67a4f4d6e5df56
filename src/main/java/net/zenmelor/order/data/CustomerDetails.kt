package net.zenmelor.order.data

import kotlinx.serialization.Serializable

/**
 * What the customer typed about themselves. Every field is optional on the
 * wire; `payment` defaults to null.
 */
@Serializable
data class CustomerDetails(
    val name: String = "",
    val phone: String = "",
    val email: String = "",
    val notes: String = "",
    val payment: String? = null,
)
