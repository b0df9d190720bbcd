package com.renbelix.crossdk

import android.os.Looper
import com.renbelix.crossdk.models.TrackingLinks
import com.renbelix.crossdk.network.OnInitCrossDKListener
import com.renbelix.crossdk.network.api.CrossDKApi
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubs.ApiServerStub
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Records every callback of the SDK as a line of text, in the order they came.
 */
class Recorder : OnInitCrossDKListener, ViewCallback, SdkInitViewCallback {
    private val events = LinkedBlockingQueue<String>()

    override fun onInitSuccess() { events.add("initSuccess") }
    override fun onInitFailure(exception: Exception) { events.add("initFailure ${exception.message}") }
    override fun onSdkInitSuccess() { events.add("sdkInitSuccess") }
    override fun onSdkInitFailure() { events.add("sdkInitFailure") }
    override fun onSdkRecommendationFailure() { events.add("recommendationFailure") }
    override fun onSdkRecommendationSuccess(
        rAppId: String, name: String, description: String, logoUrl: String, links: TrackingLinks
    ) { events.add("banner $rAppId $name $description $logoUrl $links") }
    override fun onSdkRecommendationSuccess(
        rAppId: String, name: String, description: String, logoUrl: String, videoUrl: String?, links: TrackingLinks
    ) { events.add("video $rAppId $name $description $logoUrl $videoUrl $links") }

    /** The next callback, running the main looper while it waits unless [idle] is false. */
    fun next(idle: Boolean = true): String {
        repeat(1000) {
            if (idle) shadowOf(Looper.getMainLooper()).idle()
            events.poll(10, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("no callback came")
    }
}

/** Starts the API stand-in with [body] as its recommendation and points the SDK at it. */
fun startApi(body: (url: String) -> String = { recommendation(it).toString() }): ApiServerStub {
    val api = ApiServerStub()
    System.setProperty(CrossDKApi.BASE_URL_PROPERTY, api.url)
    return api.start(body(api.url))
}

fun recommendation(url: String): JSONObject = JSONObject()
    .put("recommended_app_id", "app-2")
    .put("app_details", JSONObject().put("name", "Puzzle").put("description", "Fun").put("logo_url", "$url/logo.png"))
    .put("impression_tracking_url", "$url/impression")
    .put("dismiss_tracking_url", "$url/dismiss")
    .put("click_tracking_url", "$url/click")
    .put("video", JSONObject().put("video_url", "$url/video.mp4").put("playing_completion_tracking_url", "$url/completed"))

/** Waits until the stand-in has had [count] requests. */
fun ApiServerStub.awaitRequests(count: Int): List<String> {
    repeat(1000) {
        if (requests.size >= count) return requests
        Thread.sleep(10)
    }
    throw AssertionError("only $requests came")
}
