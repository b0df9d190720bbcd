package com.renbelix.crossdk.network

/**
 * Told the outcome of [com.renbelix.crossdk.CrossDKController.initializeSdk].
 */
interface OnInitCrossDKListener {
    fun onInitSuccess()

    fun onInitFailure(exception: Exception)
}
