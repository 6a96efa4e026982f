/*
 * Drives a Prolific PL2303 USB serial chip through Android's USB host API. open checks or requests
 * permission, claims interface 0, sorts its endpoints, runs the chip's vendor start-up requests
 * and starts a thread that polls the interrupt endpoint for modem-line changes. setup, which needs
 * the connection that open made, writes the line coding, and the streams from getInputStream and
 * getOutputStream move bytes over the bulk endpoints. The volatile connected flag is set by open
 * and cleared by close, and it ends the status loop and the read loop. One BroadcastReceiver
 * serves two things: the permission answer, which calls open again, and the detach of the open
 * device, which calls close.
 */
package com.garvonia.usbgps;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Driver for the Prolific PL2303 USB serial chip, through the Android USB host API.
 * States of the modem lines and the connection are reported through a PL2303callback.
 */
public class PL2303driver {
    /**
     * Action of the broadcast that the permission request's PendingIntent sends back; it is
     * package-private, and the tests send it directly.
     */
    static final String ACTION_USB_PERMISSION = "com.garvonia.usbgps.USB_PERMISSION";
    /**
     * getDeviceList keeps only devices that match both this vendor id and the product id below.
     */
    private static final int VENDOR_ID = 0x067B;
    private static final int PRODUCT_ID = 0x2303;
    /**
     * Milliseconds allowed for each USB transfer. The read loops retry after a timeout, so this
     * also bounds how long they take to notice that connected was cleared.
     */
    private static final int TIMEOUT = 100;
    // Bits of byte 8 of the status report on the interrupt endpoint
    private static final int DCD = 0x01, DSR = 0x02, RI = 0x08, CTS = 0x80;

    /**
     * Rates in bits per second; setup writes the value as four bytes, least significant first.
     */
    public enum BaudRate {
        B0(0), B4800(4800), B9600(9600);
        final int value;
        BaudRate(int value) { this.value = value; }
    }

    /**
     * The count of data bits goes unchanged into the last byte of the line coding.
     */
    public enum DataBits {
        D8(8);
        final int value;
        DataBits(int value) { this.value = value; }
    }

    /**
     * 0 is the line-coding byte for one stop bit.
     */
    public enum StopBits {
        S1(0);
        final int value;
        StopBits(int value) { this.value = value; }
    }

    /**
     * 0 is the line-coding byte for no parity.
     */
    public enum Parity {
        NONE(0);
        final int value;
        Parity(int value) { this.value = value; }
    }

    /**
     * setup sends this value as the index of vendor write request 0.
     */
    public enum FlowControl {
        OFF(0);
        final int value;
        FlowControl(int value) { this.value = value; }
    }

    private final Context context;
    private final PL2303callback callback;
    private final UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    /**
     * open sets these by endpoint type and direction, and the transfers use them.
     */
    private UsbEndpoint bulkIn, bulkOut, interruptIn;
    /**
     * Volatile because the status thread and reading threads poll it while close clears it from
     * another thread.
     */
    private volatile boolean connected = false;
    /**
     * Runs statusReader; close joins it before closing the connection.
     */
    private Thread statusThread;

