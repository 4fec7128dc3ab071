package com.wellavel.heroes.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.wellavel.heroes.core.KeepAliveService;
import com.wellavel.heroes.core.LocalVpnService;
import com.wellavel.heroes.socks.ProtectedBaseApplication;
import com.wellavel.heroes.socks.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements LocalVpnService.onStatusChangedListener, AdapterView.OnItemSelectedListener {
    /**
     * Links the permission request made in connect to the branch in onActivityResult; results with
     * any other request code go to the superclass.
     */
    private static final int START_VPN_SERVICE_REQUEST_CODE = 1985;
    private Button switchButton;
    private TextView received, sent, status, newsTitle;
    /**
     * Static so that getServer can read the selection without an instance; each onCreateView
     * reassigns it to the newest view.
     */
    private static Spinner serverSpin;
    private CheckBox ckKeep;
    /**
     * Holds the names in the same order as the config's "Server" array, so a spinner position
     * indexes both.
     */
    ArrayList <String> serverList = new ArrayList<String>();

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // save server position to pref
        if (adapterView.getId() == R.id.serverSpin) {
            // The position is saved first. The config file is then read again and the entry's IP
            // and Method are copied into preferences, which is where startVPNService reads them.
            // An index past the end of the array makes getJSONObject throw, and this ends in the
            // error toast.
            ProtectedBaseApplication.getSharedPreferences().edit().putInt("ServerSpin", position).commit();
            try {
                JSONObject obj = new JSONObject(conf(getContext()));
                JSONObject sv = obj.getJSONArray("Server").getJSONObject(serverSpin.getSelectedItemPosition());
                String ipaddr = sv.getString("IP");
                String enc = sv.getString("Method");

                ProtectedBaseApplication.getSharedPreferences().edit().putString("IP", ipaddr).commit();
                ProtectedBaseApplication.getSharedPreferences().edit().putString("Method", enc).commit();

            } catch (JSONException e) {
                getActivity().runOnUiThread( new SelectionErrorToast(e));
            }
        }
    }

    /**
     * Returns the display name of the selected spinner entry, taken from serverList.
     */
    public static String getServer(){
        return serverSpin.getSelectedItem().toString();
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onLogReceived(String logString) {
        // An empty string leaves the previous status text in place, and bold tags are stripped
        // before display.
        if (!logString.equals("")) {
            status.setText(logString.replace("<b>","").replace("</b>", ""));
        }
        // The keep-alive service is only touched while the box is ticked, and only when the
        // stripped text exactly equals "Connected" or "Disconnected".
        if (ckKeep.isChecked()) {
            if (logString.replace("<b>", "").replace("</b>", "").equals("Connected")){
                getActivity().startService(new Intent(getActivity(), KeepAliveService.class));
            }
            if (logString.replace("<b>", "").replace("</b>", "").equals("Disconnected")){
                getActivity().stopService(new Intent(getActivity(), KeepAliveService.class));
            }
        }
    }

    @Override
    public void onStatusChanged(String status, Boolean isRunning, long InBytesSec, long OutBytesSec) {

        // traffic monitor
        sent.setText(render_bandwidth(OutBytesSec));
        // Both rates are formatted by render_bandwidth, for example 1500 becomes "1.46 KB".
        received.setText(render_bandwidth(InBytesSec));
        //status logger
        onLogReceived(status);
        // switch monitor
        if (isRunning) {
            // The label text doubles as state, because connect compares it against "Connect" to
            // decide whether to start or stop.
            switchButton.setText("Disconnect");
        } else {
            switchButton.setText("Connect");
        }
    }

    /**
     * Captures the exception so the toast can be built later inside run.
     */
    class SelectionErrorToast implements Runnable {
        private final JSONException error;

        @Override
        public void run() {
            Toast.makeText(getContext(), "Json parsing error: " + error.getMessage(), Toast.LENGTH_LONG).show();
        }

        SelectionErrorToast(JSONException error) {
            this.error = error;
        }
    }


    private void startVPNService() {

        LocalVpnService.ProxyUrl = "ss://"
                + ProtectedBaseApplication.getSharedPreferences().getString("Method", "aes-64-cfb") + ":"
                + ProtectedBaseApplication.getSharedPreferences().getString("pass", "") + "@"
                + ProtectedBaseApplication.getSharedPreferences().getString("IP", "sg1.proxy-host.example") + ":"
                + ProtectedBaseApplication.getSharedPreferences().getInt("port", 0);

        getActivity().startService(new Intent(getActivity(), LocalVpnService.class));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == START_VPN_SERVICE_REQUEST_CODE){
            // If permission is granted the service starts; if it is refused the label returns to
            // "Connect", so the next click asks again.
            if (resultCode == Activity.RESULT_OK) {
                startVPNService();
            } else {
                switchButton.setText("Connect");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void connect()
    {
        if (this.switchButton.getText().toString().equals("Connect")) {
            // VpnService.prepare returns null when this app already holds VPN permission;
            // otherwise it returns the system consent intent, whose answer arrives in
            // onActivityResult.
            Intent intent = VpnService.prepare(getActivity());
            if (intent == null) {
                startVPNService();
            } else {
                startActivityForResult(intent, START_VPN_SERVICE_REQUEST_CODE);
            }
        } else {
            // Stopping only clears the static IsRunning flag; the service itself is not stopped
            // here.
            LocalVpnService.IsRunning = false;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //inflate the view
        View view = inflater.inflate(R.layout.home_fragment, null);

        // Without this call onCreateOptionsMenu would not be invoked, and the exit item would not
        // appear.
        setHasOptionsMenu(true);
        //register views
        received = (TextView) view.findViewById(R.id.bytes_in);
        sent = (TextView) view.findViewById(R.id.bytes_out);
        status = (TextView) view.findViewById(R.id.serverStatus);
        serverSpin = (Spinner) view.findViewById(R.id.serverSpin);
        serverSpin.setOnItemSelectedListener(this);
        switchButton = (Button) view.findViewById(R.id.switchButton);
        newsTitle = (TextView) view.findViewById(R.id.newsTitle);
        newsTitle.setText("Heroes SS Version " + ProtectedBaseApplication.getSharedPreferences().getString("curver", "1.5"));
        ckKeep = (CheckBox) view.findViewById(R.id.ckkeep);
        ckKeep.setChecked(ProtectedBaseApplication.getSharedPreferences().getBoolean("ckKeep", false));
        ckKeep.setOnClickListener(new KeepAliveCheckListener());
        switchButton.setOnClickListener(new SwitchButtonListener());
        // init app conf if is first run
        boolean isfirst = ProtectedBaseApplication.getSharedPreferences().getBoolean("isFirstRun", true);
        // The bundled config is copied only while "isFirstRun" is unset or true.
        if (isfirst) {
            ImportServer();
        }
        // The flag is cleared whether or not the copy succeeded, so later launches never copy
        // again.
        ProtectedBaseApplication.getSharedPreferences().edit().putBoolean("isFirstRun", false).commit();
        // load the server spinner; the instance outlives its view, so the old names go first
        serverList.clear();
        // parse appends to serverList, which is why the list is cleared on the line above.
        parse(conf(getContext()));

        // The adapter is built only after serverList is filled.
        loadSpinnerData();

        // The listener is removed in onDestroy, not in onDestroyView.
        LocalVpnService.addOnStatusChangedListener(this);

        return view;
    }


    private void loadSpinnerData() {

        // The adapter wraps serverList itself, so later changes to the list only appear after a
        // notify call.
        ArrayAdapter <String> adapter = new ArrayAdapter <String> (getContext(), android.R.layout.simple_spinner_item, serverList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serverSpin.setAdapter(adapter);
        // Restores the saved position. If the selection changes, onItemSelected fires and writes
        // IP and Method again.
        serverSpin.setSelection(ProtectedBaseApplication.getSharedPreferences().getInt("ServerSpin", 0));
    }


    private void ImportServer() {
        try {

            // Copies the raw resource to HeroesSS.json in the files directory, replacing any
            // existing file; conf reads the same name through openFileInput.
            InputStream input = getResources().openRawResource(R.raw.heroesss);
            String confName = getActivity().getFilesDir() + "/HeroesSS.json";
            OutputStream output = new FileOutputStream(confName);
            copyFile(input, output);
            input.close();
            output.flush();
            output.close();
        } catch (Exception e) {
            // Any failure is shown as a toast and logged, and leaves whatever was written so far.
            Toast.makeText(getContext(), e.getMessage().toString(), Toast.LENGTH_LONG).show();
            Log.e("tag", e.getMessage());
        }
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns -1. Only the bytes actually read are
        // written, because the last chunk is usually shorter. Closing the streams is left to the
        // caller.
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){

            case R.id.menu_item_exit:
                // When the VPN is not running the activity simply finishes. Otherwise a dialog
                // asks for confirmation, and ExitConfirmListener ends the process.
                if (!LocalVpnService.IsRunning) {
                    getActivity().finish();
                    return true;
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Exit")
                            .setMessage(R.string.exit_confirm_info)
                            .setPositiveButton("Ok", new ExitConfirmListener())
                            .setNegativeButton("Cancel", null)
                            .show();
                    return true;
                }
        }

        // Every other menu item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The unit thresholds are powers of 1000, but the divisors are powers of 1024. So 999 prints
     * "999 B", 1500 prints "1.46 KB" (1500/1024), and 1,000,000 prints "0.95 MB"
     * (1000000/1048576).
     */
    private static String render_bandwidth(long byte_rate) {
        float tmpRate = byte_rate;
        String unit;
        float rate;
        if(tmpRate >=1000000000000.0F) {
          unit = "TB";
          rate = tmpRate / 1099511627776.0F;
        } else if(tmpRate >=1000000000.0F) {
          unit = "GB";
          rate = tmpRate / 1073741824.0F;
        } else if(tmpRate >=1000000.0F) {
            unit = "MB";
            rate = tmpRate / 1048576.0F;
        } else if(tmpRate >= 1000.0F) {
            unit = "KB";
            rate = tmpRate / 1024.0F;
        } else {
            return String.format("%.0f", tmpRate) + " B";
        }
        return String.format("%.2f %s", rate, unit);
    }

    //utils
    private String conf(Context context) {
        // Stays empty if the file is missing or unreadable; both cases are only logged.
        String list = "";

        try {
            InputStream inputStream = context.openFileInput("HeroesSS.json");

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // Lines are joined without separators, which a JSON parser tolerates.
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                list = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e);
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e);
        }

        return list;
    }

    /**
     * Adds each entry's "Name" in array order. If an entry fails, the names added before it stay
     * in the list and a toast reports the error.
     */
    private void parse(String jsonLine) {
        if(jsonLine != null) {
            JSONObject reader = null;
            try {
                reader = new JSONObject(jsonLine);
                JSONArray sv = reader.getJSONArray("Server");
                for (int i = 0; i < sv.length(); i++) {
                    JSONObject obj = sv.getJSONObject(i);
                    String serverName = obj.getString("Name");
                    this.serverList.add(serverName);
                }
            }catch (JSONException e){
                getActivity().runOnUiThread(new ParseErrorToast(e));
            }
        } else {
            getActivity().runOnUiThread(new EmptyConfigRunnable());
        }
    }

    class ParseErrorToast implements Runnable {
        private final JSONException e;

        @Override
        public void run() {
            Toast.makeText(getContext(), "Json parsing error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

         ParseErrorToast(JSONException e) {
            this.e = e;
        }
    }

    class EmptyConfigRunnable implements Runnable {

        @Override
        public void run() {
        }
    }

    /**
     * Mirrors the checkbox into the "ckKeep" preference, which onCreateView reads to restore the
     * box. The service itself only reacts on the next status log.
     */
    class KeepAliveCheckListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (!HomeFragment.this.ckKeep.isChecked()) {
                ProtectedBaseApplication.getSharedPreferences().edit().putBoolean("ckKeep", false).commit();
            } else {
                ProtectedBaseApplication.getSharedPreferences().edit().putBoolean("ckKeep", true).commit();
            }
        }
    }

    /**
     * On confirmation it clears the running flag, disconnects the VPN, stops the service, and ends
     * the whole process with System.exit.
     */
    class ExitConfirmListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // stop vpn service
            LocalVpnService.IsRunning = false;
            LocalVpnService.Instance.disconnectVPN();
            getActivity().stopService(new Intent(getActivity(), LocalVpnService.class));
            System.runFinalization();
            System.exit(0);
        }
    }

    class SwitchButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            int port = ProtectedBaseApplication.getSharedPreferences().getInt("port", 0);
            String password = ProtectedBaseApplication.getSharedPreferences().getString("pass", "");

            // Port 0 together with an empty password equals the defaults, meaning no account has
            // been saved. In that case the dialog is shown instead of connecting, and after saving
            // the user has to press the button again.
            if (port == 0 && password.equals("")) {

                AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());

                LayoutInflater inflater = LayoutInflater.from(getActivity());

                builder.setTitle("Heroes Account");

                final View dialogView = inflater.inflate(R.layout.dialog_account, null);

                final EditText edPassword = (EditText) dialogView.findViewById(R.id.edPassword);
                final EditText edPort = (EditText) dialogView.findViewById(R.id.edPort);

                edPassword.setText(ProtectedBaseApplication.getSharedPreferences().getString("pass", ""));
                // With no saved port, the field is prefilled with "0".
                edPort.setText(String.valueOf(ProtectedBaseApplication.getSharedPreferences().getInt("port", 0)));

                builder.setView(dialogView);

                builder.setPositiveButton("OK", new AccountSaveListener(edPassword, edPort));
                builder.setNegativeButton("Cancel", new AccountCancelListener());
                builder.show();
            } else {
                connect();
            }
        }

        /**
         * Only closes the dialog; no preference changes.
         */
        class AccountCancelListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }

        class AccountSaveListener implements DialogInterface.OnClickListener {
            private final EditText edPassword;

            private final EditText edPort;


            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty or non-numeric port text saves neither field.
                int port;
                try {
                    // The port is parsed before anything is written, so invalid text leaves both
                    // stored values as they were.
                    port = Integer.parseInt(edPort.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(getContext(), "Invalid port", Toast.LENGTH_LONG).show();
                    return;
                }
                // Each value is committed with its own synchronous editor call.
                ProtectedBaseApplication.getSharedPreferences().edit().putString("pass",edPassword.getText().toString()).commit();
                ProtectedBaseApplication.getSharedPreferences().edit().putInt("port", port).commit();
            }

            AccountSaveListener(EditText edPassword, EditText edPort) {
                this.edPassword = edPassword;
                this.edPort = edPort;
            }
        }
    }

    @Override
    public void onResume(){
        // Sets the label from the static flag, because connect chooses its action from the label
        // text.
        if(LocalVpnService.IsRunning){
            this.switchButton.setText("Disconnect");
        } else {
            this.switchButton.setText("Connect");
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateView.
        LocalVpnService.removeOnStatusChangedListener(this);
        super.onDestroy();
    }
}
