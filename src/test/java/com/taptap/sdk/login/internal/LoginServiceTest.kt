package com.taptap.sdk.login.internal

import android.app.Activity
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.login.internal.handlers.phone.PhoneLoginCallback
import org.cocos2dx.javascript.TestApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class LoginServiceTest {

    class Rec : TapTapCallback<String> {
        var ok: String? = null
        var fail: TapTapException? = null
        var cancel = false
        /**
         * The thread that delivered onSuccess, compared with the main thread.
         */
        var thread: Thread? = null
        override fun onSuccess(result: String) { ok = result; thread = Thread.currentThread() }
        override fun onCancel() { cancel = true }
        override fun onFail(exception: TapTapException) { fail = exception }
    }

    private fun run(method: String, activity: Activity, scopes: Array<String> = arrayOf("public_profile"), extra: Map<String, Any?> = mapOf("isPreApproved" to false)) =
        Rec().also { TestApp.execute("TapTapLogin", method, extra + mapOf("context" to activity, "scopes" to scopes, "callback" to it)) }

    private fun account() = TestApp.execute("TapTapLogin", "getAccount") as String?

    private fun authorization(url: String = TestApp.server.url() + "/account/profile", method: String = "GET") =
        TestApp.execute("TapTapLogin", "obtainAuthorization", mapOf("url" to url, "method" to method)) as String?

    @Test
    fun loginGivesTheAccount() {
        val activity = TestApp.start().get()
        assertNull(account())
        val rec = run("loginWithScope", activity)
        TestApp.waitFor { rec.ok != null }
        // waitFor idles the main looper, so a success posted there is delivered while it polls.
        assertEquals(Looper.getMainLooper().thread, rec.thread)
        assertTrue(JSONObject(rec.ok!!).getJSONObject("access_token").getString("kid").isNotEmpty())
        assertEquals(rec.ok, account())
    }

    @Test
    fun authGivesTheTokenAndPreApprovedDefaultsToFalse() {
        // isPreApproved is left out entirely, yet the request still carries pre_approved=false.
        val rec = run("authWithScope", TestApp.start().get(), extra = emptyMap())
        TestApp.waitFor { rec.ok != null }
        assertEquals("public_profile", JSONObject(rec.ok!!).getString("scope"))
        assertTrue(TestApp.server.received("/oauth/authorize").last().endsWith("pre_approved=false"))
        // auth hands back a token but sets no account.
        assertNull(account())
    }

    @Test
    fun refusedOrBrokenAuthorizationFails() {
        val activity = TestApp.start().get()
        // Empty scopes make the login fail.
        val refused = run("loginWithScope", activity, emptyArray())
        TestApp.waitFor { refused.fail != null }
        // Port 0 lets the system pick a free port. Every path answers {} with a body length of 2,
        // and auth fails on that answer.
        val broken = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        broken.createContext("/") { it.sendResponseHeaders(200, 2); it.responseBody.use { o -> o.write("{}".toByteArray()) } }
        broken.start()
        val base = TapHttp.baseUrl
        TapHttp.baseUrl = "http://127.0.0.1:${broken.address.port}"
        try {
            val rec = run("authWithScope", activity)
            TestApp.waitFor { rec.fail != null }
        } finally {
            TapHttp.baseUrl = base
            broken.stop(0)
        }
    }

    @Test
    fun authorizationSignsForTheAccount() {
        val activity = TestApp.start().get()
        // There is no account yet, so nothing to sign with.
        assertNull(authorization())
        val rec = run("loginWithScope", activity)
        TestApp.waitFor { rec.ok != null }
        val header = authorization()!!
        // The server accepts the header and answers with the profile of the account that logged
        // in.
        val profile = JSONObject(TapHttp.request("GET", "/account/profile", headers = mapOf("Authorization" to header)))
        assertEquals(JSONObject(rec.ok!!).getString("openid"), profile.getString("openid"))
        // An empty url or an empty method gives null.
        assertNull(authorization(url = ""))
        assertNull(authorization(method = ""))
    }

    @Test
    fun clientTakesTheLoginUntilRemoved() {
        val activity = TestApp.start().get()
        val asked = mutableListOf<List<String>>()
        val client = object : PhoneLoginCallback { override fun onLoginRequest(scopes: Array<String>) { asked += scopes.toList() } }
        TestApp.execute("TapTapLogin", "registerClientLoginCallback", mapOf("callback" to client))
        val cancelled = run("loginWithScope", activity, arrayOf("a"))
        // With a client callback registered, login hands it the scopes and then waits for cancel
        // or continue.
        assertEquals(listOf(listOf("a")), asked)
        TestApp.execute("TapTapLogin", "cancelLogin")
        TestApp.waitFor { cancelled.cancel }
        // With no login waiting, cancel and continue both answer null.
        assertNull(TestApp.execute("TapTapLogin", "cancelLogin"))
        assertNull(TestApp.execute("TapTapLogin", "continueWebLogin"))
        val continued = run("loginWithScope", activity, arrayOf("b"))
        TestApp.execute("TapTapLogin", "continueWebLogin", mapOf("token" to "u7", "preferredLoginType" to "phone"))
        TestApp.waitFor { continued.ok != null }
        // continueWebLogin adds the token and the login type after the usual query.
        assertEquals("client_id=YOUR_CLIENT_ID&scope=b&pre_approved=false&login_token=u7&login_type=phone",
            TestApp.server.received("/oauth/authorize").last())
        TestApp.execute("TapTapLogin", "removeClientLoginCallback")
        val web = run("loginWithScope", activity)
        TestApp.waitFor { web.ok != null }
        // After removal, the third login went ahead without asking the client.
        assertEquals(2, asked.size)
    }
}
