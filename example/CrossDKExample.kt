/*
 * Walks an app's use of the SDK end to end under Robolectric and prints every callback it gets. It
 * starts ApiServerStub with a recommendation, points CrossDKApi at it through the system property
 * and registers the advertising id binder. It then runs init, the init-state listener, an image
 * and a video recommendation, and the four life-cycle reports. One listener object implements
 * every callback interface, and each callback prints and releases a semaphore. After each call
 * that answers through a callback, awaitCallback idles the main looper until that permit comes.
 */
package example

import android.os.Looper
import com.renbelix.crossdk.BannerViewCallback
import com.renbelix.crossdk.CrossDKController
import com.renbelix.crossdk.SdkInitViewCallback
import com.renbelix.crossdk.ViewCallback
import com.renbelix.crossdk.models.CreativeOrientation
import com.renbelix.crossdk.models.CreativeType
import com.renbelix.crossdk.models.TrackingLinks
import com.renbelix.crossdk.network.OnInitCrossDKListener
import com.renbelix.crossdk.network.api.CrossDKApi
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AdvertisingIdServiceStub
import stubs.ApiServerStub
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * What an app does with the SDK, run under Robolectric with the stand-ins in stubs/ as the host:
 * `mvn -B test -Dtest=CrossDKExample`. It prints what every callback receives.
 */
@RunWith(RobolectricTestRunner::class)
class CrossDKExample {
    /**
     * Starts with no permits and gains one per callback, so a callback that comes before
     * awaitCallback runs is still counted.
     */
    private val callbackCame = Semaphore(0)
    /**
     * Set only by the video success callback, so it stays null if the video recommendation fails
     * and the tracking reports are then skipped.
     */
    private var links: TrackingLinks? = null

    /**
     * One object serves as init listener, recommendation callback and init-state callback, so it
     * can be passed to every controller call.
     */
    private val callbacks = object : OnInitCrossDKListener, ViewCallback, SdkInitViewCallback {
        override fun onInitSuccess() = print("onInitSuccess")
        override fun onInitFailure(exception: Exception) = print("onInitFailure: ${exception.message}")
        override fun onSdkInitSuccess() = print("onSdkInitSuccess")
        override fun onSdkInitFailure() = print("onSdkInitFailure")
        override fun onSdkRecommendationFailure() = print("onSdkRecommendationFailure")
        override fun onSdkRecommendationSuccess(
            rAppId: String, name: String, description: String, logoUrl: String, links: TrackingLinks
        ) = print("banner: $rAppId, $name, $description, $logoUrl, $links")
        // Only this overload keeps the links, because video links also carry the completion URL
        // that onVideoCompletion reports.
        override fun onSdkRecommendationSuccess(
            rAppId: String, name: String, description: String, logoUrl: String, videoUrl: String?, links: TrackingLinks
        ) {
            this@CrossDKExample.links = links
            print("video: $rAppId, $name, $description, $logoUrl, $videoUrl, $links")
        }
    }

    /**
     * Failures release a permit too, so awaitCallback returns on any outcome.
     */
    private fun print(received: String) {
        println(received)
        callbackCame.release()
    }

    /** Runs the main looper, as an app's would run, until the next callback has come. */
    private fun awaitCallback() {
        // Callbacks posted to the paused main looper run only when it is idled, so the loop idles
        // between 10 ms tries; it has no limit and waits for as long as no callback comes.
        while (!callbackCame.tryAcquire(10, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun run() {
        // The host's part: the API and Play services stand-ins.
        val application = RuntimeEnvironment.getApplication()
        // The URL comes from the port the server has already bound, so it can go into the
        // recommendation body before start.
        val api = ApiServerStub()
        val url = api.url
        api.start(
            JSONObject().put("recommended_app_id", "com.example.puzzle")
                .put("app_details", JSONObject().put("name", "Puzzle").put("description", "A puzzle game")
                    .put("logo_url", "$url/logo.png"))
                .put("impression_tracking_url", "$url/impression").put("dismiss_tracking_url", "$url/dismiss")
                .put("click_tracking_url", "$url/click")
                .put("video", JSONObject().put("video_url", "$url/video.mp4")
                    .put("playing_completion_tracking_url", "$url/completed"))
                .toString()
        )
        // baseUrl() reads this property on every request, so it must be set before the first SDK
        // call.
        System.setProperty(CrossDKApi.BASE_URL_PROPERTY, url)
        // Limited tracking is off, because with it on the init fails before any request, as
        // AdvertisingIdClientTest expects.
        AdvertisingIdServiceStub("38400000-8cf0-11bd-b23e-10b96e40000d", false).register(application)

        // The app's part.
        CrossDKController.initializeSdk(application, "api-key", "app-id", "user-id", null, callbacks)
        // The device id given was null, so init first reads the advertising id from the registered
        // binder.
        awaitCallback()
        CrossDKController.setSdkInitListener(callbacks)
        // A listener set after init has finished is still told the init outcome.
        awaitCallback()
        // Typed as BannerViewCallback, so the image request is made with only the banner
        // interface.
        val banner: BannerViewCallback = callbacks
        CrossDKController.getRecommendation(CreativeType.IMAGE, CreativeOrientation.LANDSCAPE, banner)
        awaitCallback()
        // For VIDEO the server keeps the video object, so the video overload fires and stores the
        // links.
        CrossDKController.getRecommendation(CreativeType.VIDEO, CreativeOrientation.LANDSCAPE, callbacks)
        awaitCallback()
        // No callback answers these reports, so nothing is awaited here.
        links?.let {
            CrossDKController.onAdDisplayed(it.impressionTrackingUrl)
            CrossDKController.onAdClicked(it.clickTrackingUrl)
            CrossDKController.onVideoCompletion(it.playingCompletionTrackingUrl)
            CrossDKController.onAdClosed(it.dismissTrackingUrl)
        }
        // The reports are not awaited, so this pause gives them time to reach the server before
        // its request list is printed.
        Thread.sleep(1000)
        println("The API stand-in recorded:")
        api.requests.forEach { println("  $it") }
        api.close()
    }
}
