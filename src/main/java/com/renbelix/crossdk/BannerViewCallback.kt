package com.renbelix.crossdk

import com.renbelix.crossdk.models.TrackingLinks

/**
 * The BannerViewCallback is sent by the SDK when the recommendation query has return something.
 * The parameters inside the callback can be used to populate your views.
 *
 */
interface BannerViewCallback {
    /**
     * Callback for a success case.
     * @param rAppId The id of the recommended app
     * @param name The name of the recommended app
     * @param description The description of the recommended app
     * @param logoUrl The url of the logo of the recommended app
     * @param links The trackingLinks to be sent when the event occurs (These Tracking links will be sent to the SDK by calling the following methods :  onAdDisplayed(url), onAdClicked(url) and onAdClosed(url) )
     */
    fun onSdkRecommendationSuccess(
        rAppId:String,
        name: String,
        description: String,
        logoUrl: String,
        links: TrackingLinks
    )

    /**
     * Callback for a failure
     */
    fun onSdkRecommendationFailure();


}
