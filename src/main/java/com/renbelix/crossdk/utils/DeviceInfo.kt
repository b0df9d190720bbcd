package com.renbelix.crossdk.utils

import android.content.Context
import android.os.Build
import com.renbelix.crossdk.CrossDKController

fun getAndroidVersion(): String = Build.VERSION.RELEASE

fun getDeviceModel(): String = Build.MODEL

/**
 * The library's version, as pom.xml gives it (the build writes it into version.txt).
 */
fun getCrossDKVersion(): String = libraryVersion

private val libraryVersion by lazy {
    CrossDKController::class.java.getResource("version.txt")!!.readText().trim()
}

/**
 * The language of the context's current locale, or null when there is no context.
 */
fun getLanguageCode(context: Context?): String? = currentLocale(context)?.language

/**
 * The country of the context's current locale, or null when there is no context.
 */
fun getCountry(context: Context?): String? = currentLocale(context)?.country

private fun currentLocale(context: Context?) = context?.resources?.configuration?.locales?.get(0)
