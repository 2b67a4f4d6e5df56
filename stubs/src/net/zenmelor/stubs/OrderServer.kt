// Stand-in for the restaurant's order server, used by the tests and the start command.
package net.zenmelor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.NumberFormat
import java.time.Clock
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Currency
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.zenmelor.core.net.ApiJson
import net.zenmelor.core.order.Fulfilment
import net.zenmelor.core.order.HoursEntry
import net.zenmelor.core.order.MenuCategory
import net.zenmelor.core.order.MenuItem
import net.zenmelor.core.order.MenuResponse
import net.zenmelor.core.order.OptionGroup
import net.zenmelor.core.order.OrderRequest
import net.zenmelor.core.order.PaymentMethod
import net.zenmelor.core.order.PlacedOrder
import net.zenmelor.core.order.QuoteLine
import net.zenmelor.core.order.QuoteRequest
import net.zenmelor.core.order.QuoteResponse
import net.zenmelor.core.order.Restaurant
import net.zenmelor.core.order.Slot
import net.zenmelor.core.order.SlotsResponse
import net.zenmelor.core.order.TrackResponse
import net.zenmelor.core.order.TrackedLine
import net.zenmelor.core.order.TrackedOrder

/** The server's data file (stubs/data/menu.json): the restaurant, its rules, its weekly hours and its menu. */
@Serializable
private data class MenuData(
    val restaurant: Restaurant,
    val currency: String = "USD",
    val deliveryFee: Long = 0,
    val fulfilment: Fulfilment = Fulfilment(),
    val tips: List<Int> = emptyList(),
    val paymentMethods: List<PaymentMethod> = emptyList(),
    val hours: List<DayHours> = emptyList(),
    val categories: List<MenuCategory> = emptyList(),
)

/** One weekday's hours, e.g. "11:00" to "22:00"; without them the restaurant is closed that day. */
@Serializable
private data class DayHours(val day: String, val open: String? = null, val close: String? = null)

@Serializable
private data class ErrorBody(val message: String, val errors: Map<String, List<String>>? = null)

private class HttpError(val status: Int, val body: ErrorBody) : Exception(body.message)

private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

private class PricedLine(val item: MenuItem, val qty: Int, val unit: Long)

private class StoredOrder(
    val token: String, val number: Long, val fulfilment: String,
    val lines: List<TrackedLine>, val total: String, val placedAt: Instant,
)

/** The app's wire format, writing default values too so every answer is complete. */
private val WireJson = Json(ApiJson) { encodeDefaults = true }
private val SlotValue = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")
private val SlotLabel = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Serves `<baseUrl>/menu`, `/slots`, `/quote`, `/orders`, `/orders/{token}` and `/images/{name}`
 * from [menuFile], which is read again on every request. Images are files beside [menuFile].
 */
class OrderServer(var menuFile: File, port: Int = defaultPort()) {
    /** Every "now" (open, slots, order status) is taken from this clock. */
    var clock: Clock = Clock.systemDefaultZone()

    private var port = port
    private var server: HttpServer? = null
    private val orders = ConcurrentHashMap<String, StoredOrder>()
    private val nextNumber = AtomicLong(1001)

    /** The API base, e.g. `http://127.0.0.1:8080/api`; valid once started. */
    val baseUrl: String
        get() {
            check(port != 0) { "OrderServer not started" }
            return "http://127.0.0.1:$port/api"
        }

