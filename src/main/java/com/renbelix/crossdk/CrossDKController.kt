/*
 * Holds the SDK's state in one singleton and moves it through initialization, recommendation
 * fetching and tracking reports. initializeSdk stores the keys and a weak context, then gets an
 * advertising id from the caller or from a background lookup. initWithAdInfo then calls
 * CrossDKApi.initCrossDK and updates isSDKInitialized through onInitSdkSuccess or
 * onInitSdkFailure, which push the state to any registered SdkInitViewCallback. Both
 * getRecommendation overloads need a stored advertising id, and send successful responses through
 * extractInfo or extractBannerInfo, which share parseInfo. The four tracking methods forward a URL
 * together with the stored API key.
 */
package com.renbelix.crossdk

import android.content.Context
import com.renbelix.crossdk.exception.NetworkException
import com.renbelix.crossdk.models.CreativeOrientation
import com.renbelix.crossdk.models.CreativeType
import com.renbelix.crossdk.models.RecommendationModel
import com.renbelix.crossdk.models.TrackingLinks
import com.renbelix.crossdk.network.OnInitCrossDKListener
import com.renbelix.crossdk.network.Response
import com.renbelix.crossdk.network.api.CrossDKApi
import com.renbelix.crossdk.network.api.InitSdkApiCallback
import com.renbelix.crossdk.network.api.RecommendationApiCallback
import com.renbelix.crossdk.utils.advertising.AdvertisingIdClient
import com.renbelix.crossdk.utils.advertising.AdvertisingIdClient.AdInfo
import com.renbelix.crossdk.utils.getAndroidVersion
import com.renbelix.crossdk.utils.getCountry
import com.renbelix.crossdk.utils.getCrossDKVersion
import com.renbelix.crossdk.utils.getDeviceModel
import com.renbelix.crossdk.utils.getLanguageCode
import com.renbelix.crossdk.utils.log.XPromoLogger
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 *  This is the main object to call the CrossDK API
 *
 *  The [CrossDKController] is the main Object to call for every interaction with the CrossDK SDK
 *
 * It can be used in 5 ways:
 * * Init the sdk with an Advertising Id fetched through the [AdvertisingIdClient]
 * * Init the sdk with an Advertising Id provided by the caller
 * * Retrieve a video recommendation with a [ViewCallback]
 * * Retrieve a banner recommendation with a [BannerViewCallback]
 * * Report the life cycle events with the CrossDK API
 */
object CrossDKController {
    /**
     * Written only by onInitSdkSuccess and onInitSdkFailure; reportSdkInitState reads it together
     * with the limit-ad-tracking flag of currentAdInfo.
     */
    private var isSDKInitialized: Boolean = false
    /**
     * Replaced through the synchronized setCurrentAdInfo, possibly from the background thread
     * started in initializeSdk; its id is required by both getRecommendation overloads.
     */
    private var currentAdInfo: AdInfo? = null
    private var currentApiKey: String? = null;
    private var currentAppId: String? = null;
    private var currentUserId: String? = null;
    /**
     * Weak so the singleton does not keep the caller's Context alive; once the Context is
     * collected, get() returns null and that null is what getLanguageCode and getCountry receive.
     */
    private var currentContext: WeakReference<Context>? = null
    /**
     * Receives pushed init states; setSdkInitListener reports the current state at registration,
     * so a listener set after init still learns the outcome.
     */
    private var sdkInitViewListener: SdkInitViewCallback? = null

    //region Networking
    /**
     * Gets and extracts the recommendation object for VideoPlayer
     */
    internal fun extractInfo(
        response: Response, listener: ViewCallback
    ) {
        try {
            // Errors inside the video block are logged and swallowed within parseInfo, so only
            // errors in the shared fields reach the catch below.
            var currentRecommendation = parseInfo(response, true)
            // The literal "null" is what parseInfo produces when "video" or its video_url holds
            // JSON null, so {"video": null} ends in the overload without a video URL.
            if(!currentRecommendation.videoUrl.isNullOrEmpty() && currentRecommendation.videoUrl != "null"){
                listener.onSdkRecommendationSuccess(
                    currentRecommendation.appId,
                    currentRecommendation.appName,
                    currentRecommendation.appDescription,
                    currentRecommendation.logoUrl,
                    currentRecommendation.videoUrl,
                    currentRecommendation.tracking
                )
            }else{
                // Overload without a video URL, taken for null, empty or "null" video values.
                listener.onSdkRecommendationSuccess(
                    currentRecommendation.appId,
                    currentRecommendation.appName,
                    currentRecommendation.appDescription,
                    currentRecommendation.logoUrl,
                    currentRecommendation.tracking
                )
            }


        } catch (e: JSONException) {
            // Only JSONException is caught; any other exception from parseInfo or the listener
            // propagates into the network callback.
            listener.onSdkRecommendationFailure()
            XPromoLogger.e(e)
        }
    }

