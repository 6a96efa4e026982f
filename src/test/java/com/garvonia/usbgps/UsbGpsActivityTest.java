/*
 * Checks UsbGpsActivity apart from the driver's data path. The tests cover the start screen and
 * the gps test provider; the dialog that leads to developer settings when mock locations are
 * refused; the baud-rate menu, whose choice is kept across activities and locked while connected;
 * the you-are-here image, which opens a companion app, a store page or nothing; and the host-mode
 * enabler run through su. MockLocationManager and UsbGpsReceiver keep static state, so the @Before
 * method resets them before each test.
 */
package com.garvonia.usbgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.MockLocationManager;
import stubs.Start;
import stubs.UsbGpsReceiver;

@RunWith(RobolectricTestRunner.class)
public class UsbGpsActivityTest {

    @Before
    public void resetStandIns() {
        MockLocationManager.reset();
        UsbGpsReceiver.reset();
    }

    /**
     * PL2303driverTest also uses this helper through a static import.
     */
    static String text(UsbGpsActivity activity, int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startScreenShowsTheDisclaimerAndRegistersTheGpsProvider() {
        UsbGpsActivity activity = Robolectric.buildActivity(UsbGpsActivity.class).setup().get();
        assertEquals("Connect", text(activity, R.id.connect));
        assertEquals(activity.getString(R.string.disclaimer), text(activity, R.id.fromDevice));
        assertEquals("Latitude", text(activity, R.id.latitude_title));
        assertEquals("Longitude", text(activity, R.id.longitude_title));
        assertEquals("Accuracy", text(activity, R.id.accuracy_title));
        assertNotNull(((ImageView)activity.findViewById(R.id.youarehere)).getDrawable());
        // setup adds the gps test provider, and when mock locations are allowed no dialog opens.
        assertTrue(MockLocationManager.testProviders.contains("gps"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusedMockLocationsLeadToDeveloperSettings() {
        // Set before setup, so that MockLocationManager's addTestProvider throws SecurityException
        // while the activity starts.
        MockLocationManager.allowed = false;
        UsbGpsActivity activity = Robolectric.buildActivity(UsbGpsActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission needed", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's effects run before the started intent and the finishing state
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.APPLICATION_DEVELOPMENT_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void baudMenuStoresRestoresAndLocksTheRate() {
        ActivityController<UsbGpsActivity> first = Robolectric.buildActivity(UsbGpsActivity.class).setup();
        Menu menu = shadowOf(first.get()).getOptionsMenu();
        // Item 1 is 4800 and item 2 is 9600, as the connect tests show; 4800 is checked at first.
        assertTrue(menu.findItem(1).isChecked());
        menu.performIdentifierAction(2, 0);
        // The first activity is destroyed before the second one is built, which then shows 9600
        // checked.
        first.pause().stop().destroy();

        UsbGpsActivity second = Robolectric.buildActivity(UsbGpsActivity.class).setup().get();
        menu = shadowOf(second).getOptionsMenu();
        assertTrue(menu.findItem(2).isChecked());
        assertFalse(menu.findItem(1).isChecked());
        ((ToggleButton)second.findViewById(R.id.connect)).setChecked(true);
        // With the toggle checked, onPrepareOptionsMenu disables both rate items.
        second.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(1).isEnabled());
        assertFalse(menu.findItem(2).isEnabled());

        UsbGpsReceiver.attach(true);
        // Only create runs, so no options menu exists yet; connect still uses the stored 9600.
        UsbGpsActivity third = Robolectric.buildActivity(UsbGpsActivity.class).create().get();
        third.findViewById(R.id.connect).performClick();
        assertEquals("the stored rate, before the menu exists", "9600 8N1", UsbGpsReceiver.lineCoding());
        // The second tap disconnects.
        third.findViewById(R.id.connect).performClick();
    }

    @Test
    public void youAreHereOpensTheCompanionAppElseTheStoreElseNothing() {
        UsbGpsActivity activity = Robolectric.buildActivity(UsbGpsActivity.class).setup().get();
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        activity.findViewById(R.id.youarehere).performClick();
        // With no app able to handle either target, the tap starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // installStore adds an activity for market links, so the tap now opens the store page.
        Start.Run.installStore();
        activity.findViewById(R.id.youarehere).performClick();
        assertEquals("market://details?id=com.example.youarehere", shadowOf(activity).getNextStartedActivity().getDataString());

        ComponentName companion = new ComponentName("com.example.youarehere", "com.example.youarehere.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addActivityIfNotPresent(companion);
        packageManager.addIntentFilterForActivity(companion, launcher);
        // Once the companion package has a launcher activity, the tap opens that activity rather
        // than the store page.
        activity.findViewById(R.id.youarehere).performClick();
        assertEquals(companion, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void rootedDeviceRunsTheHostModeEnabler() throws IOException {
        // stubs/su stands first on the tests' PATH, so su works and the device counts as rooted
        Path su = Paths.get(System.getenv("SU_LOG"));
        // Deleted so the file holds only this run's su calls.
        Files.deleteIfExists(su);
        Robolectric.buildActivity(UsbGpsActivity.class).setup();
        // The first log under the enabler's tag reports the missing tablet_core_hardware.xml.
        assertEquals("Can't find tablet_core_hardware.xml", ShadowLog.getLogsForTag("HostModeEnabler").get(0).msg);
        // The three commands run in this order: mode 667 on the USB device folder, then 666 and
        // 644 on the permissions file.
        assertEquals("the file's mode is set back", "su -c chmod -R 667 //dev//bus//usb\n"
                + "su -c chmod -R 666 //system//etc//permissions//tablet_core_hardware.xml\n"
                + "su -c chmod -R 644 //system//etc//permissions//tablet_core_hardware.xml\n", new String(Files.readAllBytes(su)));
    }
}
