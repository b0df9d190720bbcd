package com.renbelix.crossdk.models

/**
 * The kind of creative a recommendation is asked for.
 */
enum class CreativeType {
    VIDEO,
    IMAGE
}
