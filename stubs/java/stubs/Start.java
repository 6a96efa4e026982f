/*
 * Runs the session as a single JUnit test under Robolectric: main passes the refuse flag on as a
 * system property, since JUnitCore gives the test class no arguments, and exits with 1 if the test
 * failed. Run.run restores the saved preferences, drives the activity one input line at a time and
 * saves the preferences back after the activity is destroyed.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garvonia.usbgps.R;
import com.garvonia.usbgps.UsbGpsActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Stand-in for Android on a phone, for the start command: Robolectric hosts the real UsbGpsActivity
 * with the stand-ins of this folder, the USB GPS receiver attached with permission and a store app
 * installed. Each line of standard input plays the user or the receiver:
 *   baud 4800, baud 9600   pick that options-menu item
 *   connect                tap the Connect toggle
 *   tap                    tap the "you are here" image
 *   ok, yes, no            press that button of the open dialog
 *   $GPGGA,...             the receiver sends this NMEA sentence, CR LF after it
 *   unplug                 unplug the receiver
 *   quit                   (or the end of input) destroy the activity
 * After each line it prints what the screen shows. The argument --refuse-mock refuses mock locations.
 */
public class Start {
    public static void main(String[] args) {
        System.setProperty("refuseMock", "" + Arrays.asList(args).contains("--refuse-mock"));
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws IOException {
            MockLocationManager.allowed = !Boolean.getBoolean("refuseMock");
            installStore();
            UsbGpsReceiver.attach(true);
            // The phone's storage: the app's preferences outlast the run
            Path saved = Paths.get("target/phone/shared_prefs");
            Path preferences = RuntimeEnvironment.getApplication().getDataDir().toPath().resolve("shared_prefs");
            // Robolectric gives each run an empty data directory, unlike a phone, whose storage
            // persists, so the preferences are copied in here and copied back out at the end.
            copy(saved, preferences);

            ActivityController<UsbGpsActivity> controller = Robolectric.buildActivity(UsbGpsActivity.class).setup();
            UsbGpsActivity activity = controller.get();
            print(activity);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null && !line.equals("quit"); ) {
                System.out.println("> " + line);
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (line.equals("baud 4800") || line.equals("baud 9600"))
                    shadowOf(activity).getOptionsMenu().performIdentifierAction(line.endsWith("4800") ? 1 : 2, 0);
                else if (line.equals("connect"))
                    activity.findViewById(R.id.connect).performClick();
                else if (line.equals("tap"))
                    activity.findViewById(R.id.youarehere).performClick();
                else if (line.matches("ok|yes|no") && dialog != null && dialog.isShowing())
                    dialog.getButton(line.equals("no") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
                else if (line.startsWith("$")) {
                    UsbGpsReceiver.send(line + "\r\n");
                    UsbGpsReceiver.awaitReader();
                }
                else if (line.equals("unplug"))
                    UsbGpsReceiver.unplug();
                else
                    System.out.println("nothing to do for: " + line);
                // Unlike a phone, whose main looper runs on its own, Robolectric holds work posted
                // to the main thread until it is idled, so a command's queued messages and dialogs
                // show up only after this call.
                shadowOf(Looper.getMainLooper()).idle();
                print(activity);
            }
            controller.pause().stop().destroy();
            System.out.println("> destroyed");
            printLocation();
            copy(preferences, saved);
        }

        /** Installs a store app that opens market:// links. */
        public static void installStore() {
            ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            ComponentName store = new ComponentName("store.app", "store.app.Details");
            IntentFilter storeFilter = new IntentFilter(Intent.ACTION_VIEW);
            storeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            storeFilter.addDataScheme("market");
            packageManager.addActivityIfNotPresent(store);
            packageManager.addIntentFilterForActivity(store, storeFilter);
        }

        static void copy(Path from, Path to) throws IOException {
            Files.createDirectories(to);
            if (Files.isDirectory(from))
                try (DirectoryStream<Path> files = Files.newDirectoryStream(from)) {
                    for (Path file : files)
                        Files.copy(file, to.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                }
        }

        static void print(UsbGpsActivity activity) {
            ToggleButton connect = activity.findViewById(R.id.connect);
            System.out.println("toggle: " + connect.getText() + " (" + (connect.isChecked() ? "on" : "off") + ")");
            // As the user opening the options menu sees it
            Menu menu = shadowOf(activity).getOptionsMenu();
            activity.onPrepareOptionsMenu(menu);
            String items = "";
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                items += "  " + item.getTitle() + (item.isChecked() ? " (checked" : " (unchecked") + (item.isEnabled() ? ", enabled)" : ", disabled)");
            }
            System.out.println("menu:" + items);
            System.out.println("sentences: " + ((TextView)activity.findViewById(R.id.fromDevice)).getText());
            System.out.println("latitude: " + ((TextView)activity.findViewById(R.id.latitude)).getText()
                    + "  longitude: " + ((TextView)activity.findViewById(R.id.longitude)).getText()
                    + "  accuracy: " + ((TextView)activity.findViewById(R.id.accuracy)).getText());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing())
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
                System.out.println("started: " + intent.toUri(0));
            if (activity.isFinishing())
                System.out.println("activity finished");
            System.out.println("receiver line: " + UsbGpsReceiver.lineCoding());
            printLocation();
        }

        static void printLocation() {
            LocationManager locationManager = (LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            System.out.println("gps test provider: " + (MockLocationManager.testProviders.contains("gps") ? "registered" : "none")
                    + ", location: " + locationManager.getLastKnownLocation("gps"));
            System.out.println();
        }
    }
}
