package com.jalbebex.smartNursery.weightscale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalbebex.smartnursery.R;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import standin.host.PhoneTest;

/**
 * Jobs 2 to 6 of the scale: pairing it, its profiles with the cloud's profile endpoints, taking
 * readings from the scale stand-in (standin.ble.Scale) and assigning them, a profile's detail with
 * its trend, and the units of the device settings on those screens.
 */
public class ScaleJobsTest extends PhoneTest {

    static {
        System.setProperty("host.radios", "standin.ble.Scale");
    }

    private static final String SCALE_SERVICE = "00007802-0000-1000-8000-00805f9b34fb";

    /** A new account with a scale, logged in, on the scale's screen past its tour. */
    private void scaleScreen(String name, String email, String regId) {
        cloud.registerAccount(name, email, "Nursery1");
        cloud.addDevice(email, regId, "Scale", "01.00.00");
        logIn(email);
        act("wait 3");
        act("click dashBoardScaleImge");
        act("click txtskip");
    }

    /** From the scale's screen: add a device, the scale from the products, and start pairing. */
    private void startPairing() {
        act("click profilefloatingButtonAddDevice");
        act("item smart_nursery_main_frg_rcView 3");
        act("click btn_devicefeatures_skiptosetup");
        act("click startPairing");
        act("wait 1");
    }

    /**
     * Pair a new scale over BLE (the scan on 0x7802, serial and firmware reads, the password
     * handshake on 8a81/8a82), name it (a too-short name is refused) and go on to its first profile.
     */
    @Test
    public void scaleIsPairedNamedAndItsFirstProfileOpens() {
        scaleScreen("parent", "pair@example.com", "07000902050000000602EBCA49");
        startPairing();
        String found = act("ble MBP81-SCALE 02:05:00:00:00:06 " + SCALE_SERVICE + " firmware=V1.0.2");
        assertTrue(found, found.contains("\"02:05:00:00:00:06\""));
        act("item selectdialog_lv 0");
        assertTrue(act("wait 3").contains("SmartScaleSetupSuccess"));
        act("type device_name_edit_text ab");
        assertTrue(act("click btn_setupsuccess_getstarted").contains("Device name characters limit"));
        act("type device_name_edit_text Crib scale");
        assertTrue(act("click btn_setupsuccess_getstarted").contains("CreateProfileActivity"));
    }

    /** Add two profiles (an empty name refused), edit one, delete the other. */
    @Test
    public void profilesAreAddedEditedAndDeleted() {
        scaleScreen("mum", "profiles@example.com", "0700090207000000085EED0007");
        act("click profilefloatingButtonAddPrfoile");
        act("click txtAddNewProfile");
        assertTrue(act("click createprofile_btn_save").contains("Warning empty profile name"));
        act("type createprofile_et_name Mia");
        act("type createprofile_et_height 80");
        act("click createprofile_btn_save");
        act("wait 1");
        act("click txtAddNewProfile");
        act("type createprofile_et_name Dad");
        act("click createprofile_rb_parent");
        act("type createprofile_et_height 180");
        String two = act("click createprofile_btn_save") + act("wait 1");
        assertTrue(two, two.contains("rv_addNewProfile (2 items)"));
        act("click rowEditImage");
        act("type createprofile_et_height 82");
        act("click createprofile_btn_save");
        act("wait 1");
        act("click llDeleteProfile");
        String one = act("click android:button1") + act("wait 1");
        assertTrue(one, one.contains("rv_addNewProfile (1 items)"));
        act("click txtAddProfileCancel");
        // the list shows what the cloud keeps: Mia, 82 cm (2' 8"), no Dad
        String list = act("refresh swipeToRefresh") + act("wait 2") + act("screen");
        list = list.substring(list.lastIndexOf("== screen"));
        assertTrue(list, list.contains("\"Mia\"") && list.contains("2' 8\""));
        assertFalse(list, list.contains("Dad"));
    }

