/*
 * Gets getRecommendation's result on the request thread: every HTTP answer, error codes included,
 * else NetworkException.
 */
package com.renbelix.crossdk.network.api

import com.renbelix.crossdk.exception.NetworkException
import com.renbelix.crossdk.network.Response

interface RecommendationApiCallback {
    fun onRecommendationFailure(exception: NetworkException)

    fun onRecommendationResponse(response: Response?)
}
