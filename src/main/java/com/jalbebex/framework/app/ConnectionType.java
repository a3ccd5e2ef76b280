/*
 * Names seven connection kinds, covering Wi-Fi modes, Bluetooth and BLE.
 */
package com.jalbebex.framework.app;

public enum ConnectionType {
   WI_FI_ADHOC,
   WI_FI_P2P,
   WI_FI_HUBBLE,
   BLUETOOTH,
   BLE,
   WI_FI_ROUTER,
   BLE_THERMO;
}
