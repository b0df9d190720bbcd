/*
 * Drives CrossDKController against ApiServerStub and reads its callbacks in order through
 * Recorder. It covers init with a given device id, the init state told to a later listener, banner
 * and video recommendations and tracking reports. It also covers the failure paths: a refused
 * init, no server, and unusable answers. Each test first assigns its own server to api, and @After
 * clears the init-state listener and closes that server.
 */
package com.renbelix.crossdk

import com.renbelix.crossdk.models.CreativeOrientation.PORTRAIT
import com.renbelix.crossdk.models.CreativeType.IMAGE
import com.renbelix.crossdk.models.CreativeType.VIDEO
import com.renbelix.crossdk.models.TrackingLinks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AdvertisingIdServiceStub
import stubs.ApiServerStub

@RunWith(RobolectricTestRunner::class)
class CrossDKControllerTest {
    private val recorder = Recorder()
    private val banner: BannerViewCallback = recorder
    private lateinit var api: ApiServerStub

    @After
    fun stopApi() {
        CrossDKController.setSdkInitListener(null)
        api.close()
    }

    /**
     * The non-empty default device id keeps init off the advertising id path; the limited-tracking
     * test passes an empty id to take that path.
     */
    private fun init(apiKey: String = "key", deviceId: String = "device-1"): String {
        CrossDKController.initializeSdk(RuntimeEnvironment.getApplication(), apiKey, "app-1", "user-1", deviceId, recorder)
        return recorder.next()
    }

    /**
     * Image answers come with no completion link, because the stub removes the video object for
     * IMAGE requests.
     */
    private fun links(completion: String?) =
        TrackingLinks("${api.url}/impression", "${api.url}/dismiss", "${api.url}/click", completion)

    @Test
    fun initWithGivenDeviceId() {
        api = startApi()
        assertEquals("initSuccess", init())
        // The query follows the parameter order of CrossDKApi.query: app_id, user_id, device_id.
        assertTrue(api.requests.single().startsWith("/init?app_id=app-1&user_id=user-1&device_id=device-1"))
        CrossDKController.setSdkInitListener(recorder)
        assertEquals("sdkInitSuccess", recorder.next())
    }

    @Test
    fun initStateUsesTheNewAdInfoWithoutTheMainLooper() {
        api = startApi()
        AdvertisingIdServiceStub("ad-id-1", true).register(RuntimeEnvironment.getApplication())
        assertEquals("initFailure Limited tracking enabled", init(deviceId = ""))
        CrossDKController.setSdkInitListener(recorder)
        assertEquals("sdkInitFailure", recorder.next())
        CrossDKController.initializeSdk(RuntimeEnvironment.getApplication(), "key", "app-1", "user-1", "device-1", recorder)
        // The listener is told of this second, successful init without the main looper being
        // idled.
        assertEquals("sdkInitSuccess", recorder.next(idle = false))
    }

    @Test
    fun bannerRecommendation() {
        api = startApi()
        init()
        CrossDKController.getRecommendation(IMAGE, PORTRAIT, banner)
        // The expected text ends with TrackingLinks' data class toString, with a null completion
        // link.
        assertEquals("banner app-2 Puzzle Fun ${api.url}/logo.png ${links(null)}", recorder.next())
        assertTrue(api.requests.last().contains("creative_type=IMAGE&orientation=PORTRAIT"))
    }

    @Test
    fun videoRecommendation() {
        api = startApi()
        init()
        CrossDKController.getRecommendation(VIDEO, PORTRAIT, recorder)
        val video = "${api.url}/video.mp4 ${links("${api.url}/completed")}"
        assertEquals("video app-2 Puzzle Fun ${api.url}/logo.png $video", recorder.next())
    }

    @Test
    fun lifeCycleEventsReportTheirLinks() {
        api = startApi()
        init()
        CrossDKController.onAdDisplayed(null)
        CrossDKController.onAdDisplayed("${api.url}/impression")
        CrossDKController.onAdClicked("${api.url}/click")
        CrossDKController.onVideoCompletion("${api.url}/completed")
        CrossDKController.onAdClosed("${api.url}/dismiss")
        // Five requests are /init and four tracking hits, so the null impression URL sent no
        // request; drop(1) removes /init, and a set is compared because the hits' order is not
        // fixed.
        val hits = api.awaitRequests(5).drop(1)
        assertEquals(setOf("/impression", "/click", "/completed", "/dismiss"), hits.toSet())
    }

    @Test
    fun refusedInitFailsAndTellsTheInitStateListener() {
        api = startApi()
        CrossDKController.setSdkInitListener(recorder)
        // Throws away whatever state the listener is told as it is set, so the next event is this
        // test's init.
        recorder.next()
        // An empty key still goes out as an empty header, so the server answers 401 with its
        // message. The state listener's failure comes before the init listener's failure.
        assertEquals("sdkInitFailure", init(apiKey = ""))
        assertEquals("initFailure Missing API key or app id", recorder.next())
    }

    @Test
    fun noServerGivesTheFailureCallbacks() {
        api = startApi()
        api.close()
        // With the server stopped, the connection is refused, and NetworkException carries
        // e.toString(), which starts with the exception's class name.
        assertTrue(init().startsWith("initFailure java.net.ConnectException"))
        CrossDKController.getRecommendation(IMAGE, PORTRAIT, banner)
        assertEquals("recommendationFailure", recorder.next())
        CrossDKController.getRecommendation(VIDEO, PORTRAIT, recorder)
        assertEquals("recommendationFailure", recorder.next())
    }

    @Test
    fun unusableRecommendationsFail() {
        // One answer lacks recommended_app_id; the server then restarts to send a body that is not
        // JSON at all, and both must fail.
        api = startApi { recommendation(it).apply { remove("recommended_app_id") }.toString() }
        init()
        CrossDKController.getRecommendation(IMAGE, PORTRAIT, banner)
        assertEquals("recommendationFailure", recorder.next())
        api.close()
        api = startApi { "no json" }
        init()
        CrossDKController.getRecommendation(VIDEO, PORTRAIT, recorder)
        assertEquals("recommendationFailure", recorder.next())
    }

    @Test
    fun videoCallbackWithoutVideoGetsTheBannerSuccess() {
        api = startApi()
        init()
        // The full callback is passed, but the image answer has no video, so the banner overload
        // is called.
        CrossDKController.getRecommendation(IMAGE, PORTRAIT, recorder)
        assertTrue(recorder.next().startsWith("banner app-2 Puzzle Fun"))
    }
}