    /** Binds 127.0.0.1; after [stop] it binds the same port again. */
    @Synchronized
    fun start() {
        if (server != null) return
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        port = s.address.port
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    companion object {
        fun defaultPort(): Int = System.getProperty("stub.port")?.toIntOrNull() ?: 0
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            route(ex)
        } catch (e: HttpError) {
            json(e.status, ErrorBody.serializer(), e.body)
        } catch (e: Exception) {
            json(500, ErrorBody.serializer(), ErrorBody("Something went wrong: ${e.message}"))
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, reply.body.size.toLong())
        ex.responseBody.write(reply.body)
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        if (!path.startsWith("/api/")) throw notFound()
        val p = path.removePrefix("/api/")
        val get = ex.requestMethod == "GET"
        val post = ex.requestMethod == "POST"
        return when {
            get && p == "menu" -> json(200, MenuResponse.serializer(), menuResponse(load()))
            get && p == "slots" -> {
                val menu = load()
                val f = query(ex)["fulfilment"].orEmpty()
                fulfilmentError(menu, f)?.let { throw invalid(mapOf("fulfilment" to listOf(it))) }
                json(200, SlotsResponse.serializer(), SlotsResponse(slots(menu, f, now())))
            }
            post && p == "quote" -> {
                val r = read(ex, QuoteRequest.serializer())
                val menu = load()
                val errors = linkedMapOf<String, MutableList<String>>()
                val lines = validate(menu, r.fulfilment, r.lines, r.scheduledFor, r.address, errors)
                if (errors.isNotEmpty()) throw invalid(errors)
                json(200, QuoteResponse.serializer(), quote(menu, r.fulfilment, lines, r.tipCents))
            }
            post && p == "orders" -> json(200, PlacedOrder.serializer(), place(read(ex, OrderRequest.serializer())))
            get && p.startsWith("orders/") -> {
                val order = orders[p.removePrefix("orders/")] ?: throw notFound("Order not found.")
                json(200, TrackResponse.serializer(), TrackResponse(tracked(order)))
            }
            get && p.startsWith("images/") -> {
                val name = p.removePrefix("images/")
                val file = File(menuFile.absoluteFile.parentFile, name)
                if (name.isEmpty() || '/' in name || ".." in name || !file.isFile) throw notFound()
                Reply(200, file.readBytes(), "image/png")
            }
            else -> throw notFound()
        }
    }

    private fun load(): MenuData = ApiJson.decodeFromString(MenuData.serializer(), menuFile.readText())

    private fun now(): LocalDateTime = LocalDateTime.now(clock)

    private fun menuResponse(m: MenuData): MenuResponse {
        val now = now()
        val open = isOpen(m, now)
        return MenuResponse(
            restaurant = m.restaurant.copy(hero = m.restaurant.hero?.let(::imageUrl)),
            categories = m.categories.map { c ->
                c.copy(items = c.items.map { i ->
                    i.copy(photo = i.photo?.let(::imageUrl), groups = i.groups.map { it.copy(rule = rule(it)) })
                })
            },
            hours = m.hours.map { h ->
                val t = hoursOf(h)
                HoursEntry(
                    day = weekday(h).getDisplayName(TextStyle.FULL, Locale.US),
                    hours = t?.let { "${it.first.format(SlotLabel)}–${it.second.format(SlotLabel)}" } ?: "Closed",
                    today = weekday(h) == now.dayOfWeek,
                )
            },
            open = open,
            ordering = open || offered(m).any { slots(m, it, now).isNotEmpty() },
            fulfilment = m.fulfilment,
            tips = m.tips,
            paymentMethods = m.paymentMethods,
            currency = m.currency,
        )
    }

    private fun imageUrl(name: String) = "$baseUrl/images/$name"

    private fun rule(g: OptionGroup): String = when {
        g.min == 0 && g.max == 1 -> "Optional"
        g.min == 0 -> "Choose up to ${g.max}"
        g.min == g.max -> if (g.min == 1) "Required" else "Choose ${g.min}"
        else -> "Choose ${g.min} to ${g.max}"
    }

    private fun weekday(h: DayHours) = DayOfWeek.valueOf(h.day.trim().uppercase())

    private fun hoursOf(h: DayHours): Pair<LocalTime, LocalTime>? =
        if (h.open == null || h.close == null) null else LocalTime.parse(h.open) to LocalTime.parse(h.close)