    /**
     * Gets and extracts the recommendation object for Banner View
     */
    internal fun extractBannerInfo(
        response: Response, listener: BannerViewCallback
    ) {
        try {
            // With videoEnabled false the video block is skipped, so the tracking links carry no
            // completion URL from here.
            var currentRecommendation = parseInfo(response, false)
            listener.onSdkRecommendationSuccess(
                currentRecommendation.appId,
                currentRecommendation.appName,
                currentRecommendation.appDescription,
                currentRecommendation.logoUrl,
                currentRecommendation.tracking
            )
        } catch (e: JSONException) {
            listener.onSdkRecommendationFailure()
            XPromoLogger.e(e)
        }
    }

    /**
     * Gets and extracts the info from the response
     */
    private fun parseInfo(
        response: Response, videoEnabled: Boolean
    ): RecommendationModel {
        // json[key] calls JSONObject.get, which throws JSONException for a missing key, and the
        // callers turn that into onSdkRecommendationFailure. A key holding JSON null becomes the
        // string "null".
        val json: JSONObject = response.asJSONObject()
        val recommendedAppId =
            json["recommended_app_id"].toString()
        val appDetails = json["app_details"]
        // A missing app_details key throws, but a JSON null or non-object value yields "null" for
        // name, description and logo instead of failing.
        val appName =
            if (appDetails is JSONObject) appDetails["name"].toString() else "null"
        val appDescription =
            if (appDetails is JSONObject) appDetails["description"].toString() else "null"
        val appLogoUrl = if (appDetails is JSONObject) appDetails["logo_url"].toString() else "null"
        // All three links are read at the top level; a missing one throws and fails the whole
        // recommendation.
        val trackingLinks = TrackingLinks(
            json["impression_tracking_url"].toString(),
            json["dismiss_tracking_url"].toString(),
            json["click_tracking_url"].toString()
        )

        if (videoEnabled) {
            // A missing "video" key or a missing field inside it is logged here and falls through
            // to the result without video, so the recommendation still succeeds.
            try {
                val video = json["video"]
                val videoUrl = if (video is JSONObject) video["video_url"].toString() else "null"
                val videoCompletion =
                    if (video is JSONObject) video["playing_completion_tracking_url"].toString() else "null"
                // copy keeps the impression, dismiss and click links and adds the completion URL,
                // the one a caller can pass to onVideoCompletion.
                val videoTrackingLinks = trackingLinks.copy(
                    playingCompletionTrackingUrl = videoCompletion
                )
                return RecommendationModel(
                    recommendedAppId,
                    appName,
                    appDescription,
                    appLogoUrl,
                    videoUrl,
                    videoTrackingLinks
                )
            } catch (e: JSONException) {
                XPromoLogger.e(e)
            }
        }
        // Reached when video is disabled or the video block threw; the video URL is left at the
        // model's default.
        return RecommendationModel(recommendedAppId, appName, appDescription, appLogoUrl, tracking = trackingLinks)
    }
    //endregion

    //region Init
    private fun initWithAdInfo(adInfo: AdInfo, listener: OnInitCrossDKListener) {
        // Init is attempted only when tracking is not limited and an id exists; a null id also
        // ends in the "Limited tracking enabled" failure.
        if (!adInfo.isLimitAdTrackingEnabled && adInfo.id != null) {
            CrossDKApi.initCrossDK(currentApiKey, currentAppId,currentUserId, adInfo.id, object :
                InitSdkApiCallback{
                // Internal state is updated first, so the view callback is notified before the
                // caller's listener.
                override fun onSdkInitFailure(exception: NetworkException) {
                    onInitSdkFailure()
                    listener.onInitFailure(exception)
                }

                override fun onSdkInitResponse(response: Response?) {
                    // A null or unsuccessful response counts as failure, and its body text,
                    // possibly null, becomes the exception message.
                    if (response != null && response.isSuccessful) {
                        onInitSdkSuccess()
                        listener.onInitSuccess()
                    } else {
                        onInitSdkFailure()
                        listener.onInitFailure(NetworkException(
                            (response?.asString())))
                    }
                }
            })
        } else {
            onInitSdkFailure()
            listener.onInitFailure(Exception("Limited tracking enabled"))
            XPromoLogger.e("Limited tracking enabled")
        }
    }

    internal fun onInitSdkFailure(){
        isSDKInitialized = false
        reportSdkInitState()
    }

    /**
     * Success here is not enough for the view listener: reportSdkInitState also requires limit ad
     * tracking to be off.
     */
    internal fun onInitSdkSuccess(){
        isSDKInitialized = true
        reportSdkInitState()
    }

    /**
     * Shares the object's lock with setCurrentAdInfo, so a report never runs while the ad info is
     * being replaced.
     */
    @Synchronized
    private fun reportSdkInitState(){
        // If currentAdInfo is still null, for example when a listener is set before initializeSdk,
        // the comparison with false fails and onSdkInitFailure is sent.
        if(isSDKInitialized && currentAdInfo?.isLimitAdTrackingEnabled == false)
            sdkInitViewListener?.onSdkInitSuccess()
        else
            sdkInitViewListener?.onSdkInitFailure()
    }

