/*
 * Robolectric tests of event tracking against TestApp's server. Before each test a gatekeeper
 * answer with achievement URLs is set, and the app is then started through the lazy controller.
 * Tests log events, flush, and wait until the sent /events bodies hold a match. They cover
 * property merging and filtering, device and user events, retry after a failed send, purchase
 * tracking, the background play-time event, the overseas purchase switch, and option parsing.
 */
package com.taptap.sdk.core

import com.taptap.sdk.core.internal.TapTapSdkInner
import com.taptap.sdk.core.internal.event.TapEventLogger
import com.taptap.sdk.core.internal.event.TapEventQueue
import com.taptap.sdk.core.internal.event.iap.InAppPurchaseManager
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.exception.TapSdkException
import com.taptap.sdk.kit.internal.service.TapTapServices
import org.cocos2dx.javascript.TestApp
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServer

/**
 * Flattens every /events body, each a JSON array, into one list of event objects.
 */
private fun sentEvents() = TestApp.server.received("/events").flatMap { b -> JSONArray(b).let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }

/**
 * Flushes, then polls the received events until one matches, and returns the first match.
 */
private fun arrived(test: (JSONObject) -> Boolean): JSONObject {
    TapTapEvent.flush()
    TestApp.waitFor { sentEvents().any(test) }
    return sentEvents().first(test)
}

@RunWith(RobolectricTestRunner::class)
class TapTapEventTest {

    /**
     * Lazy, so the gatekeeper answer is set before the app starts.
     */
    private val controller by lazy { TestApp.start() }

    @Before
    fun start() {
        TestApp.server.setGatekeeper("""{"urls":{"achievement_url":{"webview_url":"w","uri":"u","browser_url":"b"}}}""")
        controller
    }

    /**
     * Finds a sent event by name and its id property, which tells apart the logs within a test.
     */
    private fun props(name: String, id: String) = arrived { it.optString("name") == name && it.getJSONObject("properties").optString("id") == id }.getJSONObject("properties")

    @Test
    fun trackEventsMergePropertiesAndCount() {
        // The common os value tries to replace a built-in one; it is expected to stay Android
        // until overrideBuiltInParameters is on.
        TapTapEvent.addCommonProperties(JSONObject().put("c", "common").put("j", "common").put("k", "common").put("os", "iOS"))
        TapTapEvent.registerDynamicProperties(object : TapTapEvent.TapEventDynamicProperties {
            override val dynamicProperties get() = JSONObject().put("j", "dynamic").put("k", "dynamic").put("dbad", Any())
        })
        // Keys or strings over 256 characters and nested objects are expected to be dropped, and
        // arrays to keep only their strings.
        val bad = JSONObject().put("id", "1").put("k", "event").put("x".repeat(257), "v").put("long", "v".repeat(257))
            .put("obj", JSONObject()).put("arr", JSONArray().put("a").put(1)).put("n", 2.5)
        TapTapEvent.logEvent("ev", bad)
        val p = props("ev", "1")
        assertEquals("Android", p["os"])
        assertEquals("4.3.10", p["sdk_version"])
        // Precedence runs event over dynamic over common: c is set only in common, j in common and
        // dynamic, and k in all three.
        assertEquals(listOf("common", "dynamic", "event", 2.5), listOf(p["c"], p["j"], p["k"], p["n"]))
        assertEquals("""["a"]""", p["arr"].toString())
        assertFalse(p.has("long") || p.has("obj") || p.has("dbad") || p.has("x".repeat(257)))
        TapTapEvent.clearCommonProperty("c")
        TapTapEvent.logEvent("ev", JSONObject().put("id", "2"))
        val p2 = props("ev", "2")
        assertFalse(p2.has("c"))
        // event_index is expected to rise by one between consecutive events.
        assertEquals(p.getLong("event_index") + 1, p2.getLong("event_index"))
        TapTapSdkInner.getSdkOptions()!!.overrideBuiltInParameters = true
        TapTapEvent.logEvent("ev", JSONObject().put("id", "3"))
        assertEquals("iOS", props("ev", "3")["os"])
        TapTapSdkInner.getSdkOptions()!!.overrideBuiltInParameters = false
    }