    /**
     * Pair, add the first profile (then the tours), download four weights, assign two (saving with none
     * selected only asks for a selection), discard one, keep the last for the next time.
     */
    @Test
    public void readingsAreAssignedDiscardedAndKept() {
        String regId = "0700090208000000095EED0008";
        scaleScreen("dad", "readings@example.com", regId);
        startPairing();
        String scale = "ble MBP81-SCALE 02:08:00:00:00:09 " + SCALE_SERVICE;
        act(scale + " weight=7.35 ago=3600");
        act(scale + " weight=7.10 ago=7200");
        act(scale + " weight=72.4 ago=90000");
        act(scale + " weight=3.2 ago=180000");
        act("item selectdialog_lv 0");
        act("wait 3");
        act("type device_name_edit_text Crib scale");
        act("click btn_setupsuccess_getstarted");
        act("type createprofile_et_name Mia");
        act("type createprofile_et_height 80");
        act("click createprofile_btn_save");
        act("wait 2");
        // the first profile leads on to the scale tours
        assertTrue(act("click btnGetStarted").contains("ScaleOnboardingFeatures"));
        assertTrue(act("click scalemode").contains("ScaleDualModeFeatures"));
        act("click skipTour");
        act("wait 4");
        act("click scanScale");
        String readings = act("wait 4");
        assertTrue(readings, readings.contains("16.20 lb") && readings.contains("159.61 lb"));
        act("click saveProfileWeight");
        assertTrue(act("item lv_profileslist 0").contains("Select readings"));
        // the list groups the readings by day, newest first: midnight may fall between the two newest
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        long now = System.currentTimeMillis();
        boolean oneDay = day.format(new Date(now - 3600_000L)).equals(day.format(new Date(now - 7200_000L)));
        act("item profile_expandableListView 1");
        act("item profile_expandableListView " + (oneDay ? 2 : 3));
        act("click saveProfileWeight");
        act("item lv_profileslist 0");
        act("wait 2");
        assertEquals(2, cloud.eventCount(regId));
        act("click deleteRow");
        act("click cancelProfileWeight");
        act("wait 1");
        String kept = act("click scanScale") + act("wait 11");
        assertTrue(kept, kept.contains("7.05 lb") && !kept.contains("159.61 lb") && !kept.contains("16.20 lb"));
        String dashboard = act("back") + act("wait 1");
        assertTrue(dashboard, dashboard.contains("\"Mia\"") && dashboard.contains("16.20"));
    }

    /**
     * Jobs 5 and 6: a profile with weights in the cloud; in kg and cm (device settings) the list,
     * the detail and its day, week and month trends show them; in st:lb the detail follows.
     */
    @Test
    public void detailShowsTheTrendInTheChosenUnits() throws Exception {
        String apiKey = cloud.registerAccount("gran", "detail@example.com", "Nursery1");
        String regId = "07000902090000000A5EED0009";
        cloud.addDevice("detail@example.com", regId, "Scale", "01.00.00");
        JsonObject created = post("/v1/profile?api_key=" + apiKey, "{\"name\":\"Ben\",\"height\":\"75\",\"gender\":\"Male\","
                + "\"relation\":\"children\",\"profile_settings\":{\"Device_ID\":\"" + regId + "\",\"IS_PRIMARY\":\"1\"}}");
        String profileId = created.getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsString();
        long day = 24 * 3600 * 1000L;
        long now = System.currentTimeMillis() - 60000;
        StringBuilder events = new StringBuilder();
        double[] kg = {7.0, 7.4, 6.5, 5.0};
        long[] at = {now, now - 1000, now - 8 * day, now - 40 * day};
        for (int i = 0; i < kg.length; i++) {
            events.append(i == 0 ? "" : ",").append("{\"alert\":\"53\",\"profile_id\":\"").append(profileId)
                    .append("\",\"value\":\"").append(kg[i]).append("\",\"captured_at\":\"").append(utc(at[i])).append("\"}");
        }
        post("/v2/devices/events?device_token=" + cloud.deviceToken(regId), "{\"events\":[" + events + "]}");
        logIn("detail@example.com");
        act("wait 3");
        act("click img_setting");
        act("click weightinkg");
        act("click heightincm");
        act("back");
        String list = act("click dashBoardScaleImge") + act("wait 3");
        assertTrue(list, list.contains("\"7.00\"") && list.contains("\"kg\"") && list.contains("\"75\""));
        act("click txtskip");
        String detail = act("click scaleProfileName");
        // BMI 7.0 kg / 0.75² m²
        assertTrue(detail, detail.contains("SmartScaleDetailActivity") && detail.contains("12.44") && detail.contains("7.00 kg"));
        assertEquals("[6.5, 7.2]", ys().subList(ys().size() - 2, ys().size()).toString());
        act("click week_graph_button");
        List<Float> weeks = ys();
        assertEquals(7.2f, weeks.get(weeks.size() - 1), 0.01f);
        assertEquals(5.0f, weeks.get(0), 0.01f);
        act("click month_graph_button");
        assertEquals(5.0f, ys().get(0), 0.01f);
        act("back");
        act("back");
        act("click img_setting");
        act("click weightinstlb");
        act("back");
        act("click dashBoardScaleImge");
        String stones = act("click scaleProfileName");
        // 7.0 kg = 1 st 1.43 lb
        assertTrue(stones, stones.contains("1:1.43") && stones.contains("\"stlb\"") && stones.contains("1:1.43 stlb"));
    }

    private List<Float> ys() {
        LineChart chart = (LineChart) current().findViewById(R.id.chart);
        List<Float> ys = new ArrayList<>();
        for (Entry e : chart.getData().getDataSets().get(0).getValues()) {
            ys.add(Math.round(e.getY() * 100) / 100f);
        }
        return ys;
    }

    private static String utc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** A call to the cloud as the app or the scale's uploads make it; the reply's JSON. */
    private static JsonObject post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(cloud.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                b.write(buf, 0, n);
            }
            return new JsonParser().parse(new String(b.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
