package com.renbelix.crossdk.network

import org.json.JSONObject

/**
 * One HTTP answer of the CrossDK API: its status code and its body.
 */
class Response(val code: Int, private val body: String) {
    val isSuccessful: Boolean
        get() = code in 200..299

    fun asString(): String = body

    /**
     * Throws JSONException when the body is not a JSON object.
     */
    fun asJSONObject(): JSONObject = JSONObject(body)
}