    @Test
    fun deviceAndUserEvents() {
        TapTapEvent.clearUser()
        for (call in listOf(TapTapEvent::userInitialize, TapTapEvent::userUpdate, TapTapEvent::userAdd)) {
            // Without a user id, user events are expected to throw and send nothing; the last
            // assertion checks that id no never arrives.
            assertThrows(TapSdkException::class.java) { call(JSONObject().put("id", "no")) }
        }
        TapTapEvent.setUserId("u-1")
        TapTapEvent.deviceAdd(JSONObject().put("id", "d").put("o", JSONObject()))
        TapTapEvent.userUpdate(JSONObject().put("id", "u"))
        val device = arrived { it.getJSONObject("properties").optString("id") == "d" }
        assertEquals("add", device["type"])
        // Device events carry device_id but no user_id and drop nested objects; user events are
        // the reverse and gain sdk_version.
        assertTrue(device.has("device_id") && !device.has("user_id") && !device.getJSONObject("properties").has("o"))
        val user = arrived { it.getJSONObject("properties").optString("id") == "u" }
        assertEquals(listOf("update", "u-1", "4.3.10"), listOf(user["type"], user["user_id"], user.getJSONObject("properties")["sdk_version"]))
        assertFalse(user.has("device_id") || sentEvents().any { it.getJSONObject("properties").optString("id") == "no" })
    }

    @Test
    fun eventsThatFailToSendStayForTheNextFlush() {
        val url = TapHttp.baseUrl
        // Points at a server that was started and then closed, so the send fails.
        TapHttp.baseUrl = StandInServer.start().apply { close() }.url()
        TapTapEvent.logEvent("ev", JSONObject().put("id", "kept"))
        TapTapEvent.flush()
        // Waits for the failed send on the event queue's thread before restoring the URL, so the
        // kept event goes out in the next flush.
        TapEventQueue.getSingleThreadExecutor().submit {}.get()
        TapHttp.baseUrl = url
        props("ev", "kept")
    }

    @Test
    fun purchaseIsTrackedOnlyWhenGiven() {
        // A call without a purchase, or with a plain string, is expected to track nothing; only
        // the third call counts.
        TestApp.execute("TapTapCore", "trackPaymentPurchase")
        TestApp.execute("TapTapCore", "trackPaymentPurchase", mapOf("purchase" to "o-1"))
        val purchase = TapTapPurchasedEvent("o-1", "p-1", 600, "CNY", "alipay", JSONObject().put("id", "pay"))
        TestApp.execute("TapTapCore", "trackPaymentPurchase", mapOf("purchase" to purchase))
        val p = props("tap_payment_purchase", "pay")
        assertEquals(listOf("o-1", "p-1", 600, "CNY", "alipay"), listOf("order_id", "product_id", "amount", "currency_type", "payment_method").map { p[it] })
        assertEquals(1, sentEvents().count { it.optString("name") == "tap_payment_purchase" })
    }

    @Test
    fun backgroundSendsOnePlayTimeEvent() {
        // Pausing and stopping the only activity sends the app to the background, which should
        // send play_game_duration.
        controller.pause().stop()
        val p = arrived { it.optString("name") == "play_game_duration" }.getJSONObject("properties")
        assertTrue(p.getBoolean("is_automatically_log") && p.getLong("duration") >= 0)
        TapEventLogger.setAutoEventEnable(false)
        // A second cycle with auto events off must add no duration event; the arrival of the later
        // event shows the queue got past it.
        controller.start().stop()
        TapEventLogger.setAutoEventEnable(true)
        TapTapEvent.logEvent("ev", JSONObject().put("id", "after"))
        props("ev", "after")
        assertEquals(1, sentEvents().count { it.optString("name") == "play_game_duration" })
    }

    @Test
    fun overseasAutoPurchaseLoggingFollowsTheAutoEventSwitch() {
        TapTapSdkInner.getSdkOptions()!!.region = 1
        TapEventLogger.setAutoEventEnable(false)
        // In region 1, turning auto events on enables automatic purchase logging, and turning them
        // off disables it.
        TapEventLogger.setAutoEventEnable(true)
        assertTrue(InAppPurchaseManager.autoLogging)
        TapEventLogger.setAutoEventEnable(false)
        assertFalse(InAppPurchaseManager.autoLogging)
        // Region and switch are restored because the SDK options are shared across tests.
        TapTapSdkInner.getSdkOptions()!!.region = 0
        TapEventLogger.setAutoEventEnable(true)
    }

    @Test
    fun parseOptionAndAchievementUrls() {
        val service = TapTapServices.find("TapTapCore")!!
        // Unknown keys such as x are ignored, and blank input parses to null.
        val options = service.parseOptionFromString("""{"clientId":"c","region":1,"enableAutoEvent":false,"x":1}""") as TapTapSdkOptions
        assertEquals(listOf("c", 1, false), listOf(options.clientId, options.region, options.enableAutoEvent))
        assertNull(service.parseOptionFromString(" "))
        val url = { type: String? -> TestApp.execute("TapTapCore", "getAchievementUrl", mapOf("type" to type)) }
        // Waits for the gatekeeper answer; browser and a null type both give browser_url.
        TestApp.waitFor { url("webview") == "w" }
        assertEquals(listOf("u", "b", "b"), listOf(url("uri"), url("browser"), url(null)))
    }
}
