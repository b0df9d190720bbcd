package com.renbelix.crossdk

/**
 * The SdkInitViewCallback is sent by the SDK when the init call has responded
 *
 */
interface SdkInitViewCallback {
    /**
     * Called when init succeeded and ad tracking is not limited.
     */
    fun onSdkInitSuccess()

    fun onSdkInitFailure()
}
