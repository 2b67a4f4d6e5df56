/*
 * Sends JSON requests through HttpURLConnection on the IO dispatcher and returns either the
 * decoded body or an ApiException. Both get and post go through call, which joins baseUrl and
 * path, writes the encoded body when there is one, reads the response or error stream and maps the
 * status to an ApiError. ApiJson encodes request bodies and decodes both responses and validation
 * errors.
 */
package net.zenmelor.core.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy

/** The wire format: snake_case JSON. */
@OptIn(ExperimentalSerializationApi::class)
val ApiJson = Json {
    // Response fields that the models lack are skipped. With explicitNulls off, null properties
    // are left out of encoded bodies and absent nullable keys decode as null.
    ignoreUnknownKeys = true
    explicitNulls = false
    // Property names become snake_case keys, e.g. tipCents is sent as tip_cents; map keys, such as
    // those in ErrorBody.errors, stay as received.
    namingStrategy = JsonNamingStrategy.SnakeCase
}

@Serializable
private class ErrorBody(val message: String? = null, val errors: Map<String, List<String>> = emptyMap())

/** JSON over HTTP against [baseUrl]; every failure surfaces as [ApiException]. */
class ApiClient(private val baseUrl: String) {

    suspend fun <T> get(path: String, response: DeserializationStrategy<T>): T =
        call("GET", path, null, response)

    suspend fun <B, T> post(path: String, body: B, request: SerializationStrategy<B>, response: DeserializationStrategy<T>): T =
        call("POST", path, ApiJson.encodeToString(request, body), response)

    private suspend fun <T> call(method: String, path: String, body: String?, response: DeserializationStrategy<T>): T =
        withContext(Dispatchers.IO) {
            // A malformed URL, or a failure while opening the connection or writing the body,
            // surfaces as Network. Exactly one '/' always joins the trimmed base and the path, so
            // path must not start with one.
            val conn = try {
                (URL("${baseUrl.trimEnd('/')}/$path").openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    connectTimeout = 10_000
                    readTimeout = 20_000
                    setRequestProperty("Accept", "application/json")
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        outputStream.use { it.write(body.toByteArray()) }
                    }
                }
            } catch (e: IOException) {
                throw ApiException(ApiError.Network, e)
            }
            try {
                val status = conn.responseCode
                // errorStream may be null, and orEmpty then yields empty text, so a 422 without a
                // body becomes Validation with no field errors and the default message.
                val text = (if (status < 400) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                when {
                    status in 200..299 -> ApiJson.decodeFromString(response, text)
                    status == 404 -> throw ApiException(ApiError.NotFound)
                    status == 400 || status == 422 -> {
                        val err = runCatching { ApiJson.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()
                        throw ApiException(ApiError.Validation(err?.errors.orEmpty(), err?.message))
                    }
                    else -> throw ApiException(ApiError.Server(status))
                }
            } catch (e: IOException) {
                throw ApiException(ApiError.Network, e)
            } catch (e: IllegalArgumentException) { // unreadable JSON
                // Serialization errors extend IllegalArgumentException, so a 2xx body that does
                // not fit the expected type, an empty one included, becomes Server(0).
                // ApiExceptions thrown by the when pass both catches untouched and still reach
                // disconnect.
                throw ApiException(ApiError.Server(0), e)
            } finally {
                conn.disconnect()
            }
        }
}
