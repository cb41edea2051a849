/*
 * Checks what the activity's start does with permissions and modules, and how PermissionManager
 * handles checks, requests and answers. Grants go through Robolectric's shadow application, and
 * requests are read back from the shadow activity. As the tests show, request code 1 is for write
 * storage, 2 for read storage and 3 for phone state.
 */
package org.cocos2dx.javascript

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import com.taptap.sdk.kit.internal.service.TapTapServices
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppActivityTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    @Test
    fun startAsksForMissingPermissionsAndInitialisesEveryModule() {
        grant(Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK)
        val activity = TestApp.start().get()
        val request = shadowOf(activity).lastRequestedPermission
        // The start request uses code 1 and lists the 14 permissions still missing; the granted
        // INTERNET is not asked for again.
        assertEquals(1, request.requestCode)
        assertEquals(14, request.requestedPermissions.size)
        assertFalse(request.requestedPermissions.contains(Manifest.permission.INTERNET))
        for (name in listOf("TapTapKit", "TapTapCore", "TapTapOpenlog", "TapTapHeartbeat", "TapTapGid", "TapTapCompliance", "TapTapLogin")) {
            // Each module is registered under the name it reports.
            assertEquals(name, TapTapServices.find(name)!!.getModuleName())
        }
        // Each module's init did its work: the gid and gatekeeper were asked for, compliance took its JSON options.
        TestApp.server.await("/gid", 1)
        assertEquals(1, TestApp.server.received("/gatekeeper").size)
        assertEquals("compliance", TestApp.execute("TapTapCompliance", "getAgeRangeScope"))
    }

    @Test
    fun allGrantedAsksForNothing() {
        // Granting every permission the manager lists leaves nothing to request.
        grant(*PermissionManager.getInstance(app).permissions)
        assertNull(shadowOf(TestApp.start().get()).lastRequestedPermission)
    }

    @Test
    fun checksKeepTheSystemsAnswerUntilSetOrCheckedAgain() {
        val activity = TestApp.start().get()
        val manager = PermissionManager.getInstance(activity)
        // Nothing is granted yet, so each check answers false.
        assertFalse(manager.checkWritePermission())
        assertFalse(manager.checkReadPermission())
        assertFalse(manager.checkPhoneStatePermission())
        manager.setWritPermissionStatus(true)
        manager.setReadPermissionStatus(true)
        manager.setPhoneStatePermissionStatus(true)
        // The setters overwrite the statuses directly.
        assertTrue(manager.isWritePermissionOK && manager.isReadPermissionOK && manager.isPhoneStatePermissionOK)
        grant(Manifest.permission.READ_PHONE_STATE)
        assertFalse(manager.checkWritePermission())
        // A new check replaces the status set above with the system's answer.
        assertFalse(manager.isWritePermissionOK)
        // Only READ_PHONE_STATE was granted, so this check turns true.
        assertTrue(manager.checkPhoneStatePermission())
    }

    @Test
    fun requestsUseTheirCodesUnlessARationaleIsDue() {
        val activity = TestApp.start().get()
        val manager = PermissionManager.getInstance(activity)
        manager.getReadPermission()
        assertEquals(2, shadowOf(activity).lastRequestedPermission.requestCode)
        manager.getPhoneStatePermission()
        // The phone request asks for READ_PHONE_STATE alone.
        assertArrayEquals(arrayOf(Manifest.permission.READ_PHONE_STATE), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals(3, shadowOf(activity).lastRequestedPermission.requestCode)
        manager.getWritePermission()
        assertEquals(1, shadowOf(activity).lastRequestedPermission.requestCode)
        // Once a rationale is due for read storage, the read request goes out with code 1 instead
        // of 2.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true)
        manager.getReadPermission()
        assertEquals(1, shadowOf(activity).lastRequestedPermission.requestCode)
    }

    @Test
    fun answersGoToTheStatusOfTheirRequestCode() {
        val activity = TestApp.start().get()
        val manager = PermissionManager.getInstance(activity)
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        // Each answer sets the status that belongs to its request code, so write stays false until
        // code 1 answers.
        activity.onRequestPermissionsResult(2, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), granted)
        activity.onRequestPermissionsResult(3, arrayOf(Manifest.permission.READ_PHONE_STATE), granted)
        assertTrue(manager.isReadPermissionOK && manager.isPhoneStatePermissionOK)
        assertFalse(manager.isWritePermissionOK)
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), granted)
        assertTrue(manager.isWritePermissionOK)
    }

    @Test
    fun adPermissionNeedsAllItsPermissions() {
        val manager = PermissionManager.getInstance(TestApp.start().get())
        grant(Manifest.permission.INTERNET, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE)
        // Three of the four needed permissions are not enough; ACCESS_WIFI_STATE completes them.
        assertFalse(manager.checkADPermission())
        grant(Manifest.permission.ACCESS_WIFI_STATE)
        assertTrue(manager.checkADPermission())
    }
}
