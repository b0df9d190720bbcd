package com.renbelix.crossdk.models

/**
 * The orientation of the creative a recommendation is asked for.
 */
enum class CreativeOrientation {
    PORTRAIT,
    LANDSCAPE
}
