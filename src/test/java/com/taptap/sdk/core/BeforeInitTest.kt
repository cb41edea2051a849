/*
 * Checks behaviour before SDK initialisation. Event calls throw TapSdkNotInitializedException,
 * while openlog reports wait in their queues. The waiting reports are sent only once TestApp.start
 * initialises the SDK.
 */
package com.taptap.sdk.core

import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.exception.TapSdkNotInitializedException
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.openlog.internal.log.business.TapLogBusinessQueue
import com.taptap.sdk.openlog.internal.log.technology.TapLogTechnologyQueue
import org.cocos2dx.javascript.TestApp
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BeforeInitTest {

    @Test
    fun callsBeforeInitFailAndLogsWaitForIt() {
        val calls = listOf({ TapTapEvent.logEvent("e") }, { TapTapEvent.deviceInitialize(JSONObject()) }, { TapTapEvent.flush() },
            { TapTapEvent.setUserId("u") }, { TapTapEvent.addCommonProperty("k", "v") })
        // Runs before TestApp.start, so nothing is initialised yet.
        calls.forEach { assertThrows(TapSdkNotInitializedException::class.java, it) }
        // The context is set by hand so the openlog service can be reached before init.
        TapTapKit.context = RuntimeEnvironment.getApplication()
        val log = TestApp.execute("TapTapOpenlog", "obtainOpenlog", mapOf("project" to "Early", "projectVersion" to "1")) as ITapOpenlog
        log.reportBusinessLog("early_b", mapOf("k" to "v"))
        log.reportTechnicalLog("early_t", mapOf("k" to "v"))
        // An empty task on each single-thread queue finishes only after earlier work, so the check
        // below sees any pending adds.
        TapLogBusinessQueue.singleThreadExecutor.submit {}.get()
        TapLogTechnologyQueue.singleThreadExecutor.submit {}.get()
        assertTrue(TestApp.server.received("/openlog/business").isEmpty() && TestApp.server.received("/openlog/technology").isEmpty())
        TestApp.start()
        assertTrue(TestApp.server.await("/openlog/business", 1)[0].contains("early_b"))
        assertTrue(TestApp.server.await("/openlog/technology", 1)[0].contains("early_t"))
        TestApp.waitFor { TestApp.server.received("/gatekeeper").isNotEmpty() }
        // The test expects no achievement URL for any type once the gatekeeper request has been
        // made and given a moment to settle.
        Thread.sleep(200)
        for (type in listOf("webview", "uri", "other")) assertNull(TestApp.execute("TapTapCore", "getAchievementUrl", mapOf("type" to type)))
    }
}
