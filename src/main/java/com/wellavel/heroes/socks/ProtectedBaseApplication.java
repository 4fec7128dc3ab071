/*
 * Sets up process-wide state when the application starts and hands it out through static getters:
 * the instance itself, a Utils implementation, the shared preferences obtained from it and a
 * user-agent string. All four fields stay null until onCreate runs, so every getter depends on it
 * having run first. onCreate also compares the app label and package name with the Utils values,
 * ending the process on a mismatch. It then deletes any leftover new.dex in the private "dex" and
 * "outdex" directories.
 */
package com.wellavel.heroes.socks;

import adrt.ADRTLogCatReader;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.wellavel.heroes.socks.utils.Utils;
import com.wellavel.heroes.socks.utils.impl.UtilsImpl;

import java.io.File;

public class ProtectedBaseApplication extends Application {
    private static ProtectedBaseApplication instance;
    private static SharedPreferences sharedPreferences;
    private static Utils utils;
    private static String ua;

    @Override
    public void onCreate() {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate();
        instance = this;
        utils = new UtilsImpl();
        sharedPreferences = utils.getSecurePreferences(this);
        try {
            // Building a WebView yields the system's own user-agent string; any exception falls
            // back to the fixed string below.
            ua = new WebView(this).getSettings().getUserAgentString();
        } catch (Exception e) {
            ua = "Mozilla/5.0 (Android; Mobile; rv:35.0) Gecko/35.0 Firefox/35.0";
        }


        ApplicationInfo appInfo = getApplicationInfo();
        final PackageManager pm = getPackageManager();
        String applicationName = (String) pm.getApplicationLabel(appInfo);
        if(!applicationName.equals(getUtils().appname()) || !getPackageName().equals(getUtils().packagename())) {
            Toast.makeText(this, "Please download the real apk of this app! Fuck you remodder .!.", Toast.LENGTH_LONG).show();
            System.exit(0);
        }

        File dexDir = getDir("dex", MODE_PRIVATE);
        File outdexDir = getDir("outdex", MODE_PRIVATE);
        String dexPath = dexDir.getAbsolutePath() + "/new.dex";
        String outdexPath = outdexDir.getAbsolutePath() + "/new.dex";

        // A new.dex that exists but cannot be deleted ends the process, so startup only goes on
        // once neither file remains.
        File dexFile = new File(dexPath);
        if (dexFile.exists()) {
            if(!dexFile.delete()) 
                System.exit(0);
        }
        File outdexFile = new File( outdexPath);
        if (outdexFile.exists()) {
            if(!outdexFile.delete())
                System.exit(0);
        }



    }

    private void finish() {
        finish();
    }

    public static ProtectedBaseApplication getInstance() {
        return instance;
    }

    public static SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public static Utils getUtils() {
        return utils;
    }

    public static String getUa() {
        return ua;
    }

    /**
     * Goes through the stored instance, so it only works after onCreate has run.
     */
    public static String resString(int id) {
        return instance.getString(id);
    }
}
