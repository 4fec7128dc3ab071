/*
 * Shows a timestamped activity log in a list and feeds it from the VPN service's status callbacks.
 * onCreateView builds the shared list and adapter, seeds it with device and app-version lines,
 * then registers this fragment as a LocalVpnService listener. Each non-empty status string from
 * the service becomes one entry. The options menu's clear action empties the list and writes the
 * header lines again, and onDestroy unregisters the listener.
 */
package com.wellavel.heroes.fragments;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.wellavel.heroes.core.LocalVpnService;
import com.wellavel.heroes.socks.R;

import java.util.ArrayList;
import java.util.Calendar;

public class LogFragment extends Fragment implements LocalVpnService.onStatusChangedListener{

    /**
     * Static, so every instance shares one adapter; it is replaced each time onCreateView runs.
     */
    private static ArrayAdapter<Spanned> adapter;

    private ListView list;
    /**
     * Backing list of the adapter, so adding to it and calling notifyDataSetChanged is how entries
     * appear on screen.
     */
    private static ArrayList<Spanned> logEntries;

    private Calendar mCalendar;

    /**
     * Prefixes the message with the current hour and minute, zero-padded, so a message at 9:05
     * becomes "[09:05] message". The result goes through Html.fromHtml, so markup in the message
     * is rendered rather than shown as text.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onLogReceived(String logString) {
        // Empty strings add nothing to the list.
        if(logString.equals("")){
            return;
        }
        mCalendar.setTimeInMillis(System.currentTimeMillis());

        String time = String.format("[%1$02d:%2$02d] %3$s",
                mCalendar.get(Calendar.HOUR_OF_DAY),
                mCalendar.get(Calendar.MINUTE),
                logString);
        System.out.println(time);
        logEntries.add(Html.fromHtml(time));
        adapter.notifyDataSetChanged();

    }

    /**
     * Only the status text is logged; the running flag and byte rates are ignored.
     */
    @Override
    public void onStatusChanged(String status, Boolean isRunning,long inBytesSec,long outBytesSec) {
        onLogReceived(status);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View rootView = inflater.inflate(R.layout.log_fragment,null);
        // Without this call onCreateOptionsMenu is never invoked, so the clear item would not
        // appear.
        setHasOptionsMenu(true);

        mCalendar=Calendar.getInstance();

        list=(ListView)rootView.findViewById(R.id.statusList);

        // The list and adapter are created before the listener is registered below, because a
        // callback arriving earlier would add to a null list.
        logEntries =new ArrayList<>();
        adapter=new ArrayAdapter<>(this.getContext(),R.layout.item_text, logEntries);
        list.setAdapter(adapter);

        mCalendar.setTimeInMillis(System.currentTimeMillis());
        String str=("Running on "+ Build.BRAND +" "+ Build.MODEL +" ("+ Build.PRODUCT +") "+ Build.MANUFACTURER +", Android API "+ Build.VERSION.SDK);

        logEntries.add(Html.fromHtml(String.format("[%1$02d:%2$02d] %3$s",
                mCalendar.get(Calendar.HOUR_OF_DAY),mCalendar.get(Calendar.MINUTE),str)));
        str=String.format("Application version: %1$s Build %2$s",this.getVersionName(),this.getVersionCode());

        logEntries.add(Html.fromHtml(String.format("[%1$02d:%2$02d] %3$s",
                mCalendar.get(Calendar.HOUR_OF_DAY),mCalendar.get(Calendar.MINUTE),str)));
        adapter.notifyDataSetChanged();

        LocalVpnService.addOnStatusChangedListener(this);
        return rootView;
    }

    /**
     * Falls back to "0.0" when any exception occurs, for example when getActivity returns null or
     * the package lookup fails.
     */
    String getVersionName(){
        String versionName="0.0";
        try{
            versionName=getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0).versionName;
        }catch (Exception e){

        }
        return versionName;
    }


    /**
     * Falls back to 1 under the same conditions as getVersionName.
     */
    int getVersionCode(){
        int versionCode=1;
        try{
            versionCode=getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0).versionCode;
        }catch (Exception e){

        }
        return versionCode;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.clear:

                // ArrayAdapter.clear empties the same list that logEntries refers to, so the
                // entries added below start from an empty log.
                adapter.clear();

                adapter.notifyDataSetChanged();

                mCalendar.setTimeInMillis(System.currentTimeMillis());
                String str="Running on "+ Build.BRAND +" "+ Build.MODEL +" ("+ Build.PRODUCT +") "+ Build.MANUFACTURER +", Android API "+ Build.VERSION.SDK;

                logEntries.add(Html.fromHtml(String.format("[%1$02d:%2$02d] %3$s",
                        mCalendar.get(Calendar.HOUR_OF_DAY),mCalendar.get(Calendar.MINUTE),str)));
                str=String.format("Application version: %1$s Build %2$s",this.getVersionName(),this.getVersionCode());

                logEntries.add(Html.fromHtml(String.format("[%1$02d:%2$02d] %3$s",
                        mCalendar.get(Calendar.HOUR_OF_DAY),mCalendar.get(Calendar.MINUTE),str)));

                logEntries.add(Html.fromHtml(String.format("[%1$02d:%2$02d] %3$s",
                        mCalendar.get(Calendar.HOUR_OF_DAY),mCalendar.get(Calendar.MINUTE),"Log Cleared")));
                adapter.notifyDataSetChanged();
                // Returning true marks the menu event as handled.
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.log_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }



    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Removes the listener added in onCreateView so the service stops calling into this
        // destroyed fragment.
        LocalVpnService.removeOnStatusChangedListener(this);
        super.onDestroy();
    }
}
