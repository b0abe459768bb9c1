/*
 * Exposes a role switch to the web layer as the AppRole plugin: getRole reads the saved role,
 * setRole accepts only one of three fixed role names and hands it to the hosting MainActivity, and
 * resetRole asks that activity to clear it.
 */
package ir.renvonor.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppRole")
public class AppRolePlugin extends Plugin {

    @PluginMethod
    public void getRole(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences("mpes_app_prefs", Context.MODE_PRIVATE);
        // Resolves with role null when nothing has been saved under that key.
        String role = prefs.getString("role", null);
        JSObject ret = new JSObject();
        ret.put("role", role);
        call.resolve(ret);
    }

    @PluginMethod
    public void setRole(PluginCall call) {
        // A missing role becomes the empty string, which fails the check below, so a call without
        // role is rejected rather than applied.
        String role = call.getString("role", "");
        if (!"technician".equals(role) &&
            !"building_manager".equals(role) &&
            !"company_manager".equals(role)) {
            call.reject("invalid role");
            return;
        }
        // اعمال نقش از طریق اکتیویتی
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).applyRoleFromWeb(role);
        }
        // Resolves even when the host activity is not MainActivity, in which case nothing was
        // applied.
        call.resolve();
    }

    @PluginMethod
    public void resetRole(PluginCall call) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).resetRoleFromWeb();
        }
        call.resolve();
    }
}
