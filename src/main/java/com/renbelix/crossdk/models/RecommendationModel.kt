package com.renbelix.crossdk.models

/**
 * A recommended app as the CrossDK API describes it.
 */
class RecommendationModel(
    val appId: String,
    val appName: String,
    val appDescription: String,
    val logoUrl: String,
    val videoUrl: String? = null,
    val tracking: TrackingLinks
)
