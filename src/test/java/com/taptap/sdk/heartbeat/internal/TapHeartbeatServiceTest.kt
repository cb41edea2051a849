package com.taptap.sdk.heartbeat.internal

import com.taptap.sdk.kit.internal.TapTapKit
import org.cocos2dx.javascript.AppActivity
import org.cocos2dx.javascript.TestApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class TapHeartbeatServiceTest {

    private lateinit var activity: ActivityController<AppActivity>

    @Before
    fun start() {
        activity = TestApp.start()
    }

    private fun hb(method: String, vararg params: Pair<String, Any?>) = TestApp.execute("TapTapHeartbeat", method, mapOf(*params))

    private fun after(action: () -> Unit): List<String> {
        val before = TestApp.heartbeatLog().size
        action()
        return TestApp.heartbeatLog().drop(before)
    }

    @Test
    fun enableStartsAndStopsTheHeartbeatOnce() {
        // Disables first, so the enables below start from a stopped heartbeat whatever an earlier
        // test left behind.
        hb("enable", "enable" to false)
        val started = after { repeat(2) { hb("enable", "enable" to true) } }
        // single fails unless the two enables produced exactly one onAppStarted line; its JSON
        // follows the first space.
        val common = JSONObject(started.single { it.startsWith("onAppStarted ") }.substringAfter(' ')).getJSONObject("common")
        assertEquals("YOUR_CLIENT_ID", common.getString("client_id"))
        assertEquals("YOUR_CLIENT_TOKEN", common.getString("client_token"))
        assertEquals(0, common.getInt("region"))
        assertEquals(TapTapKit.context.packageName, common.getString("app_package_name"))
        assertEquals("true", hb("isStart"))
        assertTrue(after { hb("enable", "enable" to false) }.any { it.startsWith("onAppStopped") })
        assertEquals("false", hb("isStart"))
    }

    @Test
    fun loginSendsEachNewOpenIdOnceUntilLogout() {
        val id = "hb-${System.nanoTime()}"
        val lines = after {
            hb("login", "openId" to id)
            hb("login", "openId" to id)
            hb("login", "openId" to "")
            hb("logout")
            hb("login", "openId" to id)
        }
        val login = "onLogin {\"open_id\":\"$id\"}"
        // Only three of the five calls reach the heartbeat: the first login, the logout and the
        // login after it. The repeat and the empty id send nothing.
        assertEquals(listOf(login, "onLogout ", login), lines.filter { it.startsWith("onLog") })
    }

    @Test
    fun idsAndExtraParamsReachTheNativeExtraParams() {
        val lines = after {
            hb("setGaid", "gaid" to "g1")
            hb("setOaid", "oaid" to "o1")
            // A null game user id arrives as an empty string.
            hb("setGameUserId", "gameUserId" to null)
            hb("setExtraParams", "extraParams" to "{\"k\":\"v\"}")
        }
        val expected = listOf("{\"gaid\":\"g1\"}", "{\"oaid\":\"o1\"}", "{\"game_user_id\":\"\"}", "{\"k\":\"v\"}")
        // Each setter shows up as its own setExtraParams line. Order is not checked, and the
        // failure message lists what came.
        assertTrue(lines.toString(), lines.containsAll(expected.map { "setExtraParams $it" }))
    }

    @Test
    fun backgroundAndForegroundReachTheHeartbeatOnlyWhileEnabled() {
        // pause and stop, then restart and resume, send the activity to the background and back.
        val cycle: () -> Unit = { activity.pause().stop().restart().resume() }
        val moves = { lines: List<String> -> lines.filter { it.startsWith("onBackground") || it.startsWith("onForeground") } }
        hb("enable", "enable" to true)
        assertEquals(listOf("onBackground started", "onForeground started"), moves(after(cycle)))
        hb("enable", "enable" to false)
        assertEquals(emptyList<String>(), moves(after(cycle)))
    }
}
