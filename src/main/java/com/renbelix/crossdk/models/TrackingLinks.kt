package com.renbelix.crossdk.models

/**
 * The links to report an ad's life-cycle events to. The completion link is set for video
 * recommendations only.
 */
data class TrackingLinks(
    val impressionTrackingUrl: String,
    val dismissTrackingUrl: String,
    val clickTrackingUrl: String,
    val playingCompletionTrackingUrl: String? = null
)
