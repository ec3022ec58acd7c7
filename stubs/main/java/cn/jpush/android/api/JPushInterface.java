// Stand-in for the JPush client (cn.jpush.android.api, not served by any registry here): a plain push stand-in whose
// registration id is generated once and kept in SharedPreferences.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import java.security.SecureRandom;

public class JPushInterface {
    public static synchronized String getRegistrationID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("push_standin", Context.MODE_PRIVATE);
        String id = prefs.getString("registration_id", null);
        if (id == null) {
            byte[] b = new byte[10];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x));
            id = sb.toString();
            prefs.edit().putString("registration_id", id).commit();
        }
        return id;
    }
}