    /**
     * Only looks up the UsbManager; no USB traffic happens until open.
     */
    public PL2303driver(Context context, PL2303callback callback) {
        this.context = context;
        this.callback = callback;
        usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * The answer to a permission request, and the detach of the open device.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both the permission answer and the detach broadcast carry the device as
            // EXTRA_DEVICE.
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                // open registered the receiver only to get this answer, so the registration is
                // dropped before open runs again; a successful open registers it anew for
                // detaches.
                context.unregisterReceiver(this);
                if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    callback.onInitFailed("USB permission refused");
                else try {
                    // Permission is now granted, so open goes past the request this time; a
                    // failure has already been reported through onInitFailed.
                    open(usbDevice);
                }
                catch (IOException e) {
                    // already reported through onInitFailed
                }
            }
            else if (connected && usbDevice != null && usbDevice.equals(device)) {
                // Only a detach of the device this driver opened, while it is connected, leads
                // here; detaches of other devices are ignored.
                close();
            }
        }
    };

    /**
     * Lists the attached devices with the PL2303's vendor and product ids.
     */
    public ArrayList<UsbDevice> getDeviceList() {
        ArrayList<UsbDevice> devices = new ArrayList<UsbDevice>();
        // The list is empty when no matching device is attached.
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            if (usbDevice.getVendorId() == VENDOR_ID && usbDevice.getProductId() == PRODUCT_ID)
                devices.add(usbDevice);
        }
        return devices;
    }

    /**
     * Asks for the permission first where the app lacks it, and goes on once it is granted.
     * The result is reported through onInitSuccess or onInitFailed; a failure is thrown too.
     */
    public void open(UsbDevice device) throws IOException {
        // Without permission, the request goes out and open returns at once with no result; the
        // receiver calls open again once the answer arrives.
        if (!usbManager.hasPermission(device)) {
            context.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
            // setPackage limits the broadcast to this app; FLAG_MUTABLE lets the system add the
            // device and the granted flag to the intent.
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
            return;
        }
        // Stored before the checks; the receiver's detach branch compares against it.
        this.device = device;
        try {
            // openDevice gives null when the device can't be opened.
            connection = usbManager.openDevice(device);
            if (connection == null)
                throw new IOException("Can't open the device");
            // With force set to true, claimInterface detaches any kernel driver bound to interface
            // 0.
            usbInterface = device.getInterface(0);
            if (!connection.claimInterface(usbInterface, true))
                throw new IOException("Can't claim interface 0");
            // Each endpoint goes into one slot: an interrupt endpoint in either direction becomes
            // interruptIn, any other IN endpoint becomes bulkIn, and the rest become bulkOut. If
            // there are several of a kind, the last one wins.
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
                    interruptIn = endpoint;
                else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    bulkIn = endpoint;
                else
                    bulkOut = endpoint;
            }
            if (interruptIn == null || bulkIn == null || bulkOut == null)
                throw new IOException("Endpoints not found");
            // The chip's start-up sequence
            vendorRead(0x8484);
            // Each step throws when its transfer fails, so the sequence stops at the first failure
            // and the catch below closes the connection.
            vendorWrite(0x0404, 0);
            vendorRead(0x8484);
            vendorRead(0x8383);
            vendorRead(0x8484);
            vendorWrite(0x0404, 1);
            vendorRead(0x8484);
            vendorRead(0x8383);
            vendorWrite(0, 1);
            vendorWrite(1, 0);
            vendorWrite(2, 0x44);
        }
        catch (IOException e) {
            // connection is still null here when openDevice failed.
            if (connection != null)
                connection.close();
            // The failure is both reported and rethrown, so a direct caller and the permission
            // receiver both learn of it.
            callback.onInitFailed(e.getMessage());
            throw e;
        }
        // Set before the thread starts, because statusReader's loop exits as soon as it reads
        // false.
        connected = true;
        // Registered only after a successful open; close unregisters it.
        context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        statusThread = new Thread(statusReader);
        statusThread.start();
        callback.onInitSuccess();
    }

    /**
     * Reads the status reports of the interrupt endpoint and reports the modem lines that changed.
     */
    private final Runnable statusReader = new Runnable() {
        public void run() {
            // Each report is ten bytes; byte 8 holds the modem-line bits.
            byte[] status = new byte[10];
            // lines starts at 0, so the first full report calls back for every line that is set.
            int lines = 0;
            while (connected) {
                // A timeout or a short report is skipped and the loop polls again.
                if (connection.bulkTransfer(interruptIn, status, status.length, TIMEOUT) < status.length)
                    continue;
                // XOR gives the bits that flipped. With lines at 0x83 (DCD, DSR, CTS) and a new
                // byte of 0x88 (RI, CTS), changed is 0x0B, so onDCD(false), onDSR(false) and
                // onRI(true) are called, and onCTS is not.
                int changed = lines ^ (status[8] & 0xff);
                lines = status[8] & 0xff;
                // Callbacks run on the status thread in the fixed order DCD, DSR, RI, CTS.
                if ((changed & DCD) != 0) callback.onDCD((lines & DCD) != 0);
                if ((changed & DSR) != 0) callback.onDSR((lines & DSR) != 0);
                if ((changed & RI) != 0) callback.onRI((lines & RI) != 0);
                if ((changed & CTS) != 0) callback.onCTS((lines & CTS) != 0);
            }
        }
    };

    public boolean isConnected() {
        return connected;
    }

    /**
     * Uses the receiver registration, thread and connection that a successful open set up.
     */
    public void close() {
        // Clearing the flag first ends the status loop and any blocked reads within about one
        // TIMEOUT, which the join below waits for.
        connected = false;
        context.unregisterReceiver(usbReceiver);
        try {
            // Waits for the status thread, so the connection is not closed while a transfer is
            // under way.
            statusThread.join();
        }
        catch (InterruptedException e) {
        }
        connection.releaseInterface(usbInterface);
        connection.close();
        // Runs on the thread that called close, which is the main thread when a detach broadcast
        // triggers it.
        callback.onDisconnected();
    }

    /**
     * A read returns as soon as one transfer brings bytes, and -1 once the device is closed.
     */
    public InputStream getInputStream() {
        // Each call returns a new stream over the same connection.
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                // Returns -1 at end of stream, otherwise the byte as a value from 0 to 255.
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // A fresh buffer for each call; the received bytes are copied to b starting at
                // off.
                byte[] buffer = new byte[len];
                while (connected) {
                    // A timeout gives a negative count, so the loop retries until bytes arrive or
                    // connected is cleared.
                    int n = connection.bulkTransfer(bulkIn, buffer, len, TIMEOUT);
                    if (n > 0) {
                        System.arraycopy(buffer, 0, b, off, n);
                        return n;
                    }
                }
                // Returns -1 once connected is false, including for a read that starts after
                // close.
                return -1;
            }
        };
    }

    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // One transfer per byte. OutputStream's write(byte[]) methods fall back to this
                // one, so a sentence of n bytes takes n transfers.
                if (connection.bulkTransfer(bulkOut, new byte[] { (byte)b }, 1, TIMEOUT) < 0)
                    throw new IOException("USB write failed");
            }
        };
    }

    /**
     * Sets the line coding (SET_LINE_CODING) and the flow control.
     */
    public void setup(BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flowControl) throws IOException {
        int rate = baudRate.value;
        // For B4800, 4800 is 0x12C0, which gives the bytes C0 12 00 00, followed by stop bits 0,
        // parity 0 and data bits 8: a seven-byte line coding.
        byte[] lineCoding = { (byte)rate, (byte)(rate >> 8), (byte)(rate >> 16), (byte)(rate >> 24),
                (byte)stopBits.value, (byte)parity.value, (byte)dataBits.value };
        // Request type 0x21 is class, to interface, host to device; request 0x20 is
        // SET_LINE_CODING.
        check(connection.controlTransfer(0x21, 0x20, 0, 0, lineCoding, lineCoding.length, TIMEOUT));
        vendorWrite(0, flowControl.value);
    }

    private void vendorRead(int value) throws IOException {
        // Request type 0xC0 is vendor, device to host; the one byte read is discarded.
        check(connection.controlTransfer(0xC0, 0x01, value, 0, new byte[1], 1, TIMEOUT));
    }

    private void vendorWrite(int value, int index) throws IOException {
        // Request type 0x40 is vendor, host to device, with no data; value and index carry the
        // setting.
        check(connection.controlTransfer(0x40, 0x01, value, index, null, 0, TIMEOUT));
    }

    private static void check(int result) throws IOException {
        // controlTransfer returns a negative count on failure.
        if (result < 0)
            throw new IOException("USB control transfer failed");
    }
}
