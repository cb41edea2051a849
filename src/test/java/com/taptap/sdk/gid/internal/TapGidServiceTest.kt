package com.taptap.sdk.gid.internal

import com.taptap.sdk.kit.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.service.ITapServiceCallback
import org.cocos2dx.javascript.TestApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TapGidServiceTest {

    private fun gid() = TestApp.execute("TapTapGid", "getGid") as String?

    @Test
    fun initFetchesTheGidOfThisDevice() {
        TestApp.start()
        // Waits for init's first /gid request and keeps its query, so the same question can be
        // asked again below.
        val query = TestApp.server.await("/gid", 1)[0]
        TestApp.waitFor { gid() != null }
        assertEquals(JSONObject(TapHttp.request("GET", "/gid?$query")).getString("gid"), gid())
        assertEquals(gid(), TapIdentifierUtil.queryGID())
    }

    class Rec : ITapServiceCallback {
        /**
         * Every onResult in arrival order, as a (code, gid) pair.
         */
        val got = mutableListOf<Pair<Int, String?>>()
        override fun onResult(code: Int, result: String?) { got += code to result }
    }

    // A new device id makes the module's init fetch another gid, a change every callback hears (code 0).
    private fun changeGid() {
        // commit writes synchronously, so the fresh init below already sees the cleared
        // preferences.
        TapTapKit.context.getSharedPreferences("tapsdk_identifier", 0).edit().clear().commit()
        TapGidService().init(TapTapKit.context, TapTapSdkBaseOptions("YOUR_CLIENT_ID", "", 0, null), null)
    }

    @Test
    fun callbacksGetTheGidOnceUntilUnregistered() {
        TestApp.start()
        TestApp.waitFor { gid() != null }
        val a = Rec()
        val b = Rec()
        TestApp.execute("TapTapGid", "registerCallback", mapOf("callback" to a))
        TestApp.execute("TapTapGid", "registerCallback", mapOf("callback" to a))
        // Registering the same callback twice gave a single delivery with code 3.
        assertEquals(listOf(3 to gid()), a.got)
        changeGid()
        TestApp.waitFor { a.got.size == 2 }
        assertEquals(0 to gid(), a.got[1])
        TestApp.execute("TapTapGid", "unregisterCallback", mapOf("callback" to a))
        TestApp.execute("TapTapGid", "registerCallback", mapOf("callback" to b))
        changeGid()
        TestApp.waitFor { b.got.size == 2 }
        // b's second entry proves the change went out, so a staying at two entries shows it no
        // longer listens.
        assertEquals(2, a.got.size)
    }
}
