/*
 * A random UUID is saved on first ask; the method is synchronized so concurrent first calls share
 * one id.
 */
package stubs.adid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the advertising ids: the OAID of the phone maker's id service and the GAID of
 * Google Play services, neither of which is here. Each is one id per install, kept in the app's
 * preferences.
 */
public final class AdIdStandIn {
    private AdIdStandIn() {
    }

    public static String oaid(Context context) {
        return idFor(context, "oaid");
    }

    public static String gaid(Context context) {
        return idFor(context, "gaid");
    }

    private static synchronized String idFor(Context context, String name) {
        SharedPreferences preferences = context.getSharedPreferences("ad_id_stand_in", Context.MODE_PRIVATE);
        String id = preferences.getString(name, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(name, id).apply();
        }
        return id;
    }
}
