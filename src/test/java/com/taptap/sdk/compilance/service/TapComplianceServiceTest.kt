/*
 * Robolectric tests of the compliance module. It is reached both by module name through
 * TestApp.execute and through fresh TapComplianceService instances. The tests check the age-range
 * scope for each options and region pair, the init report to the openlog business endpoint, and
 * how UserModel keeps the user and the anti-addiction config.
 */
package com.taptap.sdk.compilance.service

import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.bean.UserAntiConfig
import com.taptap.sdk.compilance.bean.UserInfo
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.kit.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson
import org.cocos2dx.javascript.TestApp
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TapComplianceServiceTest {

    /**
     * Asks a service for its scope directly, bypassing TestApp.
     */
    private fun scope(s: TapComplianceService) = s.execute(TapTapKit.context, "getAgeRangeScope", emptyMap())

    /**
     * A fresh service initialised with the given region and parsed option JSON, separate from the
     * one TestApp.start created.
     */
    private fun initialised(region: Int, json: String) = TapComplianceService().apply {
        init(TapTapKit.context, TapTapSdkBaseOptions("YOUR_CLIENT_ID", "", region, null), parseOptionFromString(json))
    }

    @Test
    fun ageRangeScopeFollowsOptionsAndRegion() {
        TestApp.start()
        assertEquals("compliance", TestApp.execute("TapTapCompliance", "getAgeRangeScope"))
        TestApp.execute("TapTapCompliance", "withUserAgeInfo", mapOf("withUserAge" to false))
        assertEquals("compliance_basic", TestApp.execute("TapTapCompliance", "getAgeRangeScope"))
        // An uninitialised service and a region 1 service are expected to give no scope; in region
        // 0 the scope follows useAgeRange.
        assertNull(scope(TapComplianceService()))
        assertNull(scope(initialised(1, "{}")))
        assertEquals("compliance", scope(initialised(0, """{"useAgeRange":true}""")))
        assertEquals("compliance_basic", scope(initialised(0, """{"showSwitchAccount":true,"useAgeRange":false}""")))
        // showSwitchAccount is global and holds the last init's value, here true from the JSON
        // above.
        assertEquals(true, TapComplianceInternal.showSwitchAccount)
        // Malformed option JSON is expected to parse to null rather than throw.
        assertNull(TapComplianceService().parseOptionFromString("{useAgeRange:"))
    }

    @Test
    fun initIsReportedToOpenlog() {
        TestApp.start()
        // Polls until some business log body holds an entry with action init and tapsdk_project
        // TapCompliance. Each entry's content array of key-value objects is first folded into a
        // map.
        TestApp.waitFor {
            TestApp.server.received("/openlog/business").flatMap { body ->
                JSONArray(body).let { a -> (0 until a.length()).map { a.getJSONObject(it).getJSONArray("content") } }
            }.any { c ->
                val m = (0 until c.length()).associate { c.getJSONObject(it).let { e -> e.getString("key") to e.optString("value") } }
                m["action"] == "init" && m["tapsdk_project"] == "TapCompliance"
            }
        }
    }

    @Test
    fun userModelKeepsUserAndConfig() {
        TestApp.start()
        TapComplianceInternal.userId = "u1"
        UserModel.updateIdentifyState(TapJson.json.decodeFromString<IdentityVerifyState>("""{"age_limit":18}"""))
        // The expected user joins the set userId with age_limit 18 from the decoded state.
        assertEquals(UserInfo("u1", 18, ""), UserModel.currentUser)
        fun anti(json: String) = UserModel.updateUserAntiConfig(TapJson.json.decodeFromString<UserAntiConfig>(json))
        anti("""{"local":{"time_range":{"holidays":["a","b"]}}}""")
        anti("""{"local":{"time_range":{"holidays":["c"]}}}""")
        val config = UserModel.currentUserAntiConfig
        anti("{}")
        // A config without holidays is expected to keep the last holiday set, {c}, not a merge
        // with {a, b}.
        assertEquals(setOf("c"), UserModel.holidaySet)
        UserModel.unbindUser()
        assertNull(UserModel.currentUser)
        assertEquals(setOf("c"), UserModel.holidaySet)
        // Unbinding drops the user but keeps both the holiday set and the anti config.
        assertEquals(config, UserModel.currentUserAntiConfig)
    }
}