    private fun hoursOn(m: MenuData, day: DayOfWeek) = m.hours.firstOrNull { weekday(it) == day }?.let(::hoursOf)

    private fun isOpen(m: MenuData, now: LocalDateTime): Boolean {
        val (open, close) = hoursOn(m, now.dayOfWeek) ?: return false
        return !now.toLocalTime().isBefore(open) && now.toLocalTime().isBefore(close)
    }

    private fun offered(m: MenuData) = listOfNotNull("pickup".takeIf { m.fulfilment.pickup }, "delivery".takeIf { m.fulfilment.delivery })

    private fun fulfilmentError(m: MenuData, f: String): String? = when {
        f != "pickup" && f != "delivery" -> "Choose pickup or delivery."
        f !in offered(m) -> "Sorry, we don't offer $f."
        else -> null
    }

    /** Today's and tomorrow's slots, every 15 minutes from opening (or now + lead time) until closing. */
    private fun slots(m: MenuData, f: String, now: LocalDateTime): Map<String, List<Slot>> {
        val delivery = f == "delivery"
        val result = linkedMapOf<String, List<Slot>>()
        for ((offset, label) in listOf(0L to "Today", 1L to "Tomorrow")) {
            val date = now.toLocalDate().plusDays(offset)
            val (open, close) = hoursOn(m, date.dayOfWeek) ?: continue
            val first = date.atTime(open).plusMinutes(if (delivery) 30 else 0)
            val earliest = now.plusMinutes(if (delivery) 45 else 20)
            var t = (if (earliest.isAfter(first)) earliest else first).truncatedTo(ChronoUnit.MINUTES)
            if (t.isBefore(earliest)) t = t.plusMinutes(1)
            while (t.minute % 15 != 0) t = t.plusMinutes(1)
            val day = mutableListOf<Slot>()
            while (t.isBefore(date.atTime(close))) {
                day += Slot(t.format(SlotValue), t.format(SlotLabel))
                t = t.plusMinutes(15)
            }
            if (day.isNotEmpty()) result[label] = day
        }
        return result
    }

    /** Checks a basket against the menu, adding customer-readable messages to [errors]; returns the priced lines. */
    private fun validate(
        m: MenuData, f: String, lines: List<QuoteLine>, time: String?, address: String?,
        errors: MutableMap<String, MutableList<String>>,
    ): List<PricedLine> {
        fun add(key: String, message: String) = errors.getOrPut(key) { mutableListOf() }.add(message)
        val fulfilmentError = fulfilmentError(m, f)
        if (fulfilmentError != null) add("fulfilment", fulfilmentError)
        if (lines.isEmpty()) add("lines", "Add something to your order.")
        val items = m.categories.flatMap { it.items }.associateBy { it.id }
        val priced = lines.mapIndexedNotNull { i, line ->
            val key = "lines.$i"
            val item = items[line.itemId]
            if (item == null) {
                add(key, "That item is no longer on the menu.")
                return@mapIndexedNotNull null
            }
            if (item.soldOut) add(key, "${item.name} is sold out.")
            if (line.qty !in 1..50) add(key, "Choose a quantity from 1 to 50.")
            val options = item.groups.flatMap { g -> g.options.map { it.id to (g to it) } }.toMap()
            val chosen = line.optionIds.mapNotNull { id ->
                options[id].also { if (it == null) add(key, "That choice isn't available for ${item.name}.") }
            }
            for (g in item.groups) {
                val n = chosen.count { it.first.id == g.id }
                val what = g.name.lowercase()
                if (n < g.min) add(key, if (g.min == 1) "Choose ${article(what)} $what." else "Choose at least ${g.min} $what.")
                if (n > g.max) add(key, if (g.max == 1) "Choose only one $what." else "Choose up to ${g.max} $what.")
            }
            PricedLine(item, line.qty, item.price + chosen.sumOf { it.second.price })
        }
        if (f == "delivery" && address.isNullOrBlank()) add("address", "Enter a delivery address.")
        if (fulfilmentError == null) {
            val now = now()
            if (time == null) {
                if (!isOpen(m, now)) add("scheduled_for", "We're closed right now. Choose a later time.")
            } else if (slots(m, f, now).values.flatten().none { it.value == time }) {
                add("scheduled_for", "That time is no longer available.")
            }
        }
        return priced
    }

