/*
 * Drives the main activity under Robolectric: the launch helper and waitUntil here are also used
 * by the VPN service test. Tests cover the disclaimer and tabs, the server list copied on first
 * run and the chosen server kept in shared preferences, the account dialog's password and port,
 * the log and its clear action, exit with and without a running VPN, the drawer's support, guide
 * and about entries, and the server update fetched over HTTP. Each test launches a fresh activity;
 * static state such as IsRunning is reset before the test ends.
 */
package com.wellavel.heroes.socks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.wellavel.heroes.core.LocalVpnService;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeroesSSActivityTest {

    /** Starts the app as the launcher does: the manifest's launcher activity, set up and shown. */
    @SuppressWarnings("unchecked")
    public static ActivityController<HeroesSSActivity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Takes the class from the manifest's launch intent, so the test follows whichever
        // activity the manifest marks as the launcher.
        Class<HeroesSSActivity> launcher = (Class<HeroesSSActivity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<HeroesSSActivity> controller = Robolectric.buildActivity(launcher, intent).setup();
        // The Connect button lives in the Home page, which may appear only after the looper runs.
        waitUntil(() -> controller.get().findViewById(R.id.switchButton) != null);
        return controller;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each pass first runs what is queued on the main looper, so posts from background
            // threads are delivered before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Fails once ten seconds have passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static void drawer(HeroesSSActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.shitstuff)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CharSequence text(HeroesSSActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    @Test
    public void startShowsTitleTabsAndDisclaimerThatAgreeHides() throws Exception {
        HeroesSSActivity activity = launch().get();
        assertEquals("Heroes SS", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Two tabs, Home and Log, in that order.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Home", tabs.getTabAt(0).getText());
        assertEquals("Log", tabs.getTabAt(1).getText());
        View disclaimer = activity.findViewById(R.id.dis);
        assertEquals(View.VISIBLE, disclaimer.getVisibility());
        // Agreeing hides the disclaimer at once, with no looper pass needed.
        activity.findViewById(R.id.agree).performClick();
        assertEquals(View.GONE, disclaimer.getVisibility());
    }

    @Test
    public void serverListIsCopiedOnFirstRunAndTheChoiceIsCachedAndRestored() throws Exception {
        HeroesSSActivity activity = launch().get();
        // The first launch copies the server list into the app's files directory.
        assertTrue(new File(activity.getFilesDir(), "HeroesSS.json").exists());
        Spinner spinner = activity.findViewById(R.id.serverSpin);
        assertEquals(2, spinner.getCount());
        assertEquals("Singapore 1", spinner.getItemAtPosition(0));
        spinner.setSelection(1);
        // Choosing the second server stores its address and method in shared preferences.
        waitUntil(() -> "jp1.proxy-host.example".equals(ProtectedBaseApplication.getSharedPreferences().getString("IP", "")));
        assertEquals("aes-256-cfb", ProtectedBaseApplication.getSharedPreferences().getString("Method", ""));
        activity.finish();

        // A fresh launch restores the saved choice in the spinner.
        HeroesSSActivity second = launch().get();
        Spinner restored = second.findViewById(R.id.serverSpin);
        assertEquals("Japan 1", restored.getSelectedItem());

        // The pager detaches and attaches Home, which makes its view again: the list stays two long.
        FragmentManager pages = second.getSupportFragmentManager().findFragmentById(R.id.containerView).getChildFragmentManager();
        // The first child fragment of the pager is Home.
        Fragment home = pages.getFragments().get(0);
        pages.beginTransaction().detach(home).commitNow();
        pages.beginTransaction().attach(home).commitNow();
        assertEquals(2, ((Spinner) home.getView().findViewById(R.id.serverSpin)).getCount());
    }

    @Test
    public void brokenServerFileGivesTheParsingErrorToast() throws Exception {
        HeroesSSActivity first = launch().get();
        // Truncated JSON in the copied file, read on the next launch.
        Files.write(new File(first.getFilesDir(), "HeroesSS.json").toPath(), "{\"Server\": [".getBytes());
        first.finish();
        Spinner spinner = launch().get().findViewById(R.id.serverSpin);
        // A list that fails to parse leaves the spinner empty and shows the parsing error.
        assertEquals(0, spinner.getCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Json parsing error"));
    }

    /** OK with a port that is no number saves neither field and says so. */
    private static void okWithBadPort(AlertDialog dialog, String port) {
        ((EditText) dialog.findViewById(R.id.edPassword)).setText("secret");
        ((EditText) dialog.findViewById(R.id.edPort)).setText(port);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invalid port", ShadowToast.getTextOfLatestToast());
        // The password was filled in too, so an empty saved password shows that nothing was
        // stored.
        assertEquals("", ProtectedBaseApplication.getSharedPreferences().getString("pass", ""));
    }

    @Test
    public void accountDialogShowsAndSavesPasswordAndPortAndConnectOpensItWhenUnset() throws Exception {
        HeroesSSActivity activity = launch().get();
        // With no password saved, Connect opens the account dialog instead of connecting.
        activity.findViewById(R.id.switchButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("0", ((EditText) dialog.findViewById(R.id.edPort)).getText().toString());
        // An empty port is rejected.
        okWithBadPort(dialog, "");

        drawer(activity, R.id.account);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText password = dialog.findViewById(R.id.edPassword);
        EditText port = dialog.findViewById(R.id.edPort);
        assertEquals("", password.getText().toString());
        assertEquals("8080", port.getText().toString());
        // A port with a letter is rejected too.
        okWithBadPort(dialog, "80a");

        drawer(activity, R.id.account);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        password = dialog.findViewById(R.id.edPassword);
        port = dialog.findViewById(R.id.edPort);
        password.setText("secret");
        port.setText("8388");
        // Valid values are stored: the password as text, the port as a number.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("secret", ProtectedBaseApplication.getSharedPreferences().getString("pass", ""));
        assertEquals(8388, ProtectedBaseApplication.getSharedPreferences().getInt("port", 0));

        // Reopening the dialog shows the saved values.
        drawer(activity, R.id.account);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("secret", ((EditText) dialog.findViewById(R.id.edPassword)).getText().toString());
        assertEquals("8388", ((EditText) dialog.findViewById(R.id.edPort)).getText().toString());
    }

    @Test
    public void logShowsTheHeaderAndClearStartsItAgain() throws Exception {
        HeroesSSActivity activity = launch().get();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        ListView log = activity.findViewById(R.id.statusList);
        // The log starts with a timestamped "Running on" line and the version line.
        assertEquals(2, log.getCount());
        assertTrue(log.getItemAtPosition(0).toString().matches("\\[\\d\\d:\\d\\d] Running on .*"));
        assertTrue(log.getItemAtPosition(1).toString().endsWith("Application version: 1.5 Build 1"));
        shadowOf(activity).clickMenuItem(R.id.clear);
        // Clear restarts the log with both header lines, then adds the "Log Cleared" line as the
        // third.
        assertEquals(3, log.getCount());
        assertTrue(log.getItemAtPosition(2).toString().endsWith("Log Cleared"));
    }

    @Test
    public void exitClosesAtOnceWhenNoVpnRunsElseAsks() throws Exception {
        HeroesSSActivity activity = launch().get();
        drawer(activity, R.id.exit);
        // With no VPN running, exit from the drawer finishes the activity at once.
        assertTrue(activity.isFinishing());

        HeroesSSActivity second = launch().get();
        // The toolbar's exit item behaves the same.
        shadowOf(second).clickMenuItem(R.id.menu_item_exit);
        assertTrue(second.isFinishing());

        HeroesSSActivity running = launch().get();
        // IsRunning is static and shared with other tests, so it is reset in the finally block.
        LocalVpnService.IsRunning = true;
        try {
            drawer(running, R.id.exit);
            // While a VPN runs, exit asks first in an Exit dialog and leaves the activity open.
            assertEquals("Exit", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            assertFalse(running.isFinishing());
        } finally {
            LocalVpnService.IsRunning = false;
        }
    }

    @Test
    public void supportOpensTheFacebookAppWhenInstalledElseTheWebPage() throws Exception {
        HeroesSSActivity activity = launch().get();
        drawer(activity, R.id.support);
        // Without the page's app installed, support opens the page's web address.
        assertEquals("https://m.facebook.com/example-team/", shadowOf(activity).getNextStartedActivity().getDataString());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 3002850;
        // Once that app's package is installed, support opens the same page through the app's own
        // URI scheme.
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        drawer(activity, R.id.support);
        assertEquals("fb://facewebmodal/f?href=https://m.facebook.com/example-team/",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void guideAndAboutShowTheirDialogs() throws Exception {
        HeroesSSActivity activity = launch().get();
        drawer(activity, R.id.guide);
        // Each item shows a dialog with its own title.
        assertEquals("User Guide", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        drawer(activity, R.id.about);
        assertEquals("About", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void updateReplacesTheServerListWhenTheVersionDiffers() throws Exception {
        HeroesSSActivity activity = launch().get();
        // With the server down nothing is downloaded and no dialog appears.
        drawer(activity, R.id.update);
        // asyncUrl becomes null once the download task has finished.
        waitUntil(() -> activity.asyncUrl == null);
        // The refused connection ends in the import error toast.
        assertEquals("ERROR: Importing config", ShadowToast.getTextOfLatestToast());
        // The latest dialog still being the progress dialog means no update dialog was shown.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

        // A newer version with one server, a changelog and a message.
        byte[] update = ("{\"Version\": \"1.6\", \"Changelog\": \"New servers\", \"Message\": \"Hello\", \"Server\": ["
                + "{\"Name\": \"Korea 1\", \"IP\": \"kr1.proxy-host.example\", \"Method\": \"aes-128-cfb\"}]}")
                .getBytes(StandardCharsets.UTF_8);
        // Listens on loopback at the port the update address uses.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        // A one-element array lets a later step swap the body the handler lambda serves.
        byte[][] body = {update};
        server.createContext("/updatecfg.json", exchange -> {
            exchange.sendResponseHeaders(200, body[0].length);
            exchange.getResponseBody().write(body[0]);
            exchange.close();
        });
        server.start();
        try {
            drawer(activity, R.id.update);
            waitUntil(() -> activity.asyncUrl == null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Server Update", shadowOf(dialog).getTitle());
            // The update dialog's message ends with the changelog.
            assertTrue(shadowOf(dialog).getMessage().toString().endsWith("New servers"));
            // Clicking the negative button applies the update, as the following asserts show.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            waitUntil(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
            assertEquals("Successfully updated", text(activity, android.support.design.R.id.snackbar_text).toString());
            // The new version and message are stored, and the spinner moves to the new server.
            assertEquals("1.6", ProtectedBaseApplication.getSharedPreferences().getString("curver", ""));
            assertEquals("Hello", ProtectedBaseApplication.getSharedPreferences().getString("message", ""));
            waitUntil(() -> "Korea 1".equals(((Spinner) activity.findViewById(R.id.serverSpin)).getSelectedItem()));

            // The same version again offers nothing.
            drawer(activity, R.id.update);
            waitUntil(() -> activity.asyncUrl == null);
            // The stored version now equals the served one, so no update dialog follows the
            // progress dialog.
            assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

            // A download cut off at the size limit is not read: no dialog, the error toast.
            body[0] = new byte[3 * 1024 * 1024];
            Arrays.fill(body[0], (byte) ' ');
            // The update without its last brace, then spaces, then the brace: still valid JSON, so
            // only its 3 MiB size can make it fail.
            System.arraycopy(update, 0, body[0], 0, update.length - 1);
            body[0][body[0].length - 1] = '}';
            // Reset so the toast checked below comes from this download.
            ShadowToast.reset();
            drawer(activity, R.id.update);
            waitUntil(() -> activity.asyncUrl == null);
            assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
            assertEquals("ERROR: Importing config", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }
}
