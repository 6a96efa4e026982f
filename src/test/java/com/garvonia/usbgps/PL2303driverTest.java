/*
 * Checks PL2303driver through UsbGpsActivity and also on its own, with UsbGpsReceiver attached.
 * The tests cover these cases: connecting sets the line coding at the rate picked in the menu;
 * received sentences fill the screen and the gps test provider; unplugging or a refused permission
 * turns the toggle off; modem-line reports reach the callback; and destroy closes the driver and
 * removes the provider. MockLocationManager and UsbGpsReceiver hold static state that would carry
 * over between tests, so the @Before method resets both. Driver work happens off the test thread,
 * so the helpers idle the main looper or poll before asserting.
 */
package com.garvonia.usbgps;

import static com.garvonia.usbgps.UsbGpsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.MockLocationManager;
import stubs.UsbGpsReceiver;

/**
 * The receiver jobs, through the activity with the stand-in receiver attached.
 */
@RunWith(RobolectricTestRunner.class)
public class PL2303driverTest {

    @Before
    public void resetStandIns() {
        MockLocationManager.reset();
        UsbGpsReceiver.reset();
    }

    static boolean connected(UsbGpsActivity activity) {
        // Idles the main looper first, so work posted to the main thread has run before the toggle
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ToggleButton)activity.findViewById(R.id.connect)).isChecked();
    }

    static void send(String sentences) {
        UsbGpsReceiver.send(sentences);
        // Calls awaitReader before idling, so anything the reading side posts is already queued
        // when the looper is drained.
        UsbGpsReceiver.awaitReader();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectSetsTheLineAtTheMenuRateAndASecondTapCloses() {
        UsbGpsActivity activity = Robolectric.buildActivity(UsbGpsActivity.class).setup().get();
        activity.findViewById(R.id.connect).performClick();
        // With no receiver attached the click leaves the toggle off.
        assertFalse("no receiver attached", connected(activity));

        UsbGpsReceiver.attach(true);
        activity.findViewById(R.id.connect).performClick();
        assertTrue(connected(activity));
        // 4800 is the default menu rate; the line is 8 data bits, no parity, 1 stop bit.
        assertEquals("4800 8N1", UsbGpsReceiver.lineCoding());
        activity.findViewById(R.id.connect).performClick();
        assertFalse(connected(activity));
        assertFalse(activity.Device.isConnected());

        // Menu item 2 picks 9600 while disconnected, and the next connect uses it.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(2, 0);
        activity.findViewById(R.id.connect).performClick();
        assertEquals("9600 8N1", UsbGpsReceiver.lineCoding());
        activity.findViewById(R.id.connect).performClick();
    }

    @Test
    public void sentencesShowThePositionAndSetTheMockLocation() {
        UsbGpsReceiver.attach(true);
        UsbGpsActivity activity = Robolectric.buildActivity(UsbGpsActivity.class).setup().get();
        activity.findViewById(R.id.connect).performClick();
        send("$GPGGA,124248.899,3321.7505,S,15111.3060,E,1,04,6.9,92.0,M,17.4,M,,0000*74\r\n"
                + "$GPVTG,360.0,T,348.7,M,0.14,N,0.3,K*1F\r\n"
                + "$GPGSA,A,3,,,,31,26,21,,,,,,,6.2,6.0,1.5*34\r\n$");
        // 3321.7505 S is -(33 + 21.7505 / 60), which is -33.362508, shown to six decimal places.
        assertEquals("-33.362508°", text(activity, R.id.latitude));
        // 15111.3060 E is 151 + 11.306 / 60, which is 151.188433.
        assertEquals("151.188433°", text(activity, R.id.longitude));
        assertEquals("      42m", text(activity, R.id.accuracy));
        // The screen shows each CR LF as LF.
        assertTrue(text(activity, R.id.fromDevice).endsWith("$GPVTG,360.0,T,348.7,M,0.14,N,0.3,K*1F\n$GPGSA,A,3,,,,31,26,21,,,,,,,6.2,6.0,1.5*34\n"));
        // The same fix reaches the gps provider's last known location through MockLocationManager.
        Location location = ((LocationManager)activity.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation("gps");
        assertEquals(-33.362508, location.getLatitude(), 1e-6);
        assertEquals(151.188433, location.getLongitude(), 1e-6);
        assertEquals(42, location.getAccuracy(), 0);

        // the "$" that ended the last send starts this sentence
        send("GPGGA,124250.000,,,,,0,00,,,M,,M,,*66\r\n$");
        // A quality of 0 clears all three fields.
        assertEquals("not fixed", text(activity, R.id.latitude));
        assertEquals("not fixed", text(activity, R.id.longitude));
        assertEquals("not fixed", text(activity, R.id.accuracy));
        // Disconnects at the end so the driver's status thread stops.
        activity.findViewById(R.id.connect).performClick();
    }

    @Test
    public void toggleTurnsOffWhenTheReceiverIsUnpluggedOrRefused() {
        UsbGpsReceiver.attach(true);
        UsbGpsActivity activity = Robolectric.buildActivity(UsbGpsActivity.class).setup().get();
        activity.findViewById(R.id.connect).performClick();
        assertTrue(connected(activity));
        // The detach reaches the driver's receiver, which closes the driver and turns the toggle
        // off.
        UsbGpsReceiver.unplug();
        assertFalse(connected(activity));
        assertFalse(activity.Device.isConnected());

        UsbGpsReceiver.attach(false);
        activity.findViewById(R.id.connect).performClick();
        // Without permission, open returns while the request is pending, so the toggle stays on.
        assertTrue("waiting for the permission", connected(activity));
        // Sends the permission answer with the grant refused; the driver's receiver then reports
        // onInitFailed.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PL2303driver.ACTION_USB_PERMISSION)
                .setPackage(activity.getPackageName()).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        assertFalse(connected(activity));
        assertFalse(activity.Device.isConnected());
    }

    static void awaitCalls(StringBuffer calls, String expected) throws InterruptedException {
        // Up to 50 polls 100 ms apart, about five seconds, because the status thread calls back
        // asynchronously; on timeout the assert shows the calls seen so far.
        for (int i = 0; i < 50 && !calls.toString().equals(expected); i++)
            Thread.sleep(100);
        assertEquals(expected, calls.toString());
    }

    @Test
    public void modemLineChangesReachTheCallback() throws Exception {
        // A StringBuffer, because the status thread appends to it while the test thread reads it.
        final StringBuffer calls = new StringBuffer();
        UsbGpsReceiver.attach(true);
        PL2303driver driver = new PL2303driver(RuntimeEnvironment.getApplication(), new PL2303callback() {
            public void onInitSuccess() { }
            public void onDisconnected() { }
            public void onInitFailed(String reason) { }
            public void onDSR(boolean DSR) { calls.append(" DSR " + DSR); }
            public void onDCD(boolean DCD) { calls.append(" DCD " + DCD); }
            public void onCTS(boolean CTS) { calls.append(" CTS " + CTS); }
            public void onRI(boolean RI) { calls.append(" RI " + RI); }
        });
        driver.open(driver.getDeviceList().get(0));
        // The first report sets DCD, DSR and CTS, and the calls arrive in that order.
        awaitCalls(calls, " DCD true DSR true CTS true");
        UsbGpsReceiver.setModemLines(UsbGpsReceiver.RI | UsbGpsReceiver.CTS);
        // The lines go from DCD, DSR and CTS to RI and CTS, so DCD and DSR fall, RI rises, and CTS
        // is not reported again.
        awaitCalls(calls, " DCD true DSR true CTS true DCD false DSR false RI true");
        driver.close();
    }

    @Test
    public void destroyClosesTheReceiverAndRemovesTheGpsProvider() {
        UsbGpsReceiver.attach(true);
        ActivityController<UsbGpsActivity> controller = Robolectric.buildActivity(UsbGpsActivity.class).setup();
        controller.get().findViewById(R.id.connect).performClick();
        send("$GPGGA,124248.899,3321.7505,S,15111.3060,E,1,04,6.9,92.0,M,17.4,M,,0000*74\r\n$");
        // Destroy without a second tap must still close the driver and remove the provider, which
        // leaves no last known location.
        controller.pause().stop().destroy();
        assertFalse(controller.get().Device.isConnected());
        assertFalse(MockLocationManager.testProviders.contains("gps"));
        assertNull(((LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation("gps"));
    }
}
