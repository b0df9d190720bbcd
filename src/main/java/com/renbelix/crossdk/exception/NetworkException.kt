package com.renbelix.crossdk.exception

/**
 * Thrown, or handed to a failure callback, when a request to the CrossDK API gets no usable answer.
 */
class NetworkException(message: String?) : Exception(message)
