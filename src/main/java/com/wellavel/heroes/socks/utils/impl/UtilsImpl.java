/*
 * Supplies fixed identity values for the app (package name, display name and the update
 * configuration address) and builds a new SecurePreferences from the given context on each call.
 */
package com.wellavel.heroes.socks.utils.impl;

import android.content.Context;

import com.securepreferences.SecurePreferences;
import com.wellavel.heroes.socks.utils.Utils;

public class UtilsImpl implements Utils {
    @Override
    public SecurePreferences getSecurePreferences(Context context) {
        return new SecurePreferences(context);
    }

    @Override
    public String packagename() {
        return "com.wellavel.heroes.socks";
    }

    @Override
    public String appname() {
        return "Heroes SS";
    }

    @Override
    public String updatelink() {
        return "http://update.proxy-host.example:18080/updatecfg.json";
    }
}
