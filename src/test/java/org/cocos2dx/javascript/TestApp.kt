package org.cocos2dx.javascript

import android.content.Intent
import android.os.Looper
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.service.TapTapServices
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.StandInServer

/** The app as its launcher starts it, against the stand-in server of this test JVM. */
object TestApp {

    val server: StandInServer by lazy { StandInServer.start() }

    fun start(): ActivityController<AppActivity> {
        val intent = Intent(Intent.ACTION_MAIN).putExtra(AppActivity.EXTRA_SERVER_URL, server.url())
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(AppActivity::class.java, intent).setup()
    }

    fun execute(module: String, method: String, parameters: Map<String, Any?> = emptyMap()): Any? =
        TapTapServices.find(module)!!.execute(TapTapKit.context, method, parameters)

    /** Every line the heartbeat stand-in has printed. */
    fun heartbeatLog(): List<String> = File(System.getenv("TAPSDKCORE_LOG")).let { if (it.exists()) it.readLines() else emptyList() }

    /** Waits up to 10 s for the condition, running the main looper's work meanwhile. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            // Robolectric runs main-thread work only when the looper is idled, so callbacks posted
            // there run here.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        // One last check after the deadline, failing the test with this message.
        assertTrue("condition not met in 10 s", condition())
    }
}
