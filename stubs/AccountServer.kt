// Small working replacement of the account/sync server, for the start and the tests on loopback:
// guest accounts, access tokens that expire and refresh tokens, event upload checked against the
// LearningEvent fields and the sender's ids, a checkpoint that advances, and story state with
// revisions and conflict branches. Not the real server; it keeps everything in memory.
// On its own: see README ("Stand-ins").
package com.tordavex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.tordavex.core.learning.NEGATIVE_OUTCOMES
import com.tordavex.core.learning.NEUTRAL_OUTCOMES
import com.tordavex.core.learning.NON_EVIDENTIAL_OUTCOMES
import com.tordavex.core.learning.POSITIVE_OUTCOMES
import com.tordavex.core.model.LearningEvent
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put

class AccountServer(port: Int = 0, private val accessTtlMillis: Long = 15 * 60_000L) {
    private class Account(val userId: String, val deviceId: String) {
        val acceptedEvents = mutableSetOf<String>()
        var checkpoint = 0
        val branches = LinkedHashMap<String, Pair<Int, JsonObject>>()
        var activeBranch: String? = null
        var lastRevision = 0
    }

    private class Grant(val account: Account, val expiresAt: Long)

    private val accessTokens = mutableMapOf<String, Grant>()
    private val refreshTokens = mutableMapOf<String, Account>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Requests answered 401 for an expired or unknown access token. */
    val unauthorized = AtomicInteger()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val (status, body) = try {
                synchronized(this) { route(exchange) }
            } catch (e: Exception) {
                400 to error(e.message ?: e.toString())
            }
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange): Pair<Int, JsonElement> {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val body = if (method == "POST") Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
            else JsonObject(emptyMap())
        if (method == "POST" && path == "/v1/auth/guest") {
            return 200 to issue(Account("u-" + UUID.randomUUID(), "d-" + UUID.randomUUID()))
        }
        if (method == "POST" && path == "/v1/auth/refresh") {
            val account = refreshTokens.remove(body.string("refresh_token"))
                ?: return 401 to error("unknown refresh token")
            return 200 to issue(account)
        }
        val grant = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(accessTokens::get)
        if (grant == null || grant.expiresAt <= System.currentTimeMillis()) {
            unauthorized.incrementAndGet()
            return 401 to error("access token expired or unknown")
        }
        val account = grant.account
        return when {
            method == "POST" && path == "/v1/sync/events" -> syncEvents(account, body)
            method == "POST" && path == "/v1/story-state" -> pushStory(account, body)
            method == "GET" && path == "/v1/story-state" -> {
                val active = account.activeBranch ?: return 404 to error("no story state")
                val (revision, state) = account.branches.getValue(active)
                200 to buildJsonObject { put("branch_id", active); put("revision", revision); put("state", state) }
            }
            else -> 404 to error("no route $method $path")
        }
    }

    private fun issue(account: Account): JsonObject {
        val access = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        accessTokens[access] = Grant(account, System.currentTimeMillis() + accessTtlMillis)
        refreshTokens[refresh] = account
        return buildJsonObject {
            put("user_id", account.userId)
            put("device_id", account.deviceId)
            put("access_token", access)
            put("refresh_token", refresh)
        }
    }

    private fun syncEvents(account: Account, body: JsonObject): Pair<Int, JsonElement> {
        if (body.string("device_id") != account.deviceId) return 403 to error("device_id is not this session's")
        val accepted = mutableListOf<String>()
        val rejected = mutableListOf<Pair<String?, List<String>>>()
        for (element in body.getValue("events").jsonArray) {
            val raw = element.jsonObject
            val errors = validate(account, raw)
            if (errors.isEmpty()) accepted += raw.string("event_id")!! else rejected += raw.string("event_id") to errors
        }
        val fresh = accepted.filter { account.acceptedEvents.add(it) }
        account.checkpoint += fresh.size
        return 200 to buildJsonObject {
            put("accepted_event_ids", buildJsonArray { accepted.forEach { add(it) } })
            put("rejected_events", buildJsonArray {
                rejected.forEach { (id, errors) ->
                    add(buildJsonObject {
                        put("event_id", id)
                        put("errors", buildJsonArray { errors.forEach { add(it) } })
                    })
                }
            })
            put("new_checkpoint", "cp-${account.userId}-${account.checkpoint}")
        }
    }

    /** The reasons [raw] is refused; empty when it is a valid event of this account. */
    private fun validate(account: Account, raw: JsonObject): List<String> {
        val event = try {
            Json.decodeFromJsonElement(LearningEvent.serializer(), raw)
        } catch (e: Exception) {
            return listOf("not a LearningEvent: ${e.message?.lineSequence()?.first()}")
        }
        return buildList {
            if (event.user_id != account.userId) add("user_id is not this session's")
            if (event.device_id != account.deviceId) add("device_id is not this session's")
            if (event.outcome !in POSITIVE_OUTCOMES + NEGATIVE_OUTCOMES + NON_EVIDENTIAL_OUTCOMES + NEUTRAL_OUTCOMES)
                add("unknown outcome ${event.outcome}")
            if (event.assistance_level !in 0..8) add("assistance_level out of range")
            if (runCatching { OffsetDateTime.parse(event.occurred_at.replace("Z", "+00:00")) }.isFailure)
                add("occurred_at is not a timestamp")
        }
    }

    private fun pushStory(account: Account, body: JsonObject): Pair<Int, JsonElement> {
        val chosen = body.string("choose_branch")
        val written: String
        var conflict = false
        if (chosen != null) {
            if (chosen !in account.branches) return 409 to error("no branch $chosen")
            account.activeBranch = chosen
            written = chosen
        } else {
            val state = body["state"]?.jsonObject ?: JsonObject(emptyMap())
            val parent = body["parent_story_revision"]?.jsonPrimitive?.intOrNull
            val active = account.activeBranch
            val revision = ++account.lastRevision
            if (active == null || parent == account.branches.getValue(active).first) {
                written = active ?: "main"
                account.activeBranch = written
            } else {
                written = "conflict-$revision"
                conflict = true
            }
            account.branches[written] = revision to state
        }
        return 200 to buildJsonObject {
            put("branch_id", written)
            put("revision", account.branches.getValue(written).first)
            put("active_branch_id", account.activeBranch)
            put("conflict", conflict)
            put("branches", buildJsonObject { account.branches.forEach { (id, value) -> put(id, value.first) } })
        }
    }

    private fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

    private fun error(message: String) = buildJsonObject { put("error", message) }

    companion object {
        /** One server for the whole JVM, started on first use. */
        val shared: AccountServer by lazy { AccountServer() }
    }
}

/** Starts the server on its own: arguments [port] [access token lifetime in seconds]. */
fun main(args: Array<String>) {
    val server = AccountServer(args.getOrNull(0)?.toInt() ?: 0, (args.getOrNull(1)?.toLong() ?: 900) * 1000)
    println("account server listening on ${server.url}")
}
