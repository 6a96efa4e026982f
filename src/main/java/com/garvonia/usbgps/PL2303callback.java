package com.garvonia.usbgps;

/**
 * Callback interface to be notified about information from serial port.
 */
public interface PL2303callback {
    /***
     * Initialization succeeded
     */
    public void onInitSuccess();

    /***
     * Disconnection from device
     */
    public void onDisconnected();

    /****
     * Initialization failed
     * @param reason description for failure
     */
    public void onInitFailed(String reason);

    /****
     * DSR status reported
     * @param DSR new state of DSR status bit
     */
    public void onDSR(boolean DSR);

    /****
     * DCD status reported
     * @param DCD new state of DCD status bit
     */
    public void onDCD(boolean DCD);

    /****
     * CTS status reported
     * @param CTS new state of CTS status bit
     */
    public void onCTS(boolean CTS);

    /****
     * RI status reported
     * @param RI new state of RI status bit
     */
    public void onRI(boolean RI);
}
