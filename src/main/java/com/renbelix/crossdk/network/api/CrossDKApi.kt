package com.renbelix.crossdk.network.api

import com.renbelix.crossdk.exception.NetworkException
import com.renbelix.crossdk.models.CreativeOrientation
import com.renbelix.crossdk.models.CreativeType
import com.renbelix.crossdk.network.Response
import com.renbelix.crossdk.utils.log.XPromoLogger
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The client of the CrossDK web API. Each request runs on a thread of its own, and its callback is
 * called on that thread: with the [Response] for any HTTP answer, or with a [NetworkException] when
 * no answer comes. The base address is the system property [BASE_URL_PROPERTY].
 */
object CrossDKApi {
    const val BASE_URL_PROPERTY = "crossdk.api.url"
    const val API_KEY_HEADER = "X-Api-Key"
    private const val DEFAULT_BASE_URL = "http://localhost:8080"

    fun initCrossDK(
        apiKey: String?, appId: String?, userId: String?, deviceId: String, callback: InitSdkApiCallback
    ) {
        get(
            apiKey, "${baseUrl()}/init" + query("app_id" to appId, "user_id" to userId, "device_id" to deviceId),
            callback::onSdkInitResponse, callback::onSdkInitFailure
        )
    }

    fun getRecommendation(
        apiKey: String?, appId: String?, deviceId: String, creativeType: CreativeType,
        orientation: CreativeOrientation, androidVersion: String, deviceModel: String, locale: String?,
        country: String?, sdkVersion: String, callback: RecommendationApiCallback
    ) {
        val query = query(
            "app_id" to appId, "device_id" to deviceId, "creative_type" to creativeType,
            "orientation" to orientation, "android_version" to androidVersion, "device_model" to deviceModel,
            "locale" to locale, "country" to country, "sdk_version" to sdkVersion
        )
        get(apiKey, "${baseUrl()}/recommendation$query", callback::onRecommendationResponse, callback::onRecommendationFailure)
    }

    /**
     * Reports a tracking link as it is given. A failure is only logged.
     */
    fun reportTracking(apiKey: String?, url: String) {
        get(apiKey, url, {}, XPromoLogger::e)
    }

    private fun baseUrl(): String = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL)

    /**
     * The query string of the parameters that have a value, URL-encoded.
     */
    private fun query(vararg params: Pair<String, Any?>): String = params.filter { it.second != null }
        .joinToString("&", "?") { "${it.first}=${URLEncoder.encode(it.second.toString(), "UTF-8")}" }

    private fun get(
        apiKey: String?, url: String, onResponse: (Response) -> Unit, onFailure: (NetworkException) -> Unit
    ) {
        Thread {
            val response = try {
                request(apiKey, url)
            } catch (e: IOException) {
                onFailure(NetworkException(e.toString()))
                return@Thread
            }
            onResponse(response)
        }.start()
    }

    private fun request(apiKey: String?, url: String): Response {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            apiKey?.let { connection.setRequestProperty(API_KEY_HEADER, it) }
            val code = connection.responseCode
            val body = if (code < 400) connection.inputStream else connection.errorStream
            return Response(code, body?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            connection.disconnect()
        }
    }
}
