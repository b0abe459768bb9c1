/*
 * Hosts the Capacitor web page and registers the three native plugins it calls. It also keeps the
 * role the page chose in private preferences.
 */
package ir.renvonor.app;

import android.content.Context;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import ir.renvonor.app.location.LocationTrackingPlugin;

public class MainActivity extends BridgeActivity {
    private static final String PREFS = "mpes_app_prefs";
    private static final String KEY_ROLE = "role";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, because BridgeActivity builds the bridge
        // there from the registered list.
        registerPlugin(AppRolePlugin.class);
        registerPlugin(NativeOfflineServicePlugin.class);
        registerPlugin(LocationTrackingPlugin.class);
        super.onCreate(savedInstanceState);
    }

    /** Stores the role that the web page chose; AppRolePlugin.getRole reads it back. */
    public void applyRoleFromWeb(String role) {
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ROLE, role).apply();
    }

    /**
     * Removes the key rather than writing an empty value, so a later read finds no role at all and
     * the page sees a null role.
     */
    public void resetRoleFromWeb() {
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_ROLE).apply();
    }
}
