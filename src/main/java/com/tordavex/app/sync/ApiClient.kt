/*
 * Wraps the account server's JSON endpoints as blocking calls. Each public method serializes its
 * request with the shared Json instance, hands it to call(), and decodes the returned body into
 * its response type. call() opens one HttpURLConnection per request, adds a bearer token when one
 * is given, and turns any non-2xx status into ApiHttpException. It returns null only for a GET
 * answered with 404, which getStoryState turns into "no state". The POST helpers apply !! because
 * call() returns a body for every POST that does not throw.
 */
package com.tordavex.app.sync

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json

/**
 * Account server client over plain HTTP(S). Every call blocks; a failed connection surfaces as
 * [IOException] and a non-2xx answer as [ApiHttpException].
 */
class ApiClient(private val host: String) {
    /**
     * ignoreUnknownKeys lets responses carry fields the data classes do not declare. explicitNulls
     * = false leaves null properties out of request bodies, so a guest request with a null
     * deviceName sends no key for it, and missing nullable fields decode as null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    fun createGuest(deviceName: String?): SessionResponse =
        json.decodeFromString(call("POST", "/v1/auth/guest", null,
            json.encodeToString(GuestRequest.serializer(), GuestRequest(deviceName)))!!)

    fun refresh(refreshToken: String): SessionResponse =
        json.decodeFromString(call("POST", "/v1/auth/refresh", null,
            json.encodeToString(RefreshRequest.serializer(), RefreshRequest(refreshToken)))!!)

    fun syncEvents(accessToken: String, request: SyncEventsRequest): SyncEventsResponse =
        json.decodeFromString(call("POST", "/v1/sync/events", accessToken,
            json.encodeToString(SyncEventsRequest.serializer(), request))!!)

    fun syncStoryState(accessToken: String, request: StoryStateRequest): StoryStateResponse =
        json.decodeFromString(call("POST", "/v1/story-state", accessToken,
            json.encodeToString(StoryStateRequest.serializer(), request))!!)

    /** The active story state, or null when the server holds none yet (404). */
    fun getStoryState(accessToken: String): ActiveStoryStateResponse? =
        call("GET", "/v1/story-state", accessToken, null)?.let { json.decodeFromString(it) }

    /** Returns the body, or null for a 404 answer to a GET. */
    private fun call(method: String, path: String, accessToken: String?, body: String?): String? {
        // trimEnd('/') keeps a host configured with a trailing slash from producing a double slash
        // when joined with paths that already start with '/'.
        val connection = URL(host.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Both timeouts are in milliseconds: 15 s to connect and 30 s per read. When one
            // expires, HttpURLConnection throws a SocketTimeoutException, which callers see as the
            // IOException the class comment promises.
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            accessToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Writing and closing the body stream sends the request, so the body must be in
                // place before responseCode is read below.
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // Reading responseCode performs the request if it has not been sent yet and blocks
            // until the status line arrives.
            val status = connection.responseCode
            // The 404 shortcut applies only to GET; a 404 on a POST falls through to the error
            // branch and throws.
            if (status == 404 && method == "GET") return null
            if (status !in 200..299) {
                // errorStream can be null when the server sends no error body, so orEmpty() leaves
                // the exception message ending in an empty body text.
                val error = connection.errorStream?.use { it.readBytes().decodeToString() }.orEmpty()
                throw ApiHttpException(status, error)
            }
            return connection.inputStream.use { it.readBytes().decodeToString() }
        } finally {
            // disconnect runs in finally, after the body is read or the exception is built, so the
            // connection is released on the success, HTTP-error and IOException paths alike.
            connection.disconnect()
        }
    }
}
