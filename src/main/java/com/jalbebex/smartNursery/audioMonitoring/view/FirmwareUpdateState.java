/*
 * Names five states of a firmware update: none, in progress, finished, failed and rebooting.
 */
package com.jalbebex.smartNursery.audioMonitoring.view;

public enum FirmwareUpdateState {
    NO_UPDATE,
    UPGRADING,
    UPGRADE_FINISH,
    UPGRADE_FAILED,
    REBOOTING
}
