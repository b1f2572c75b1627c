/*
 * Holds one activated device as four strings that fromJson copies from a server entry.
 */
package device;

import org.json.JSONException;
import org.json.JSONObject;

// One entry of the licence server's activated_devices list.
public final class ActivatedDevice {
    public String manufacturer;
    public String model;
    public String activationDate;
    public String deviceId;

    public static ActivatedDevice fromJson(JSONObject json) throws JSONException {
        ActivatedDevice device = new ActivatedDevice();
        // getString throws JSONException for an absent key, so an entry missing any of the four
        // keys fails as a whole.
        device.manufacturer = json.getString("manufacturer");
        device.model = json.getString("model");
        device.activationDate = json.getString("activation_date");
        device.deviceId = json.getString("device_id");
        return device;
    }
}
