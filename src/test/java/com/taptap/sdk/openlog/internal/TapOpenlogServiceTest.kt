package com.taptap.sdk.openlog.internal

import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import org.cocos2dx.javascript.TestApp
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TapOpenlogServiceTest {

    @Before
    fun start() {
        TestApp.start()
    }

    private fun openlog() = TestApp.execute("TapTapOpenlog", "obtainOpenlog", mapOf("project" to "Proj", "projectVersion" to "9.9")) as ITapOpenlog

    private fun arrived(path: String, project: String, action: String): Map<String, Any?> {
        // A lambda, so every call re-reads all uploads received so far.
        val logs = { TestApp.server.received(path).flatMap { b -> JSONArray(b).let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }
            .map { l -> l.getJSONArray("content").let { c -> (0 until c.length()).map { c.getJSONObject(it) }.associate { it.getString("key") to it.opt("value") } } + ("time" to l["time"]) }
            .filter { it["tapsdk_project"] == project && it["action"] == action } }
        TestApp.waitFor { logs().isNotEmpty() }
        return logs()[0]
    }

    @Test
    fun businessLogCarriesCallerGeneralAndDynamicProperties() {
        // The compliance module's own init log carries the compliance module's own version.
        assertEquals("4.3.10", arrived("/openlog/business", "TapCompliance", "init")["tapsdk_version"])
        @Suppress("UNCHECKED_CAST")
        val properties = mapOf("mine" to "m", "num" to 5, "action" to "x", "t_log_id" to "x") as Map<String, String?>
        openlog().reportBusinessLog("act", properties)
        val log = arrived("/openlog/business", "Proj", "act")
        assertEquals(listOf("m", "9.9", "Android", "TapSDK"), listOf(log["mine"], log["tapsdk_version"], log["platform"], log["pn"]))
        // Caller values do not replace the generated t_log_id, and the number is left out.
        assertTrue(log["t_log_id"] != "x" && log.containsKey("p_session_id") && log.containsKey("timestamp") && !log.containsKey("num"))
        // time is in seconds and must be within 10 s of now.
        assertEquals(System.currentTimeMillis() / 1000.0, (log["time"] as Int).toDouble(), 10.0)
    }

    @Test
    fun technicalLogPutsCallerPropertiesInArgs() {
        @Suppress("UNCHECKED_CAST")
        openlog().reportTechnicalLog("tact", mapOf("a" to "1", "num" to 5, "action" to "x") as Map<String, String?>)
        val log = arrived("/openlog/technology", "Proj", "tact")
        // In a technical log, the caller's string properties go into args as one JSON string,
        // action included and the number left out.
        assertEquals("""{"a":"1","action":"x"}""", JSONObject(log["args"] as String).toString())
        assertEquals("Android", log["platform"])
    }

    @Test
    fun onlyObtainOpenlogWithAProjectGivesAnOpenlog() {
        // Without a project, or with any method other than obtainOpenlog, no openlog is given.
        assertNull(TestApp.execute("TapTapOpenlog", "obtainOpenlog", mapOf("projectVersion" to "1")))
        assertNull(TestApp.execute("TapTapOpenlog", "other", mapOf("project" to "Proj")))
    }
}
