/*
 * Holds one placed order as a serializable record whose tracking link may be absent.
 */
package net.zenmelor.order.data

import kotlinx.serialization.Serializable

/**
 * The shared store encoder writes defaults, so a null trackUrl is still saved.
 */
@Serializable
data class StoredOrder(
    val token: String,
    val number: Long,
    val placedAt: Long,
    val fulfilment: String,
    val total: String,
    val trackUrl: String? = null,
)