    private fun article(word: String) = if (word.isNotEmpty() && word[0] in "aeiou") "an" else "a"

    private fun quote(m: MenuData, f: String, lines: List<PricedLine>, tipCents: Long?): QuoteResponse {
        val subtotal = lines.sumOf { it.unit * it.qty }
        val fee = if (f == "delivery") m.deliveryFee else 0
        val tip = tipCents ?: 0
        return QuoteResponse(subtotal = subtotal, deliveryFee = fee, tip = tip, total = subtotal + fee + tip)
    }

    private fun place(r: OrderRequest): PlacedOrder {
        val m = load()
        val errors = linkedMapOf<String, MutableList<String>>()
        val lines = validate(m, r.fulfilment, r.lines, r.time, r.address, errors)
        if (r.name.isBlank()) errors["name"] = mutableListOf("Enter your name.")
        if (r.phone.trim().length !in 7..40) errors["phone"] = mutableListOf("Enter a phone number we can reach you on.")
        if (m.paymentMethods.none { it.id == r.paymentMethod }) errors["payment_method"] = mutableListOf("Choose how you'd like to pay.")
        if (errors.isNotEmpty()) throw invalid(errors)
        val total = money(quote(m, r.fulfilment, lines, r.tipCents).total, m.currency)
        val order = StoredOrder(
            token = UUID.randomUUID().toString(),
            number = nextNumber.getAndIncrement(),
            fulfilment = r.fulfilment,
            lines = lines.map { TrackedLine(it.item.name, it.qty, money(it.unit * it.qty, m.currency)) },
            total = total,
            placedAt = clock.instant(),
        )
        orders[order.token] = order
        return PlacedOrder(order.token, order.number, tracked(order), total, "$baseUrl/track/${order.token}")
    }

    private fun tracked(o: StoredOrder): TrackedOrder {
        val seconds = Duration.between(o.placedAt, clock.instant()).seconds
        val pickup = o.fulfilment == "pickup"
        val (status, final) = when {
            seconds < 2 * 60 -> "Received" to false
            seconds < 10 * 60 -> "Preparing" to false
            pickup && seconds < 30 * 60 -> "Ready for pickup" to false
            !pickup && seconds < 40 * 60 -> "Out for delivery" to false
            else -> (if (pickup) "Picked up" else "Delivered") to true
        }
        return TrackedOrder(o.number, status, o.fulfilment, final, o.lines, o.total)
    }

    private fun money(cents: Long, currency: String): String =
        NumberFormat.getCurrencyInstance(Locale.US).apply { this.currency = Currency.getInstance(currency) }
            .format(BigDecimal.valueOf(cents, 2))

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2).map { s -> URLDecoder.decode(s, "UTF-8") }
            k to v
        }

    private fun <T> read(ex: HttpExchange, strategy: DeserializationStrategy<T>): T = try {
        ApiJson.decodeFromString(strategy, ex.requestBody.readBytes().decodeToString())
    } catch (e: IllegalArgumentException) { // SerializationException included
        throw HttpError(400, ErrorBody("We couldn't read that request."))
    }

    private fun <T> json(status: Int, strategy: SerializationStrategy<T>, value: T) =
        Reply(status, WireJson.encodeToString(strategy, value).toByteArray())

    private fun notFound(message: String = "Not found.") = HttpError(404, ErrorBody(message))

    private fun invalid(errors: Map<String, List<String>>) =
        HttpError(422, ErrorBody(errors.values.first().first(), errors))
}
