/*
 * Declares a contract for getting SecurePreferences from an Android Context, plus three string
 * values.
 */
package com.wellavel.heroes.socks.utils;

import android.content.Context;

import com.securepreferences.SecurePreferences;

public interface Utils {
    SecurePreferences getSecurePreferences(Context context);
    String packagename();
    String appname();
    String updatelink();
}
