package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the USB GPS receiver, as a device can't be had here: a Robolectric shadow of
 * UsbDeviceConnection that answers as a PL2303 chip with a GPS behind it, and attach() and unplug()
 * to plug it in and out. Bulk IN gives exactly the bytes that send() was handed; the interrupt
 * endpoint sends a status report when the modem lines change (DCD, DSR and CTS on once opened).
 */
@Implements(UsbDeviceConnection.class)
public class UsbGpsReceiver {
    public static final int DCD = 0x01, DSR = 0x02, RI = 0x08, CTS = 0x80;
    private static final Object lock = new Object();
    private static final ByteArrayOutputStream toSend = new ByteArrayOutputStream();
    private static byte[] lineCoding;
    private static int modemLines;
    private static boolean linesChanged, readerWaiting;
    private static UsbDevice device;

    /** Plugs the receiver in, with or without the app's permission to use it. */
    public static void attach(boolean permission) {
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 10, 1),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] { usbInterface });
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x067B, 0x2303, 0, 0, 0, null, null, "3.00",
                new UsbConfiguration[] { configuration }, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return null;
                    }
                });
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
    }

    /** Pulls the receiver out: it leaves the device list and the detach broadcast is sent. */
    public static void unplug() {
        shadowOf(usbManager()).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The GPS sends these characters. */
    public static void send(String text) {
        synchronized (lock) {
            toSend.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
            lock.notifyAll();
        }
    }

    /** Waits, 5 s at most, until the app has read all that was sent and waits for more. */
    public static void awaitReader() {
        long end = System.currentTimeMillis() + 5000;
        synchronized (lock) {
            while (!(readerWaiting && toSend.size() == 0) && System.currentTimeMillis() < end)
                waitFor(100);
        }
    }

    public static void setModemLines(int lines) {
        synchronized (lock) {
            modemLines = lines;
            linesChanged = true;
            lock.notifyAll();
        }
    }

    /** The line coding that SET_LINE_CODING set, such as "4800 8N1". */
    public static String lineCoding() {
        if (lineCoding == null)
            return "not set";
        int rate = (lineCoding[0] & 0xff) | (lineCoding[1] & 0xff) << 8 | (lineCoding[2] & 0xff) << 16 | (lineCoding[3] & 0xff) << 24;
        return rate + " " + lineCoding[6] + "NOEMS".charAt(lineCoding[5]) + new String[] { "1", "1.5", "2" }[lineCoding[4]];
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        setModemLines(DCD | DSR | CTS);
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        if (requestType == 0x21 && request == 0x20)
            lineCoding = Arrays.copyOfRange(buffer, offset, offset + 7);
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        synchronized (lock) {
            if (endpoint.getAddress() == 0x02)
                return length;
            if (endpoint.getAddress() == 0x81) {
                if (!linesChanged)
                    waitFor(timeout);
                if (!linesChanged)
                    return -1;
                linesChanged = false;
                buffer[offset + 8] = (byte)modemLines;
                return 10;
            }
            if (toSend.size() == 0) {
                readerWaiting = true;
                lock.notifyAll();
                waitFor(timeout);
                readerWaiting = false;
            }
            byte[] all = toSend.toByteArray();
            int n = Math.min(length, all.length);
            System.arraycopy(all, 0, buffer, offset, n);
            toSend.reset();
            toSend.write(all, n, all.length - n);
            return n > 0 ? n : -1;
        }
    }

    private static void waitFor(long millis) {
        try {
            lock.wait(millis);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static UsbManager usbManager() {
        return (UsbManager)RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    public static void reset() {
        synchronized (lock) {
            toSend.reset();
            lineCoding = null;
            modemLines = 0;
            linesChanged = readerWaiting = false;
            device = null;
        }
    }
}
