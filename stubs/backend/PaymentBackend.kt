// Stand-in for the payment backend (a billing service, not served): a plain HTTP server on the
// loopback address, on a free port, holding its products (products.json beside it), orders and
// trades in memory. Trades stay processing and orders pending: only markPaid, called by a test,
// makes one paid. All paths are served from the one table [routes].
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class PaymentBackend private constructor(private val server: HttpServer) {

    /** One request: its query parameters, its JSON body (empty for GET) and who is signed in. */
    class Call(val query: Map<String, String>, val body: JsonObject, val openId: String? = null) {
        fun string(key: String): String? =
            ((body[key] as? JsonPrimitive)?.contentOrNull ?: query[key])?.takeIf { it.isNotEmpty() }
    }

    /** Answered as {"success": false, "data": {"error", "code", "msg"}}. */
    class Failure(val error: String, val msg: String, val code: Int? = null) : Exception(msg)

    class Trade(
        val transactionId: String,
        val referenceOrderId: String,
        val businessType: String,
        @Volatile var method: String,
        @Volatile var methodType: String,
        val price: JsonElement,
        val description: String,
        val extra: String,
    ) {
        @Volatile
        var status = PROCESSING

        /** The auth code an auto-debit page returned, as sent to /checkout/v1/authorize. */
        @Volatile
        var authCode: String? = null
    }

    /** An in-app purchase order, paid through its trade. */
    class Order(
        val id: String,
        val productId: String,
        val openId: String,
        val transactionId: String,
        val purchaseToken: String,
    ) {
        @Volatile
        var closed = false

        @Volatile
        var finished = false
    }

    val baseUrl: String = "http://${server.address.address.hostAddress}:${server.address.port}"

    private val trades = ConcurrentHashMap<String, Trade>()
    private val orders = ConcurrentHashMap<String, Order>()

    /** Product id to product ({"product_id", "name", "description", "price"}), from products.json. */
    private val products: Map<String, JsonObject> =
        PaymentBackend::class.java.getResource("products.json")!!.readText().let { text ->
            Json.parseToJsonElement(text).jsonArray.associate {
                it.jsonObject.getValue("product_id").jsonPrimitive.content to it.jsonObject
            }
        }
    private val nextId = AtomicInteger(1)

    /** Method to provider; a generic method, or one not listed, is paid by the generic provider. */
    private val methods = mapOf(
        "wechat_pay_app" to ("wechat_pay" to false),
        "alipay_cn_app" to ("alipay_cn" to false),
        "alipay_cn_wap" to ("alipay_cn" to false),
        "paypal" to ("braintree" to false),
        "netbanking" to ("razer_gold" to true),
    )

    /**
     * The methods the checkout page offers, in order: method, its name, whether it can be paid
     * now, and its discount in percent off the trade's price.
     */
    private val checkoutMethods = listOf(
        CheckoutMethod("paypal", "PayPal", false, 0),
        CheckoutMethod("wechat_pay_app", "WeChat Pay", true, 0),
        CheckoutMethod("alipay_cn_app", "Alipay", true, 10),
        CheckoutMethod("web_pay", "Web pay", true, 0),
    )

    private class CheckoutMethod(val method: String, val text: String, val enabled: Boolean, val percentOff: Int)

    /** "METHOD /path" to the handler answering the envelope's data; add routes here. */
    val routes: MutableMap<String, (Call) -> JsonElement> = mutableMapOf(
        "GET /checkout/v1/payments-config" to { _ ->
            buildJsonObject {
                put("methods", buildJsonObject {
                    methods.forEach { (method, provider) ->
                        put(method, buildJsonObject {
                            put("provider", provider.first)
                            put("is_generic", provider.second)
                        })
                    }
                })
            }
        },
        "GET /checkout/v1/params" to { _ ->
            buildJsonObject {
                put("list", buildJsonArray {
                    methods.values.map { it.first }.distinct().forEach {
                        add(buildJsonObject { put("provider", it); put("params", buildJsonObject {}) })
                    }
                })
            }
        },
        "POST /checkout/v1/checkout" to { call -> checkout(find(call)) },
        "POST /checkout/v1/create" to { call -> payInfo(createTrade(call.body)) },
        "POST /checkout/v1/pay" to { call ->
            val trade = find(call)
            call.string("method")?.let { trade.method = it }
            call.string("method_type")?.let { trade.methodType = it }
            payInfo(trade)
        },
        "POST /checkout/v1/confirm" to { call -> find(call).json() },
        "POST /checkout/v1/authorize" to { call ->
            find(call).apply { authCode = call.string("params_nonce") }.json()
        },
        "POST /checkout/v1/cancel" to { call ->
            val trade = find(call)
            if (trade.status == SUCCESS) throw Failure("invalid_request", "Trade is paid")
            trade.status = CANCELED
            trade.json()
        },
        "POST /checkout/v1/refund" to { call ->
            val trade = find(call)
            if (trade.status != SUCCESS) throw Failure("invalid_request", "Trade is not paid")
            trade.status = REFUNDED
            trade.json()
        },
        "GET /iap/v1/products" to { call ->
            val ids = call.string("product_ids")?.split(',').orEmpty()
            buildJsonObject {
                put("list", JsonArray(ids.mapNotNull { products[it] }))
                put("unavailable_product_ids", JsonArray(ids.filter { it !in products }.map(::JsonPrimitive)))
            }
        },
        "POST /order/v2/create" to { call ->
            val openId = call.openId ?: throw Failure("access_denied", "Not signed in")
            val productId = call.string("goods_open_id") ?: ""
            val product = products[productId]
                ?: throw Failure("business_code_error", "No product $productId", PAYMENT_PARAMS_ERROR)
            val id = "order_${nextId.getAndIncrement()}"
            val trade = createTrade(buildJsonObject {
                put("reference_order_id", id)
                put("type", "IAP")
                put("price", product.getValue("price"))
                put("description", product["name"] ?: JsonPrimitive(""))
                put("extra", call.string("extra"))
            })
            val order = Order(id, productId, openId, trade.transactionId, UUID.randomUUID().toString())
            orders[id] = order
            order.json()
        },
        "GET /order/v1/detail" to { call -> findOrder(call).json() },
        "POST /order/v1/close" to { call ->
            val order = findOrder(call)
            if (order.state() in listOf(ORDER_PAID, ORDER_COMPLETED)) throw Failure("invalid_request", "Order is paid")
            order.closed = true
            trades.getValue(order.transactionId).status = CANCELED
            order.json()
        },
        "POST /order/v1/finish" to { call ->
            val order = findOrder(call)
            if (call.string("purchase_token") != order.purchaseToken) throw Failure("invalid_request", "Wrong purchase token")
            if (order.state() != ORDER_PAID) throw Failure("invalid_request", "Order is not paid")
            order.finished = true
            order.json()
        },
        "GET /order/v1/unfinished-list" to { call ->
            val openId = call.string("open_id")
            buildJsonObject {
                put("list", JsonArray(orders.values.filter {
                    it.openId == openId && it.state() in listOf(ORDER_PENDING, ORDER_PAID)
                }.sortedBy { it.id }.map { it.json() }))
            }
        },
    )

    /** A new processing trade, from a body as POST /checkout/v1/create takes it. */
    fun createTrade(body: JsonObject): Trade {
        val call = Call(emptyMap(), body)
        val trade = Trade(
            transactionId = "tx_${nextId.getAndIncrement()}",
            referenceOrderId = call.string("reference_order_id") ?: "",
            businessType = call.string("type") ?: "DEFAULT",
            method = call.string("method") ?: "",
            methodType = call.string("method_type") ?: "CHECKOUT_PAYMENT",
            price = body["price"] ?: buildJsonObject {},
            description = call.string("description") ?: "",
            extra = call.string("extra") ?: "",
        )
        trades[trade.transactionId] = trade
        return trade
    }

    fun trade(transactionId: String): Trade? = trades[transactionId]

    fun order(id: String): Order? = orders[id]

    /** The only way a trade becomes paid: for tests. */
    fun markPaid(transactionId: String) {
        trades.getValue(transactionId).status = SUCCESS
    }

    fun stop() = server.stop(0)

    private fun find(call: Call): Trade {
        val id = call.string("transaction_id")
        val orderId = call.string("reference_order_id")
        return id?.let { trades[it] }
            ?: orderId?.let { order -> trades.values.firstOrNull { it.referenceOrderId == order } }
            ?: throw Failure("not_found", "No trade $id $orderId")
    }

    private fun findOrder(call: Call): Order {
        val id = call.string("order_id")
        return id?.let { orders[it] } ?: throw Failure("not_found", "No order $id")
    }

    /** Closed, finished, paid (its trade is), or else still pending. */
    private fun Order.state(): Int = when {
        closed -> ORDER_CLOSED
        finished -> ORDER_COMPLETED
        trades[transactionId]?.status == SUCCESS -> ORDER_PAID
        else -> ORDER_PENDING
    }

    private fun Order.json() = buildJsonObject {
        val state = state()
        put("id", id)
        put("product_id", productId)
        if (state == ORDER_PAID || state == ORDER_COMPLETED) put("purchase_token", purchaseToken)
        put("state", state)
        put("transaction_id", transactionId)
        put("price", trades.getValue(transactionId).price)
    }

    private fun providerOf(method: String): String =
        methods[method]?.takeUnless { it.second }?.first ?: "generic"

    private fun Trade.json() = buildJsonObject {
        put("transaction_id", transactionId)
        put("reference_order_id", referenceOrderId)
        put("status", status)
        put("method", buildJsonObject {
            put("method", method)
            put("type", methodType)
            put("provider", providerOf(method))
        })
        put("price", price)
        put("business_type", businessType)
        put("description", description)
        put("extra", extra)
    }

    /** The checkout page of a trade: its product, the region, and each method with its price. */
    private fun checkout(trade: Trade) = buildJsonObject {
        val amount = (trade.price as? JsonObject)?.get("amount")?.jsonPrimitive?.longOrNull ?: 0L
        val currency = (trade.price as? JsonObject)?.get("currency")?.jsonPrimitive?.contentOrNull ?: "CNY"
        put("region", buildJsonObject { put("id", "CN") })
        put("product", buildJsonObject {
            put("name", trade.description)
            put("summary", APP_NAME)
            put("price", price(amount, currency, 0))
        })
        put("payment_methods", buildJsonArray {
            checkoutMethods.forEach { m ->
                add(buildJsonObject {
                    put("enabled", m.enabled)
                    put("payment_method", buildJsonObject {
                        put("method", m.method)
                        put("provider", providerOf(m.method))
                        put("text", m.text)
                        put("price", price(amount, currency, m.percentOff))
                    })
                })
            }
        })
    }

    private fun price(amount: Long, currency: String, percentOff: Int) = buildJsonObject {
        fun format(value: Long) = String.format(Locale.ROOT, "%s%.2f", if (currency == "CNY") "¥" else "$currency ", value / 10000.0)
        val paid = amount * (100 - percentOff) / 100
        put("amount", paid)
        put("currency", currency)
        put("format_price", format(paid))
        put("original_price", format(amount))
        put("discount_rate", percentOff)
    }

    private fun payInfo(trade: Trade) = buildJsonObject {
        put("transaction", trade.json())
        put("provider_params", providerParams(trade))
    }

    private fun providerParams(trade: Trade) = buildJsonObject {
        val id = trade.transactionId
        when (val provider = providerOf(trade.method)) {
            "generic" -> {
                put("url", "$baseUrl/checkout/v1/web-pay?transaction_id=$id")
                put("auth_code_field", "authCode")
            }
            "wechat_pay" -> {
                put("app_id", "wx_stand_in")
                put("partner_id", "stand_in_partner")
                put("prepay_id", "prepay_$id")
                put("nonce_str", UUID.randomUUID().toString().replace("-", ""))
                put("timestamp", (System.currentTimeMillis() / 1000).toString())
                put("package", "Sign=WXPay")
                // WeChat Pay's app payment takes a sign computed over the other fields with the
                // merchant's key, so it changes with the nonce and timestamp. Here it is a
                // name-based UUID of the transaction id alone, the same on every call for a trade,
                // and nothing can verify it as a signature.
                put("sign", UUID.nameUUIDFromBytes(id.toByteArray()).toString())
            }
            "alipay_cn" -> {
                // Alipay's app payment takes an order string that carries the app id, the request
                // content and a signature. This one holds only the trade number and the subject,
                // unsigned.
                put("order_str", "out_trade_no=$id&subject=${trade.description}")
                put("order_url", "$baseUrl/alipay/wap-pay?out_trade_no=$id")
            }
            else -> put("error", "Provider $provider is not available")
        }
    }

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate {
                val (key, value) = (it.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val route = routes["${exchange.requestMethod} ${exchange.requestURI.path}"]
        val (status, envelope) = try {
            route ?: throw Failure("not_found", "No route ${exchange.requestURI.path}")
            val body = try {
                if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
            } catch (e: IllegalArgumentException) {
                throw Failure("invalid_request", "Body is not a JSON object")
            }
            val openId = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            200 to buildJsonObject { put("success", true); put("data", route(Call(query, body, openId))) }
        } catch (e: Failure) {
            400 to buildJsonObject {
                put("success", false)
                put("data", buildJsonObject {
                    put("error", e.error)
                    put("code", e.code)
                    put("msg", e.msg)
                })
            }
        }
        val bytes = envelope.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Trade states as the wire carries them. */
        const val PROCESSING = 1
        const val SUCCESS = 2
        const val CANCELED = 3
        const val REFUNDED = 4

        /** The app the checkout page names under the product. */
        const val APP_NAME = "Dora Town"

        /** Order states as the wire carries them. */
        const val ORDER_PENDING = 1
        const val ORDER_PAID = 2
        const val ORDER_COMPLETED = 3
        const val ORDER_CLOSED = 4

        /** The business error code of a request with wrong parameters. */
        const val PAYMENT_PARAMS_ERROR = 20002

        /** Starts a backend on a free loopback port; hand [baseUrl] to the client's setting. */
        fun start(): PaymentBackend {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val backend = PaymentBackend(server)
            server.createContext("/") { backend.handle(it) }
            server.start()
            return backend
        }
    }
}
