/*
 * Hosts the main screen: a navigation drawer, a tab fragment in the content area and a notice
 * panel that a button hides. onCreate first checks the app label and package name against values
 * from ProtectedBaseApplication.getUtils() and ends the process on a mismatch. The drawer's update
 * choice starts AsyncURL, which downloads updatecfg.json into the files directory. Its
 * onPostExecute reads that file through updateconf and, when its "Version" differs from the stored
 * "curver", opens a dialog whose Update button copies the file over HeroesSS.json and rebuilds the
 * tab fragment. Account and version values are kept in the shared preferences from
 * ProtectedBaseApplication.
 */
package com.wellavel.heroes.socks;

import adrt.ADRTLogCatReader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.wellavel.heroes.core.LocalVpnService;
import com.wellavel.heroes.fragments.TabFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HeroesSSActivity extends AppCompatActivity {
    private Toolbar toolbar;
    FragmentManager mFragmentManager;
    FragmentTransaction mFragmentTransaction;
    DrawerLayout mDrawerLayout;
    NavigationView mNavigationView;

    /**
     * main anchors the success snackbar, and dis is the panel that the agree button hides.
     */
    private RelativeLayout main;
    private LinearLayout dis;
    private Button agree;
    /**
     * Holds the current download task; onPostExecute sets it back to null.
     */
    public AsyncURL asyncUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        // The theme is set before super.onCreate and setContentView so the views inflated next are
        // built with it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ApplicationInfo appInfo = getApplicationInfo();
        final PackageManager pm = getPackageManager();
        String applicationName = (String) pm.getApplicationLabel(appInfo);
        // Both the visible label and the package name must equal the values from getUtils(); if
        // either differs, a toast is shown and System.exit(0) ends the whole process.
        if(!applicationName.equals(ProtectedBaseApplication.getUtils().appname()) || !getPackageName().equals(ProtectedBaseApplication.getUtils().packagename())) {
            Toast.makeText(this, "Please download the real apk of this app! Fuck you remodder .!.", Toast.LENGTH_LONG).show();
            System.exit(0);
        }

        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawerLayout);
        mNavigationView = (NavigationView)findViewById(R.id.shitstuff);

        main = (RelativeLayout)findViewById(R.id.main);
        dis = (LinearLayout)findViewById(R.id.dis);

        // The content area starts with a fresh TabFragment; UpdateServers repeats this same
        // replacement to reload the list.
        mFragmentManager = getSupportFragmentManager();
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.containerView, new TabFragment()).commit();
        mNavigationView.setNavigationItemSelectedListener(new NavigationListener());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.app_name));
        setSupportActionBar(toolbar);

        // Both description strings are the app name; syncState makes the toolbar icon match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle mActionBarDrawerToggle=new ActionBarDrawerToggle(this,mDrawerLayout,toolbar,R.string.app_name,R.string.app_name);
        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);
        mActionBarDrawerToggle.syncState();
        agree = (Button)findViewById(R.id.agree);
        agree.setOnClickListener(new AgreeListener());

    }


    /**
     * Hides the dis panel with GONE, so it no longer takes layout space; nothing in this class
     * shows it again.
     */
    class AgreeListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            dis.setVisibility(View.GONE);
        }}
    /**
     * Overwrites HeroesSS.json with the downloaded updatecfg.json, then puts in a new TabFragment
     * so the list is rebuilt from the new file. Returns false, after a toast, when the copy fails.
     */
    private boolean UpdateServers(){
        try{
            InputStream response = openFileInput("updatecfg.json");
            // creating new servers file
            File file = new File(getFilesDir(), "HeroesSS.json");

            OutputStream output = new FileOutputStream(file);

            copyFile(response,output);
            response.close();
            output.flush();
            output.close();
        }  catch(Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage().toString(), Toast.LENGTH_LONG).show();
            return false;
        }
        Snackbar.make(main, "Successfully updated", Snackbar.LENGTH_LONG).show();
        mFragmentManager = getSupportFragmentManager();
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.containerView, new TabFragment()).commit();
        return true;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 and leaves both streams open for the caller
     * to close; a 2,500-byte file goes across as 1024, 1024 and 452 bytes.
     */
    private void copyFile(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }
    /**
     * Returns the whole text of updatecfg.json, or "" when the file is absent or reading fails;
     * only a missing file also shows a toast.
     */
    private String updateconf(Context context){
        String ret = "";
        try {
            InputStream inputStream = context.openFileInput("updatecfg.json");
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                // readLine strips the line breaks, so the lines are joined back to back before the
                // text is handed to JSONObject.
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Toast.makeText(this, "ERROR: Importing config", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
        }
        return ret;
    }

    /**
     * Downloads one URL into parentDir/tmpFileName off the main thread and returns a status: 0
     * done, 1 any other exception, 2 bad URL or failed connection, 3 failure while creating or
     * copying into the file, 4 over the size cap.
     */
    class AsyncURL extends AsyncTask<String, Void, Integer> {

        private File parentDir = null;
        private String tmpFileName = null;
        private ProgressDialog pDialog;

        public AsyncURL(File parentDir, String tmpFileName) {
            this.parentDir = parentDir;
            this.tmpFileName = tmpFileName;
        }

        /**
         * Only urls[0] is used; an empty array throws inside the outer try and yields 1.
         */
        protected Integer doInBackground(String... urls) {
            Integer result = 0;
            try {
                // MalformedURLException is an IOException, so a malformed link ends as code 2
                // along with connection failures.
                URL url = new URL(urls[0]);
                InputStream input = url.openStream();
                try {
                    FileOutputStream writeFile = new FileOutputStream(new File(parentDir, tmpFileName));
                    byte[] buffer = new byte[4096];
                    int read;
                    int size = 0;
                    while ((read = input.read(buffer, 0, buffer.length)) != -1) {
                        writeFile.write(buffer, 0, read);
                        size += read;
                        // Stops with code 4 once more than 2 * 1024 * 1024 = 2,097,152 bytes have
                        // arrived. The check comes after the write, so the file keeps what was
                        // read, between 2,097,153 and 2,101,248 bytes, until onPostExecute
                        // deletes it.
                        if (size > (2 * 1024 * 1024)) {
                            result = 4;
                            break;
                        }
                    }
                    writeFile.close();
                    input.close();
                } catch (FileNotFoundException e) {
                    // Errors after the connection opened, while creating the file or copying, give
                    // 3 rather than 2 because this inner handler catches them first.
                    result = 3;
                } catch (IOException e) {
                    result = 3;
                }
            } catch (IOException e) {
                result = 2;
            } catch (Exception e) {
                result = 1;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            pDialog = new ProgressDialog(HeroesSSActivity.this);
            pDialog.setMessage("Updating...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        protected void onPostExecute(Integer result) {
            if (pDialog.isShowing())
                pDialog.dismiss();
            asyncUrl = null;
            // A failed or cut-off download leaves no file behind, so neither it nor an older one
            // is read below.
            if (result != 0) new File(parentDir, tmpFileName).delete();
            String version ="";
            String changelog ="";
            String msg ="";
            try {
                // After a failed download updateconf finds no file, shows its error toast and
                // returns "", which makes JSONObject throw; the catch keeps all three values
                // empty. A missing key stops parsing at that key, so the values after it stay "".
                JSONObject json = new JSONObject(updateconf(HeroesSSActivity.this));
                version = json.getString("Version");
                changelog = json.getString("Changelog");
                msg = json.getString("Message");
            } catch (JSONException e) {
            }
            // The file is read a second time here; an empty result skips the version check
            // altogether.
            if (!updateconf(HeroesSSActivity.this).equals("")) {

                // The stored "curver" defaults to "1.4"; on a fresh install a file whose "Version"
                // is "1.5" differs and opens the dialog, while "1.4" does not.
                if (!ProtectedBaseApplication.getSharedPreferences().getString("curver", "1.4")
                        .equals(version)) {
                    update(version,changelog,msg);
                }
            }
        }
    }

    /**
     * Runs when the user picks Update in the dialog from update(); it applies the downloaded file
     * and records its version and message.
     */
    class UpdateConfirmListener implements DialogInterface.OnClickListener {
        private final String version;
        private final String message;

        UpdateConfirmListener(String version, String message) {
            this.version = version;
            this.message = message;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The version and message are stored only when the copy succeeded.
            if (!UpdateServers()) return;
            // Storing "curver" is what stops onPostExecute from offering this same version again;
            // each value is written with its own commit.
            ProtectedBaseApplication.getSharedPreferences().edit()
                    .putString("curver", version)
                    .commit();

            ProtectedBaseApplication.getSharedPreferences().edit()
                    .putString("message", message)
                    .commit();
            dialog.cancel();
        }
    }

    class UpdateCancelListener implements DialogInterface.OnClickListener{
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }
    /**
     * The "Update" label sits on the negative button, which carries UpdateConfirmListener, and
     * "Cancel" sits on the positive one; the changelog follows the fixed prompt after a blank
     * line.
     */
    private void update(String version, String changelog, String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Server Update");
        builder.setMessage("Please update your server\n\n"
                + changelog);
        builder.setNegativeButton("Update", new UpdateConfirmListener(version,msg));
        builder.setPositiveButton("Cancel", new UpdateCancelListener());
        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saves the account dialog's password and port into the shared preferences when OK is pressed.
     */
    class AccountSaveListener implements DialogInterface.OnClickListener{
        final EditText passwordField;
        final EditText portField;
        AccountSaveListener(EditText passwordField, EditText portField){
            this.passwordField = passwordField;
            this.portField = portField;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Empty or non-numeric port text saves neither field.
            int port;
            try {
                // Text such as "8388" is stored as the int 8388; the password is written only
                // after the port parses.
                port = Integer.parseInt(portField.getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(HeroesSSActivity.this, "Invalid port", Toast.LENGTH_LONG).show();
                return;
            }
            ProtectedBaseApplication.getSharedPreferences().edit()
                    .putString("pass", passwordField.getText().toString())
                    .commit();
            ProtectedBaseApplication.getSharedPreferences().edit()
                    .putInt("port", port)
                    .commit();

        }
    }

    class AccountCancelListener implements DialogInterface.OnClickListener{
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    /**
     * Clears the running flag, asks the service instance to disconnect and stops the service, then
     * ends the process; LocalVpnService.Instance must be set, since it is dereferenced here.
     */
    class ExitConfirmListener implements DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int which) {

            LocalVpnService.IsRunning = false;
            LocalVpnService.Instance.disconnectVPN();
            stopService(new Intent(HeroesSSActivity.this, LocalVpnService.class));
            System.runFinalization();
            System.exit(0);
        }
    }

    /**
     * Each menu id is tested by its own if; the method returns false except on exit with no VPN
     * running, so NavigationView does not mark the tapped item as selected.
     */
    class NavigationListener implements NavigationView.OnNavigationItemSelectedListener{
        @Override
        public boolean onNavigationItemSelected(final MenuItem menuItem)
        {
            // The drawer closes first, whatever item was picked.
            mDrawerLayout.closeDrawers();

            if(menuItem.getItemId() == R.id.support){
                try
                {
                    // When the app with that package is installed, its version code chooses
                    // between two in-app link forms; when it is not installed, getPackageInfo
                    // throws and the web address opens instead.
                    if(getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode >= 3002850) {
                        Uri uri = Uri.parse("fb://facewebmodal/f?href=" + "https://m.facebook.com/example-team/");
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/example-team")));
                    }
                } catch (PackageManager.NameNotFoundException e)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.facebook.com/example-team/")));
                }
            }

            if(menuItem.getItemId()== R.id.update)
            {
                // The download goes to updatecfg.json in the files directory, the same file that
                // updateconf and UpdateServers read; the thread-pool executor lets it run
                // alongside other AsyncTasks.
                asyncUrl = new AsyncURL(getFilesDir(), "updatecfg.json");
                asyncUrl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ProtectedBaseApplication.getUtils().updatelink());
            }if(menuItem.getItemId()== R.id.exit)
            {
                // With no VPN running the activity just finishes and returns true; otherwise a
                // confirmation dialog leads to ExitConfirmListener.
                if(!LocalVpnService.IsRunning){
                    finish(); return true;}
                new AlertDialog.Builder(HeroesSSActivity.this)
                        .setTitle("Exit")
                        .setMessage("Do you really want to exit?")
                        .setPositiveButton("Ok", new ExitConfirmListener())
                        .setNegativeButton("Cancel", null)
                        .show();
            }
            if(menuItem.getItemId()== R.id.guide)
            {
                new AlertDialog.Builder(HeroesSSActivity.this)
                        .setTitle("User Guide")
                        .setMessage("Contact your respective reseller for SS tutorial!")
                        .setNegativeButton("Ok", null)
                        .show();
            }
            if(menuItem.getItemId()== R.id.about)
            {
                new AlertDialog.Builder(HeroesSSActivity.this)
                        .setTitle("About")
                        .setMessage("This application is based from Shadowsocks-android. It is modified based on SmartProxy and Shadowsocks-Java develop and built for Heroes SS by Example Dev Team\n\nCredits:\n\u2022Alex Sample\n\u2022Jordan Demo\n\u2022Casey Placeholder")
                        .setNegativeButton("Ok", null)
                        .show();
            }
            if(menuItem.getItemId()== R.id.account){
                AlertDialog.Builder builder = new AlertDialog.Builder(HeroesSSActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                builder.setTitle("Heroes Account");
                View dialoglayout = inflater.inflate(R.layout.dialog_account, null);

                final EditText passwordField = (EditText) dialoglayout.findViewById(R.id.edPassword);
                final EditText portField = (EditText) dialoglayout.findViewById(R.id.edPort);
                // The fields start from the stored values, "" for the password and 8080 for the
                // port when none is saved.
                passwordField.setText(ProtectedBaseApplication.getSharedPreferences().getString("pass", ""));
                portField.setText(String.valueOf(ProtectedBaseApplication.getSharedPreferences().getInt("port", 8080)));
                builder.setView(dialoglayout);
                builder.setPositiveButton("OK", new AccountSaveListener(passwordField, portField));
                builder.setNegativeButton("Cancel", new AccountCancelListener());
                builder.show();

            }
            return false;
        }
    }
}
