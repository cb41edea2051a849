package stubs.server;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.taptap.sdk.kit.internal.service.ITapAutoService;
import com.taptap.sdk.kit.internal.service.TapTapServices;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * The app's start under Robolectric: AppActivity against the stand-in server and the heartbeat
 * stand-in, then what it did. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void start() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            server.setGatekeeper("{\"urls\":{\"achievement_url\":{\"webview_url\":\"" + server.url() + "/achievements\"}}}");
            Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(AppActivity.EXTRA_SERVER_URL, server.url());
            ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
            ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
            System.out.println("Asked for permissions (request code " + request.requestCode + "): " + Arrays.toString(request.requestedPermissions));
            for (String name : new String[] {"TapTapKit", "TapTapCore", "TapTapOpenlog", "TapTapHeartbeat", "TapTapGid", "TapTapCompliance", "TapTapLogin"}) {
                ITapAutoService service = TapTapServices.INSTANCE.find(name);
                System.out.println("Module " + name + ": " + (service == null ? "missing" : service.getClass().getName()));
            }
            ITapAutoService heartbeat = TapTapServices.INSTANCE.find("TapTapHeartbeat");
            heartbeat.execute(controller.get(), "enable", java.util.Collections.singletonMap("enable", true));
            System.out.println("Heartbeat started: " + heartbeat.execute(controller.get(), "isStart", java.util.Collections.emptyMap()));
            System.out.println("Gid asked: " + server.await("/gid", 1));
            System.out.println("Gatekeeper asked: " + server.await("/gatekeeper", 1));
            System.out.println("Openlog business: " + server.await("/openlog/business", 1));
            System.out.println("Openlog technology: " + server.await("/openlog/technology", 1));
            controller.pause().stop();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
