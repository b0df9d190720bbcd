/*
 * Checks that initializeSdk with a null device id uses the advertising id. With tracking not
 * limited, init succeeds and its single request carries the id. With tracking limited, init fails
 * and sends no request. With no service registered, init fails to get the id. JUnit makes a new
 * instance per test, so each test starts its own server, which @After closes.
 */
package com.renbelix.crossdk

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AdvertisingIdServiceStub

@RunWith(RobolectricTestRunner::class)
class AdvertisingIdClientTest {
    private val recorder = Recorder()
    private val api = startApi()

    @After
    fun stopApi() = api.close()

    private fun initWithoutDeviceId(): String {
        CrossDKController.initializeSdk(RuntimeEnvironment.getApplication(), "key", "app-1", "user-1", null, recorder)
        return recorder.next()
    }

    @Test
    fun initFetchesTheAdvertisingId() {
        AdvertisingIdServiceStub("ad-id-1", false).register(RuntimeEnvironment.getApplication())
        assertEquals("initSuccess", initWithoutDeviceId())
        assertTrue(api.requests.single().contains("device_id=ad-id-1"))
    }

    @Test
    fun limitedTrackingFailsWithoutARequest() {
        AdvertisingIdServiceStub("ad-id-1", true).register(RuntimeEnvironment.getApplication())
        assertEquals("initFailure Limited tracking enabled", initWithoutDeviceId())
        // Checked right after the failure callback, so any request sent before that callback would
        // show here.
        assertEquals(emptyList<String>(), api.requests)
    }

    @Test
    fun noPlayServicesFailsToGetTheId() {
        assertEquals("initFailure Failed to get Advertising Id", initWithoutDeviceId())
    }
}
