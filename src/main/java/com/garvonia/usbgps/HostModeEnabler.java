/*
 * Adds a USB host feature declaration to the system permissions XML file on a rooted device, then
 * offers a reboot so it takes effect. execute drives the sequence: enableWrite opens up the file
 * mode through su chmod, readFile loads the whole text into fileContents, parseFile filters it
 * into linesArray and reports whether the host entry is already there, writeFile rewrites the file
 * from linesArray, and disableWrite sets mode 644 again. The private steps share these two fields,
 * so readFile must run before parseFile, and parseFile before writeFile. isHostModeAccessible logs
 * the declared feature names and returns true.
 */
package com.garvonia.usbgps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/***
 * The purpose of the HostModeEnabler is to install the appropriate entry into /system/etc/permissions/tablet_core_hardware.xml
 * The text
 *   <feature name="android.hardware.usb.host" />
 * needs to be present in the XML file in order to make the Android USB-Host library accessible for user.
 */
public class HostModeEnabler {
    private final String tag = "HostModeEnabler";
    /**
     * Supplies the package manager, string resources and the dialog's owner.
     */
    private Context context;
    /**
     * Set by readFile and consumed by parseFile.
     */
    private String fileContents;
    /**
     * Rebuilt on each parseFile call; writeFile emits one entry per line, in this order.
     */
    private ArrayList<String> linesArray;

    /***
     * Create an instance bound to the given context
     * @param context context used to query system features and to show dialogs
     */
    public HostModeEnabler(Context context) {
        this.context = context;
    }

    /**
     * Runs chmod through su and waits for it; returns false only when starting or waiting throws,
     * so any exit status of the process still yields true.
     */
    private boolean enableWrite() {
        boolean retval = true;
        try {
            Process pr = Runtime.getRuntime().exec(new String[] { "su", "-c","chmod -R 666 //system//etc//permissions//tablet_core_hardware.xml" } );
            pr.waitFor();
        }
        catch (IOException ioEx) {
            Log.e(tag, "Can't make tablet_core_hardware.xml writeable.");
            retval = false;
        }
        catch (InterruptedException exInt) {
            Log.e(tag, "Can't make tablet_core_hardware.xml writeable.");
            retval = false;
        }
        return retval;
    }

    /**
     * Same pattern as enableWrite, but with mode 644, which leaves write permission to the owner
     * only.
     */
    private boolean disableWrite() {
        boolean retval = true;
        try {
            Process pr = Runtime.getRuntime().exec(new String[] { "su", "-c","chmod -R 644 //system//etc//permissions//tablet_core_hardware.xml" } );
            pr.waitFor();
        }
        catch (IOException ioEx) {
            Log.e(tag, "Can't make tablet_core_hardware.xml read-only.");
            retval = false;
        }
        catch (InterruptedException exInt) {
            Log.e(tag, "Can't make tablet_core_hardware.xml read-only.");
            retval = false;
        }
        return retval;
    }

    /**
     * Sizes a char buffer from in.available(), fills it with one read call and stores the text in
     * fileContents; returns false if the file is missing or reading throws.
     */
    private boolean readFile() {
        boolean retval = false;
        // read from file
        File file = new File("//system//etc//permissions", "tablet_core_hardware.xml");
        InputStream in = null;
        try {
            in = new FileInputStream(file);
        }
        catch (FileNotFoundException exFn) {
            Log.e(tag, "Can't find tablet_core_hardware.xml");
            return retval;
        }
        InputStreamReader isr = new InputStreamReader(in);
        try {
            char inputBuffer[] = new char[in.available()];
            isr.read(inputBuffer);
            fileContents = new String(inputBuffer);
            isr.close();
            in.close();
            retval = true;
        }
        catch (IOException ioEx) {
            Log.e(tag, "Can't read tablet_core_hardware.xml");
        }
        return retval;
    }

    /**
     * Keeps only trimmed lines that are the XML declaration, a permissions tag or a feature
     * element, and drops everything else, such as comments, from the rewritten file. For example,
     * "  <feature name=\"android.hardware.touchscreen\" />" is kept as "<feature
     * name=\"android.hardware.touchscreen\" />".
     */
    private boolean parseFile() {
        boolean usbHostEntryFound = false;

        linesArray = new ArrayList<String>();
        String[] lines = fileContents.split("\n");
        for (String line : lines) {
            String tLine = line.trim();
            // endsWith("permissions>") matches both the opening and the closing permissions tag.
            if(tLine.startsWith("<?xml") || tLine.endsWith("permissions>") || tLine.startsWith("<feature")) {
                linesArray.add(tLine);
                if (tLine.contains("android.hardware.usb.host")) {
                    usbHostEntryFound = true;
                }
            }
        }

        return usbHostEntryFound;
    }

    /**
     * Reads the system feature list and logs every non-null name; the result does not depend on
     * that list.
     */
    public boolean isHostModeAccessible() {
        PackageManager pacman = context.getPackageManager();
        FeatureInfo[] features = pacman.getSystemAvailableFeatures();

        String info = "This device declares the following features:\n\n";
        for (int i = 0; i < features.length; i++) {
            if (features[i].name != null) info += " "+features[i].name+"\n";
        }
        Log.d(tag,info);
        return true;
    }

    /**
     * FileWriter truncates the file, so its new content is exactly linesArray joined with
     * newlines.
     */
    private boolean writeFile() {
        // write back to file
        File file = new File("//system//etc//permissions", "tablet_core_hardware.xml");
        try {
            BufferedWriter fw = new BufferedWriter(new FileWriter(file));
            for ( String line : linesArray ) {
                fw.write(line+"\n");
            }
            fw.close();
            return true;
        }
        catch(IOException ioEx) {
            Log.e(tag, "Can't write to tablet_core_hardware.xml");
            return false;
        }
    }

    /**
     * Each step runs only if the one before it succeeded. Once write access was granted, every path
     * sets the mode back to 644, whether the entry is already present or reading or writing fails.
     */
    public void execute() {
        // install host mode entry in /system/etc/permissions/tablet_core_hardware.xml
        if (enableWrite()) {
            if (readFile()) {
                if (!parseFile()) {
                    // The last kept line is normally the closing permissions tag. With 4 kept
                    // lines, last is 3, so the entry goes to index 3 and the closing tag moves to
                    // 4. An empty list gives -1 here, and add throws IndexOutOfBoundsException.
                    int last = linesArray.size() - 1;
                    String entry = "<feature name=\"android.hardware.usb.host\" />";
                    linesArray.add(last, entry);
                    if (writeFile()) {
                        // The restart prompt appears only after the mode was set back
                        // successfully.
                        if (disableWrite()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(context.getString(R.string.restart_needed))
                                    .setIcon(R.drawable.ic_launcher)
                                    .setMessage(context.getString(R.string.host_mode_installed))
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // Choosing yes reboots through su; any failure is
                                                // swallowed. The no button only dismisses the
                                                // dialog.
                                                Process proc = Runtime.getRuntime().exec(new String[]{"su", "-c", "reboot"});
                                                proc.waitFor();
                                            }
                                            catch (IOException | InterruptedException exErr) {
                                                // ignore
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.no,null)
                                    .show();
                        }
                    }
                    else disableWrite();
                }
                else disableWrite();
            }
            else disableWrite();
        }
    }
}
