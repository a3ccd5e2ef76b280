/*
 * Callbacks for actions on thermometer profiles and devices: selecting, editing, deleting or
 * removing them, adding a device, and requests for help, ignore and refresh. Device selection and
 * removal also pass an int position.
 */
package com.jalbebex.smartNursery.thermometer.callback;

import com.jalbebex.smartNursery.thermometer.models.ThermoProfile;
import com.jalbebex.smartNursery.thermometer.models.ThermometerDevice;

public interface ThermoDeviceCallback
{
	void onProfileSelected(ThermoProfile profile);

	void onDeviceSelected(ThermometerDevice device, int position);

	void onProfileDeleted(ThermoProfile thermoProfile);

	void onDeviceRemoved(ThermometerDevice device, int position);

	void onProfileEdited(ThermoProfile thermoProfile);

	void onDeviceAdded(ThermometerDevice device);

	void onHelpRequested();

	void onIgnore();

	void onRefresh();
}
