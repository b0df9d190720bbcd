/*
 * Gets initCrossDK's result on the request thread: any HTTP answer, else NetworkException.
 */
package com.renbelix.crossdk.network.api

import com.renbelix.crossdk.exception.NetworkException
import com.renbelix.crossdk.network.Response

interface InitSdkApiCallback {
    fun onSdkInitFailure(exception: NetworkException)

    fun onSdkInitResponse(response: Response?)
}
