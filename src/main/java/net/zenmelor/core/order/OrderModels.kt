/*
 * Declares the serializable shapes exchanged with the order endpoints: the menu with its items and
 * option groups, time slots, quote and order requests, and placed and tracked orders. Defaults let
 * the server omit most keys. Money comes in two forms: integer cents for menu prices and quotes,
 * and preformatted strings for placed and tracked orders.
 */
package net.zenmelor.core.order

import kotlinx.serialization.Serializable

/**
 * Only restaurant lacks a default, so a menu without it fails to decode. A missing open or
 * ordering flag reads as false, and a missing fulfilment means pickup only.
 */
@Serializable
data class MenuResponse(
    val restaurant: Restaurant,
    val categories: List<MenuCategory> = emptyList(),
    val hours: List<HoursEntry> = emptyList(),
    val open: Boolean = false,
    val ordering: Boolean = false,
    val fulfilment: Fulfilment = Fulfilment(),
    /** Tip percentages offered. */
    val tips: List<Int> = emptyList(),
    val paymentMethods: List<PaymentMethod> = emptyList(),
    /** ISO 4217 code that prices (in cents) are in. */
    val currency: String = "USD",
)

@Serializable
data class Restaurant(
    val name: String,
    val accent: String? = null,
    val hero: String? = null,
    val tagline: String? = null,
    val address: String? = null,
    val phone: String? = null,
)

@Serializable
data class HoursEntry(val day: String, val hours: String, val today: Boolean = false)

@Serializable
data class Fulfilment(val pickup: Boolean = true, val delivery: Boolean = false)

@Serializable
data class PaymentMethod(val id: String, val label: String)

@Serializable
data class MenuCategory(val id: Long, val name: String, val description: String? = null, val items: List<MenuItem> = emptyList())

@Serializable
data class MenuItem(
    val id: Long,
    val name: String,
    val description: String? = null,
    /** In cents. */
    val price: Long,
    val photo: String? = null,
    val soldOut: Boolean = false,
    val tags: List<String> = emptyList(),
    val groups: List<OptionGroup> = emptyList(),
)

/**
 * With the defaults of min 0 and max 1, a group that sends neither is an optional single choice.
 */
@Serializable
data class OptionGroup(
    val id: Long,
    val name: String,
    /** The server's wording of min and max, e.g. "Required". */
    val rule: String = "",
    val min: Int = 0,
    val max: Int = 1,
    val options: List<MenuOption> = emptyList(),
)

/**
 * An option sent without a price decodes as costing 0 cents.
 */
@Serializable
data class MenuOption(val id: Long, val name: String, val price: Long = 0)

@Serializable
data class SlotsResponse(
    /** Day label to that day's slots, in order. */
    val slots: Map<String, List<Slot>> = emptyMap(),
)

@Serializable
data class Slot(val value: String, val label: String)

/**
 * Shared by QuoteRequest and OrderRequest, so cart lines take the same JSON form for a quote and
 * for the order.
 */
@Serializable
data class QuoteLine(val itemId: Long, val qty: Int, val optionIds: List<Long> = emptyList(), val note: String? = null)

/**
 * ApiJson omits null fields, so an as-soon-as-possible quote sends no scheduled_for key at all.
 */
@Serializable
data class QuoteRequest(
    val fulfilment: String,
    val lines: List<QuoteLine>,
    /** Null means as soon as possible. */
    val scheduledFor: String? = null,
    val address: String? = null,
    val tipCents: Long? = null,
)

/** Amounts in cents. */
@Serializable
data class QuoteResponse(val subtotal: Long, val deliveryFee: Long = 0, val tip: Long = 0, val total: Long)

/**
 * Only fulfilment, lines, name, phone and paymentMethod are required. Every other field defaults
 * to null and is then left out of the encoded body.
 */
@Serializable
data class OrderRequest(
    val fulfilment: String,
    val lines: List<QuoteLine>,
    val name: String,
    val phone: String,
    val paymentMethod: String,
    val email: String? = null,
    val customerNotes: String? = null,
    val time: String? = null,
    val address: String? = null,
    val address2: String? = null,
    val deliveryNotes: String? = null,
    val tipCents: Long? = null,
)

@Serializable
data class PlacedOrder(
    val token: String,
    val number: Long,
    val order: TrackedOrder,
    /** Formatted total, e.g. "$12.50". */
    val total: String,
    val trackUrl: String? = null,
)

@Serializable
data class TrackResponse(val order: TrackedOrder)

/**
 * total is a display string, as in PlacedOrder, and final reads as false when the server omits it.
 */
@Serializable
data class TrackedOrder(
    val number: Long,
    val status: String,
    val fulfilment: String,
    val final: Boolean = false,
    val lines: List<TrackedLine> = emptyList(),
    val total: String,
)

@Serializable
data class TrackedLine(val name: String, val qty: Int, val total: String)
