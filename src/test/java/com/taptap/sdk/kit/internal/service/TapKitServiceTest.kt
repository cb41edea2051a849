package com.taptap.sdk.kit.internal.service

import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import org.cocos2dx.javascript.TestApp
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TapKitServiceTest {

    @Before
    fun start() {
        TestApp.start()
    }

    private fun kit(method: String, vararg params: Pair<String, Any?>) = TestApp.execute("TapTapKit", method, mapOf(*params))

    private fun heartbeatAfter(action: () -> Unit): List<String> {
        val before = TestApp.heartbeatLog().size
        action()
        return TestApp.heartbeatLog().drop(before)
    }

    /** The fields of a business log sent now through the openlog module, as the server got them. */
    private fun openlogFields(action: String): Map<String, Any?> {
        (TestApp.execute("TapTapOpenlog", "obtainOpenlog", mapOf("project" to "kit")) as ITapOpenlog).reportBusinessLog(action, emptyMap())
        // Set inside the waitFor lambda, so the parse that finally matched is the one returned.
        var logs = emptyList<Map<String, Any?>>()
        TestApp.waitFor {
            // Each upload body is a JSON array of logs whose content is a list of {key, value}
            // objects. Every poll re-reads all uploads received so far.
            logs = TestApp.server.received("/openlog/business").flatMap { body ->
                JSONArray(body).let { a -> List(a.length()) { a.getJSONObject(it).getJSONArray("content") } }
            }.map { c -> List(c.length()) { c.getJSONObject(it) }.associate { it.getString("key") to it.opt("value") } }
            logs.any { it["action"] == action }
        }
        return logs.first { it["action"] == action }
    }

    @Test
    fun setOpenIdKeepsTheIdAndLogsTheHeartbeatInOrOut() {
        // nanoTime keeps the id different from any left over from another test.
        val id = "open-${System.nanoTime()}"
        val login = heartbeatAfter { kit("setOpenId", "openId" to id) }
        assertEquals(id, TapIdentifierUtil.getOpenId())
        assertTrue(login.contains("onLogin {\"open_id\":\"$id\"}"))
        // Both null and an empty string clear the id and log out. The id is set again first, so
        // each pass starts logged in.
        for (none in listOf(null, "")) {
            kit("setOpenId", "openId" to id)
            val logout = heartbeatAfter { kit("setOpenId", "openId" to none) }
            assertNull(TapIdentifierUtil.getOpenId())
            assertTrue(logout.any { it.startsWith("onLogout") })
        }
    }

    @Test
    fun setGameUserIdReachesOpenlogAndTheHeartbeat() {
        val id = "gamer-${System.nanoTime()}"
        val lines = heartbeatAfter { kit("setGameUserId", "gameUserId" to id) }
        assertEquals(id, TapIdentifierUtil.getGameUserId())
        assertTrue(lines.contains("setExtraParams {\"game_user_id\":\"$id\"}"))
        // A unique action picks this test's log out of every upload the server has kept.
        assertEquals(id, openlogFields("kit_$id")["game_user_id"])
    }

    @Test
    fun setUserAgentAddsToTheXUAOfLaterRequestsUnlessKeyOrValueIsEmpty() {
        kit("setUserAgent", "key" to "KitTest", "value" to "v1")
        // An empty key or an empty value leaves the user agent unchanged, so only KitTest=v1
        // appears.
        kit("setUserAgent", "key" to "", "value" to "dropped")
        kit("setUserAgent", "key" to "NoValue", "value" to "")
        openlogFields("ua_${System.nanoTime()}")
        // The openlog upload is a request made after the setters, so its X-UA reflects them.
        val ua = TestApp.server.headers("X-UA").last()
        assertTrue(ua, ua.contains("&KitTest=v1") && !ua.contains("dropped") && !ua.contains("NoValue"))
    }

    @Test
    fun dataMemoryGivesBackWhatWasPutUnderANonEmptyKey() {
        assertEquals(Unit, kit("dataMemoryPut", "key" to "k", "value" to "v"))
        assertEquals("v", kit("dataMemoryGet", "key" to "k"))
        // A successful put answers Unit. An empty key answers null for put and get alike.
        assertNull(kit("dataMemoryPut", "key" to "", "value" to "v"))
        assertNull(kit("dataMemoryGet", "key" to ""))
    }

    @Test
    fun setPreferredLanguageChangesTheLanguageForTheHeartbeatAndOpenlog() {
        val lines = heartbeatAfter { kit("setPreferredLanguage", "language" to "en") }
        assertEquals("en", TapLocalizeUtil.getPreferredLanguage().language)
        assertTrue(lines.contains("updateConfig {\"common\":{\"sdk_locale\":\"en\"}}"))
        assertEquals("en", openlogFields("locale_${System.nanoTime()}")["sdk_locale"])
        // With no language parameter, the setting stays as it was.
        kit("setPreferredLanguage")
        assertEquals("en", TapLocalizeUtil.getPreferredLanguage().language)
        // An empty language falls back to the region's: mainland gives zh_Hans.
        kit("setPreferredLanguage", "language" to "")
        assertEquals("zh_Hans", TapLocalizeUtil.getPreferredLanguage().language)
    }
}
