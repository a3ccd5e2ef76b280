// Cloud stand-in: one device as the cloud stand-in holds it (registered to one account).
package standin.cloud;

import java.util.ArrayList;
import java.util.List;

/**
 * A device in the stand-in's state. The device stand-in reads these (registration id, MAC, owner,
 * token) to know which devices to play; availability and local IP may be changed at run time.
 */
public class CloudDevice {

    final int id;
    final String registrationId;
    volatile String ownerEmail;
    volatile String name;
    volatile String firmwareVersion;
    volatile float timeZone;
    volatile boolean available = true;
    volatile String localIp;
    volatile String registrationAt;
    /** Plain device token (what the app gets after decrypting encryptedAuthToken). */
    final String token;
    final List<CloudServer.Event> events = new ArrayList<>();

    CloudDevice(int id, String registrationId, String token) {
        this.id = id;
        this.registrationId = registrationId;
        this.token = token;
    }

    public int getId() {
        return id;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    /** Characters 6..18 of the registration id, as the app derives it. */
    public String getMacAddress() {
        return registrationId.length() >= 18 ? registrationId.substring(6, 18) : registrationId;
    }

    /** Model number read from the registration id prefix, e.g. 070162 gives 162. */
    public int getModelId() {
        try {
            return Integer.parseInt(registrationId.substring(2, 6));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public String getOwnerEmail() {
        return ownerEmail;
    }

    public String getName() {
        return name;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public float getTimeZone() {
        return timeZone;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public String getRegistrationAt() {
        return registrationAt;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return registrationId + " (" + name + ", owner " + ownerEmail + ")";
    }
}
