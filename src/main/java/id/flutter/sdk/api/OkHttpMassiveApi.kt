/*
 * Fetches remote SDK config and sends telemetry over HTTP using OkHttp and Moshi. All three calls
 * share one client whose interceptor adds the x-api-key header. Each call builds its URL from
 * baseUrl plus a fixed path and one query parameter, posts a JSON body and blocks until the
 * response arrives. Non-2xx statuses, null or unparsable bodies and thrown Exceptions all come
 * back as Result.failure rather than being thrown.
 */
package id.flutter.sdk.api

import com.squareup.moshi.Moshi

import id.flutter.sdk.model.RemoteConfig
import id.flutter.sdk.model.TelemetryInputModel
import id.flutter.sdk.model.TelemetryPingData
import id.flutter.sdk.model.TelemetryPingInputModel
import id.flutter.sdk.utils.Logger

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * apiKey is not kept as a property; only the interceptor lambda below captures it.
 */
class OkHttpMassiveApi(
    private val baseUrl: String,
    apiKey: String,
) : ISdkApi, ITelemetryApi {

    companion object {
        private const val TAG = "Network"
        private const val CONFIG_ENDPOINT = "sdk/config"
        private const val PING_ENDPOINT = "telemetry/ping"
        private const val TELEMETRY_ENDPOINT = "telemetry"
    }

    /**
     * Built once per instance, so the endpoint methods need not set the key themselves; header()
     * replaces any x-api-key value already on the request.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
                .header("x-api-key", apiKey)
                .build()
            chain.proceed(request)
        }
        .build()
    private val moshi: Moshi = Moshi.Builder().build()

    override fun fetchConfig(
        apiToken: String,
        body: Map<String, Any>
    ): Result<RemoteConfig> {
        return try {
            // Untyped Map adapter; a value Moshi cannot serialize makes toJson throw, and the
            // catch below turns that into a failure.
            val mapAdapter = moshi.adapter(Map::class.java)
            val jsonBody = mapAdapter.toJson(body)

            val url = baseUrl.toHttpUrl().newBuilder()
                .addPathSegments(CONFIG_ENDPOINT)
                .addQueryParameter("uid", apiToken)
                .build()

            val request = Request.Builder()
                .url(url)
                .post(jsonBody.toRequestBody("application/json".toMediaType()))
                .build()

            // execute() blocks the calling thread, so callers must run these methods off the main
            // thread.
            val response = httpClient.newCall(request).execute()
            // use closes the response on every path, including the early returns inside this
            // block.
            response.use {
                if (it.isSuccessful) {
                    // Because use is inline, this return exits fetchConfig itself; the whole body
                    // is read into memory as one string.
                    val responseJson = it.body?.string() ?: return Result.failure(Exception("Null response body"))
                    val adapter = moshi.adapter(RemoteConfig::class.java)
                    // fromJson gives null for a JSON null literal, while malformed JSON throws and
                    // reaches the catch.
                    val config = adapter.fromJson(responseJson) ?: return Result.failure(Exception("Invalid response"))

                    Result.success(config)
                } else {
                    // it.message is the HTTP reason phrase, which may be empty, and the status
                    // code is not included.
                    Result.failure(Exception("Failed to fetch config: ${it.message}"))
                }
            }
        } catch (exception: Exception) {
            // The full exception is logged here, but the returned failure keeps only its toString
            // text and sets no cause.
            Logger.d(TAG, "Fetch config failed", exception)
            Result.failure(Exception("Exception occurred: $exception"))
        }
    }

    override fun sendPing(
        source: String,
        data: TelemetryPingInputModel
    ): Result<TelemetryPingData> {
        // Follows the same request pipeline as fetchConfig, with source as the query parameter and
        // a typed adapter for the body.
        return try {
            val adapter = moshi.adapter(TelemetryPingInputModel::class.java)
            val jsonBody = adapter.toJson(data)

            val url = baseUrl.toHttpUrl().newBuilder()
                .addPathSegments(PING_ENDPOINT)
                .addQueryParameter("source", source)
                .build()

            val request = Request.Builder()
                .url(url)
                .post(jsonBody.toRequestBody("application/json".toMediaType()))
                .build()

            val response = httpClient.newCall(request).execute()
            response.use {
                if (it.isSuccessful) {
                    val responseJson = it.body?.string() ?: return Result.failure(Exception("Null response body"))
                    val responseAdapter = moshi.adapter(TelemetryPingData::class.java)
                    val pingData = responseAdapter.fromJson(responseJson) ?: return Result.failure(Exception("Invalid response"))

                    Result.success(pingData)
                } else {
                    Result.failure(Exception("Failed to fetch config: ${it.message}"))
                }
            }
        } catch (exception: Exception) {
            Logger.d(TAG, "Send ping failed", exception)
            Result.failure(Exception("Exception occurred: $exception"))
        }
    }

    /**
     * Only the status code decides the result; the response body is never read.
     */
    override fun sendTelemetry(
        source: String,
        data: TelemetryInputModel
    ): Result<Unit> {
        return try {
            val adapter = moshi.adapter(TelemetryInputModel::class.java)
            val jsonBody = adapter.toJson(data)

            val url = baseUrl.toHttpUrl().newBuilder()
                .addPathSegments(TELEMETRY_ENDPOINT)
                .addQueryParameter("source", source)
                .build()

            val request = Request.Builder()
                .url(url)
                .post(jsonBody.toRequestBody("application/json".toMediaType()))
                .build()

            val response = httpClient.newCall(request).execute()
            response.use {
                if (it.isSuccessful) {
                    Result.success(Unit)
                } else {
                    Result.failure(Exception("Failed to send telemetry: ${it.message}"))
                }
            }
        } catch (exception: Exception) {
            Logger.d(TAG, "Send telemetry failed", exception)
            Result.failure(Exception("Exception occurred: $exception"))
        }
    }
}