    @Synchronized
    private fun setCurrentAdInfo(adInfo: AdInfo ) {
        currentAdInfo = adInfo
    }
    //endregion

    //region API
    /**
     * To get a video or image recommendations. The response depends on the ad availability
     */
    internal fun getRecommendation(
        creativeType: CreativeType, currentOrientation:CreativeOrientation, listener: BannerViewCallback
    ) {
        // Read before the id check; both lookups get null if the weak reference has been cleared.
        val locale = getLanguageCode(currentContext?.get())
        val country = getCountry(currentContext?.get())
        // Without a stored advertising id no request is made and the listener gets the failure.
        if(currentAdInfo != null && currentAdInfo?.id != null){
            CrossDKApi.getRecommendation(currentApiKey, currentAppId, currentAdInfo!!.id!!, creativeType, currentOrientation, getAndroidVersion(), getDeviceModel(), locale, country, getCrossDKVersion(), object : RecommendationApiCallback {
                    // The NetworkException is dropped; transport failures, null responses and
                    // unsuccessful responses all end in the same onSdkRecommendationFailure.
                    override fun onRecommendationFailure(exception: NetworkException) {
                        listener.onSdkRecommendationFailure()
                    }

                    override fun onRecommendationResponse(response: Response?) {
                        if(response != null && response.isSuccessful ){
                            extractBannerInfo(response, listener)
                        }else{
                            listener.onSdkRecommendationFailure()
                        }
                    }

                })
        } else {
            listener.onSdkRecommendationFailure()
        }

    }

    /**
     * Same flow as the banner overload, except that success goes through extractInfo so the video
     * fields are parsed.
     */
    internal fun getRecommendation(
        creativeType: CreativeType, currentOrientation:CreativeOrientation, listener: ViewCallback
    ) {
        val locale = getLanguageCode(currentContext?.get())
        val country = getCountry(currentContext?.get())
        // Same precondition: without a stored advertising id, the listener fails at once and no
        // request is made.
        if(currentAdInfo != null && currentAdInfo?.id != null){
            CrossDKApi.getRecommendation(currentApiKey, currentAppId, currentAdInfo!!.id!!,creativeType, currentOrientation, getAndroidVersion(), getDeviceModel(), locale, country, getCrossDKVersion(), object : RecommendationApiCallback {
                override fun onRecommendationFailure(exception: NetworkException) {
                    listener.onSdkRecommendationFailure()
                }

                override fun onRecommendationResponse(response: Response?) {
                    if(response != null && response.isSuccessful ){
                        extractInfo(response, listener)
                    }else{
                        listener.onSdkRecommendationFailure()
                    }
                }

            })
        } else {
            listener.onSdkRecommendationFailure()
        }
    }

    /**
     * To report the tracking events related to the ViewCallback. The trackingLinks are provided by the callback
     */
    internal fun onVideoCompletion(completionUrl :String?){
        // Fire-and-forget: nothing is returned, and a null link is ignored, as in the three
        // methods below.
        if (completionUrl != null) {
            CrossDKApi.reportTracking(currentApiKey, completionUrl)
        }
    }


    internal fun onAdDisplayed(impressionLink: String?){
        if(impressionLink != null){
            CrossDKApi.reportTracking(currentApiKey, impressionLink)
        }
    }

    internal fun onAdClicked(clickLink : String?){
        if (clickLink != null) {
            CrossDKApi.reportTracking(currentApiKey, clickLink)
        }
    }

    internal fun onAdClosed(dismissLink: String?){
        if(dismissLink != null){
            CrossDKApi.reportTracking(currentApiKey, dismissLink)}
    }

    /**
     * Must run before either getRecommendation call can succeed; each call overwrites the stored
     * context, keys and user id.
     */
    internal fun initializeSdk(context: Context, apiKey: String?, appId: String?, userId: String?, deviceId :String?,  listener: OnInitCrossDKListener) {
        currentContext = WeakReference(context)
        currentApiKey = apiKey
        currentAppId = appId
        currentUserId = userId

        // A null or empty deviceId starts the advertising id lookup on a new thread, so the
        // listener may be called from that thread rather than the caller's.
        if(deviceId.isNullOrEmpty()){
            Thread {
                try {
                    var adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    setCurrentAdInfo(adInfo)
                    initWithAdInfo(adInfo, listener)
                } catch (e: Exception) {
                    onInitSdkFailure()
                    listener.onInitFailure(Exception("Failed to get Advertising Id"))
                    XPromoLogger.e(e)
                }
            }.start()
        } else {
            // A caller-supplied id is marked as not limited, so init runs on the calling thread up
            // to the network call.
            val adInfo = AdInfo(deviceId, false)
            setCurrentAdInfo(adInfo)
            initWithAdInfo(adInfo, listener)
        }
    }
    //endregion

    internal fun setSdkInitListener(listener: SdkInitViewCallback?) {
        // The current state is reported immediately; passing null clears the listener, and the
        // report then notifies no one.
        sdkInitViewListener = listener
        reportSdkInitState()
    }
}
