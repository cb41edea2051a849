/*
 * Launcher activity that starts the permission flow and then initialises the SDK. It passes the
 * app's client id, token and region, plus compliance options under the TapTapCompliance module
 * name. An optional intent extra redirects the SDK's server. Permission answers come back later
 * through onRequestPermissionsResult and are stored on the PermissionManager singleton by request
 * code.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.core.internal.TapTapSdkInner;

import java.util.Arrays;
import java.util.Collections;

/**
 * The app's start: asks for the permissions it lacks and initialises the SDK.
 */
public class AppActivity extends Activity {
    // 本应用在开发者中心的 client id 与 client token
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_TOKEN = "YOUR_CLIENT_TOKEN";
    // 0 为国内, 1 为海外
    public static final int REGION = 0;
    /**
     * JSON for the compliance module: the switch-account option is hidden and age ranges are used.
     */
    public static final String COMPLIANCE_OPTIONS = "{\"showSwitchAccount\":false,\"useAgeRange\":true}";

    /** Intent extra that points the SDK's endpoints at another server. */
    public static final String EXTRA_SERVER_URL = "server_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionManager permissionManager = PermissionManager.getInstance(this);
        // The answers to any requests arrive later in onRequestPermissionsResult, after init below
        // has already run.
        permissionManager.checkAllPermission();
        permissionManager.getAllPermission();

        TapTapSdkOptions options = new TapTapSdkOptions();
        options.setClientId(CLIENT_ID);
        options.setClientToken(CLIENT_TOKEN);
        options.setRegion(REGION);
        String serverUrl = getIntent().getStringExtra(EXTRA_SERVER_URL);
        // setServerUrl is called only when the extra is present; otherwise the options keep their
        // own value.
        if (serverUrl != null) {
            options.setServerUrl(serverUrl);
        }
        // Options for other modules travel in a map keyed by module name; here it holds only the
        // compliance JSON.
        TapTapSdkInner.init(this, options, Collections.singletonMap("TapTapCompliance", COMPLIANCE_OPTIONS));
    }

    /** Each answer goes to the status of the permission that its request code stands for. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager permissionManager = PermissionManager.getInstance(this);
        // Each request code stands for one permission, so only that permission's answer is read.
        // Unknown codes are ignored.
        switch (requestCode) {
            case PermissionManager.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                Boolean write = granted(permissions, grantResults, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // A null answer, when the permission is absent from the result, leaves the stored
                // status untouched.
                if (write != null) permissionManager.setWritPermissionStatus(write);
                break;
            case PermissionManager.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                Boolean read = granted(permissions, grantResults, android.Manifest.permission.READ_EXTERNAL_STORAGE);
                if (read != null) permissionManager.setReadPermissionStatus(read);
                break;
            case PermissionManager.MY_PERMISSIONS_REQUEST_READ_PHONE_STATE:
                Boolean phoneState = granted(permissions, grantResults, android.Manifest.permission.READ_PHONE_STATE);
                if (phoneState != null) permissionManager.setPhoneStatePermissionStatus(phoneState);
                break;
            default:
                break;
        }
    }

    /** The answer for one permission; null when it was not asked for. */
    private static Boolean granted(String[] permissions, int[] grantResults, String permission) {
        // grantResults runs parallel to permissions, so the position found indexes both. Empty
        // arrays, as when the request was interrupted, give null.
        int index = Arrays.asList(permissions).indexOf(permission);
        if (index < 0 || index >= grantResults.length) {
            return null;
        }
        return grantResults[index] == PackageManager.PERMISSION_GRANTED;
    }
}
