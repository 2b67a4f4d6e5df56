/*
 * One serializable chosen option; its price adds to CartLine's unitTotal.
 */
package net.zenmelor.order.data

import kotlinx.serialization.Serializable

@Serializable
data class CartOption(val id: Long, val groupId: Long, val name: String, val price: Long)
