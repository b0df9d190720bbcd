/*
 * Wraps Android's Log under one fixed tag, with debug and error calls for plain messages or
 * exceptions. Every call checks isLoggingEnabled first and does nothing while it is false.
 */
package com.renbelix.crossdk.utils.log

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter

object XPromoLogger {
    private const val tag = "Examplecorp-crossdk-tag"
    private var isLoggingEnabled = false
    fun d(message: String) {
        if (isLoggingEnabled) {
            Log.d(tag, message)
        }
    }

    fun d(e: Exception) {
        if (isLoggingEnabled) {
            // Prints the full stack trace into a string, trims surrounding whitespace and logs it
            // at info level rather than debug.
            val sw = StringWriter()
            e.printStackTrace(PrintWriter(sw))
            val exceptionAsString = sw.toString()
            Log.i(tag, exceptionAsString.trim())
        }
    }

    fun e(message: String) {
        if (isLoggingEnabled) {
            Log.e(tag, message)
        }
    }

    fun e(e: Exception) {
        if (isLoggingEnabled) {
            val sw = StringWriter()
            e.printStackTrace(PrintWriter(sw))
            val exceptionAsString = sw.toString()
            Log.e(tag, exceptionAsString.trim())
        }
    }
}
