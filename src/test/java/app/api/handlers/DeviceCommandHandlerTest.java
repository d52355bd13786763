package app.api.handlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.core.LedDevice;

import com.synonor.api.ForegroundService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/**
 * Each job behind the token check, called as ResponseBuilder calls a handler once the token is
 * verified: execute() first, then executeAsText() for the JSON answer.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandHandlerTest {
    private ForegroundService service;

    @Before
    public void setUp() {
        service = Robolectric.setupService(ForegroundService.class);
        // Cleared so no LedDevice left by an earlier test, under another model, carries over.
        LedDevice.instance = null;
    }

    private DeviceCommandHandler handler(int action, String apiName, String... params) {
        DeviceCommandHandler handler = new DeviceCommandHandler(action);
        handler.service = service;
        handler.apiName = apiName;
        handler.headers = new HashMap<>();
        handler.params = new HashMap<>();
        // Params come in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            handler.params.put(params[i], params[i + 1]);
        }
        return handler;
    }

    private JSONObject call(int action, String apiName, String... params) throws Exception {
        DeviceCommandHandler handler = handler(action, apiName, params);
        // A Response is read as the answer; null means the JSON comes from executeAsText()
        // instead.
        Response response = handler.execute();
        return new JSONObject(response != null ? new String(body(response), StandardCharsets.UTF_8) : handler.executeAsText());
    }

    static byte[] body(Response response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // transferTo consumes the body stream, so read each Response once.
        response.data.transferTo(out);
        return out.toByteArray();
    }

    private static void assertAnswer(String status, String text, JSONObject answer) throws Exception {
        // The whole answer is the message, so a wrong status shows the statustext too.
        assertEquals(answer.toString(), status, answer.getString("status"));
        assertEquals(text, answer.getString("statustext"));
    }

    @Test
    public void setDeviceKeyIsWhatGetDeviceKeyAnswers() throws Exception {
        assertAnswer("Error", "Missing parameter deviceKey", call(8, "setDeviceKey"));
        // The key must be at least five characters: "abcd" (4) is refused, "panel-42" (8) is kept.
        assertAnswer("Error", "Device key must be min 5 chars long", call(8, "setDeviceKey", "deviceKey", "abcd"));
        assertAnswer("OK", "Device key set", call(8, "setDeviceKey", "deviceKey", "panel-42"));
        DeviceKeyApi api = new DeviceKeyApi();
        api.service = service;
        api.apiName = "getDeviceKey";
        // DeviceKeyApi reads back the key the handler stored.
        assertEquals("panel-42", new JSONObject(api.executeAsText()).getString("deviceKey"));
    }

    @Test
    public void remoteApiCallSettingIsStored() throws Exception {
        assertAnswer("OK", "Remote API calls disabled", call(11, "disableRemoteApiCall"));
        // Defaults are opposite to the expected value so a missing key fails the assertion.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(service).getBoolean("remoteApiCallEnabled", true));
        assertAnswer("OK", "Remote API calls enabled", call(11, "enableRemoteApiCall"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(service).getBoolean("remoteApiCallEnabled", false));
    }

    @Test
    public void setScreenBrightnessWritesSettingsInRange() throws Exception {
        // Level 50 answers internal 128.0 and stores 128; the brightness mode switches to manual.
        assertAnswer("OK", "Screen brightness set to 50% (internal: 128.0)", call(13, "setScreenBrightness", "level", "50"));
        assertEquals(128, Settings.System.getInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        // "auto" sets the automatic mode instead of a level.
        assertAnswer("OK", "Screen brightness set to auto", call(13, "setScreenBrightness", "level", "auto"));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        // 4.9 parses as a number but is below 5, so range and parse failures answer different
        // texts.
        assertAnswer("Error", "Only level in range 5..100% is allowed", call(13, "setScreenBrightness", "level", "4.9"));
        assertAnswer("Error", "Only level in range 5..100% is allowed", call(13, "setScreenBrightness", "level", "101"));
        assertAnswer("Error", "Parameter level must be a number", call(13, "setScreenBrightness", "level", "half"));
        assertAnswer("Error", "Missing parameter level", call(13, "setScreenBrightness"));
    }

    @Test
    public void deviceNodesThatAreMissingAnswerTheirError() throws Exception {
        // The sysfs and proc nodes do not exist here, so each write fails and its path appears in
        // the statustext.
        String backlight = call(12, "setScreenBacklightOn").getString("statustext");
        assertTrue(backlight, backlight.startsWith("Failed to switch backlight on due to /sys/devices/platform/backlight/"));
        assertTrue(call(12, "setScreenBacklightOff").getString("statustext").startsWith("Failed to switch backlight off due to "));
        JSONObject touch = call(15, "disableTouchScreen");
        assertTrue(touch.toString(), touch.getString("statustext").startsWith("Failed to set touch screen mode due to /proc/znd/TouchEnable"));
        // The property is set even though the node write failed.
        assertEquals("false", LedDevice.getProperty("persist.sys.touchenable"));
    }

    @Test
    public void systemBarsFollowTheSettingAndProperty() throws Exception {
        assertAnswer("OK", "Hide system bars", call(9, "hideSystemBars"));
        assertEquals(1, LedDevice.getSettingsInt(service, "systembar_hide"));
        assertEquals("true", LedDevice.getProperty("persist.sys.hideStatusBar"));
        // First broadcast of the test, so the hide call must be the first to broadcast.
        assertEquals("android.intent.action.HIDE_SHOW_BAR", shadowOf(service.getApplication()).getBroadcastIntents().get(0).getAction());
        assertAnswer("OK", "Show system bars", call(9, "showSystemBars"));
        assertEquals(0, LedDevice.getSettingsInt(service, "systembar_hide"));
        assertAnswer("OK", "Hide system bar buttons", call(14, "hideSystemBarButtons"));
        assertAnswer("OK", "Show system bar buttons", call(14, "showSystemBarButtons"));
    }

    @Test
    public void watchdogStartsAndStopsTheService() throws Exception {
        assertAnswer("OK", "Enable watchdog", call(16, "enableWatchdog"));
        assertEquals("watchdogd", LedDevice.getProperty("ctl.start"));
        assertAnswer("OK", "Disable watchdog", call(16, "disableWatchdog"));
        assertEquals("watchdogd", LedDevice.getProperty("ctl.stop"));
    }

    @Test
    public void sleepAndWakeupFollowTheInteractiveState() throws Exception {
        PowerManager power = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);
        // Sleep is refused while not interactive; wakeup then writes power_state 1, and sleep
        // writes 2.
        assertAnswer("Error", "Device looks like already sleeping", call(18, "sleepDevice"));
        assertAnswer("OK", "Waking up the device", call(20, "wakeupDevice"));
        assertEquals(1, LedDevice.getSettingsInt(service, "power_state"));
        shadowOf(power).setIsInteractive(true);
        assertAnswer("Error", "Device looks like not sleeping already", call(20, "wakeupDevice"));
        assertAnswer("OK", "Hibernating the device", call(18, "sleepDevice"));
        assertEquals(2, LedDevice.getSettingsInt(service, "power_state"));
    }

    @Test
    public void rebootAndShutdownNeedSystemPrivileges() throws Exception {
        assertAnswer("Error", "Missing system signed privileges to reboot the device", call(6, "rebootDevice"));
        assertAnswer("Error", "Missing system signed privileges to shutdown the device", call(17, "shutdownDevice"));

        // Platform-signed: the app and "android" share one signature.
        Signature[] platform = {new Signature("0102")};
        // Robolectric's own package info is changed in place so the app reports the platform
        // signature.
        shadowOf(service.getPackageManager()).getInternalMutablePackageInfo(service.getPackageName()).signatures = platform;
        PackageInfo android = new PackageInfo();
        android.packageName = "android";
        android.signatures = platform;
        shadowOf(service.getPackageManager()).installPackage(android);
        PowerManager power = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        assertAnswer("OK", "Rebooting the device", call(6, "rebootDevice"));
        assertAnswer("OK", "Shutdown the device", call(17, "shutdownDevice"));
        // Reboot is counted after the main looper runs for a second; shutdown must add no reboot
        // and log no failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, shadowOf(power).getTimesRebooted());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.startsWith("Failed to invoke IPowerManager.shutdown()"));
        }
    }

    @Test
    public void crashMeThrows() {
        // Action 0 throws straight out of execute() instead of answering an error.
        assertEquals("Test crash", assertThrows(IllegalStateException.class, () -> handler(0, "crashMe").execute()).getMessage());
    }

    @Test
    public void unknownApiAnswers404() throws Exception {
        // An unknown name answers a 404 Response rather than text.
        Response response = handler(19, "noSuchApi").execute();
        assertEquals(ResponseStatus.NOT_FOUND, response.status);
        assertEquals("Unknown API noSuchApi", new JSONObject(new String(body(response))).getString("statustext"));
    }

    @Test
    public void getDeviceInfoDescribesTheDevice() throws Exception {
        JSONObject info = call(2, "getDeviceInfo");
        assertEquals("robolectric", info.getString("model"));
        // 35 is the SDK level this Robolectric run uses.
        assertEquals(35, info.getInt("sdkVersion"));
    }

    @Test
    public void getLogcatFileIsALogAttachment() throws Exception {
        android.util.Log.i("DeviceCommandHandlerTest", "line of com.synonor.api for logcat");
        Response response = handler(3, "getLogcatFile").execute();
        assertEquals("text/plain", response.mimeType);
        // Size -1 marks unknown length; such bodies are sent chunked.
        assertEquals(-1, response.size);
        assertTrue(response.headers.get("content-disposition").toString().matches("attachment; filename=\"robolectric_logcat_.*\\.log\""));
        String text = new String(body(response), StandardCharsets.UTF_8);
        // Starts with the local time; the device info JSON and this test's log line are both
        // inside.
        assertTrue(text, text.startsWith("Local time: "));
        assertTrue(text, text.contains("\"model\": \"robolectric\""));
        assertTrue(text, text.contains("DeviceCommandHandlerTest: line of com.synonor.api for logcat"));
    }

    @Test
    public void getScreenShotIsAPngAttachment() throws Exception {
        Response response = handler(4, "getScreenShot").execute();
        assertEquals("image/png", response.mimeType);
        assertTrue(response.headers.get("content-disposition").toString().endsWith(".png\""));
        byte[] png = body(response);
        // The first four bytes of the PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }

    @Test
    public void ledsNeedAKnownModelAndBoard() throws Exception {
        // Model "robolectric" has no LED implementation; a known model without a known product
        // then fails at the serial port.
        assertAnswer("Error", "No LED implementation found for this device robolectric", call(10, "setAllLedsOff"));
        ShadowBuild.setModel("APPC-7XPL");
        assertAnswer("Error", "Failed setting LEDs because No serial port known for this platform robolectric",
                call(10, "setAllLeds", "lrgb", "1,2,3,4"));
    }

    @Test
    public void lrgbIsCheckedBeforeAnythingIsSent() throws Exception {
        ShadowBuild.setModel("APPC-7XPL");
        String failed = "Failed setting LEDs because ";
        assertAnswer("Error", failed + "Missing parameter lrgb", call(10, "setAllLeds"));
        // setAllLeds takes exactly one LED and setLeds exactly 52 on this model.
        assertAnswer("Error", failed + "Parameter lrgb must contain only one LED", call(10, "setAllLeds", "lrgb", "1,1,1,1;2,2,2,2"));
        assertAnswer("Error", failed + "Parameter lrgb must contain 52 LEDs, found: 2", call(10, "setLeds", "lrgb", "1,1,1,1;2,2,2,2"));
        assertAnswer("Error", failed + "Parameter lrgb must be in form 255,255,255,255 or 0xFFFFFFFF, found: 1,2,3", call(10, "setAllLeds", "lrgb", "1,2,3"));
        // Each decimal part is 0..255; hex forms are checked against 32 bits, 0x100000000 being
        // one past 0xFFFFFFFF.
        assertAnswer("Error", failed + "Only values 0..255 are allowed for lrgb, found: 256", call(10, "setAllLeds", "lrgb", "0,256,0,0"));
        assertAnswer("Error", failed + "Parameter lrgb value must be in range 0x0..0xFFFFFFFF, found: 0x100000000", call(10, "setAllLeds", "lrgb", "0x100000000"));
    }

    /**
     * Frame layout: 0x55 0xAA, four bytes per LED, trailer 0x88; 52 LEDs make 3 + 208 = 211 bytes.
     */
    private static byte[] frame(int count, int... led) {
        byte[] frame = new byte[3 + 4 * count];
        frame[0] = 0x55;
        frame[1] = (byte) 0xAA;
        for (int i = 0; i < 4 * count; i++) {
            frame[2 + i] = (byte) led[i % 4];
        }
        frame[frame.length - 1] = (byte) 0x88;
        return frame;
    }

    private static byte[] sent(String port) throws Exception {
        // What was written to the port is read back from a file of that name under java.io.tmpdir.
        return Files.readAllBytes(new File(System.getProperty("java.io.tmpdir"), port).toPath());
    }

    @Test
    public void setAllLedsSendsOneFrameToTheSerialPort() throws Exception {
        ShadowBuild.setModel("APPC-7XPL");
        ShadowBuild.setProduct("rk3568_panel");
        // 0xFF0000FF: full level and blue, scaled to the default color 0B,70,70,70; brightness + 240
        assertAnswer("OK", "All LED set to 255,0,0,255", call(10, "setAllLeds", "lrgb", "0xFF0000FF"));
        // Brightness byte 0xF0 + 0x0B = 0xFB, then blue 0x70, green 0, red 0.
        assertArrayEquals(frame(52, 0xFB, 0x70, 0, 0), sent("ttyS7"));
        // two channels lit: the brightness is capped at 4
        call(10, "setAllLeds", "lrgb", "255,255,255,0");
        // 0xF0 + 4 = 0xF4; blue 0, green and red 0x70 each.
        assertArrayEquals(frame(52, 0xF4, 0, 0x70, 0x70), sent("ttyS7"));
        assertAnswer("OK", "All LED set off", call(10, "setAllLedsOff"));
        // Off still sends the 0xF0 brightness byte, with all colors zero.
        assertArrayEquals(frame(52, 0xF0, 0, 0, 0), sent("ttyS7"));
    }

    @Test
    public void setLedsOnTheLargeStripSendsEachColor() throws Exception {
        ShadowBuild.setModel("APPC-10SLBe");
        ShadowBuild.setProduct("rk3288");
        // One lit LED plus 53 dark ones: 54 LEDs, 3 + 4 * 54 = 219 bytes.
        String lrgb = "255,0,255,0" + ";0,0,0,0".repeat(53);
        assertAnswer("OK", "LEDs set", call(10, "setLeds", "lrgb", lrgb));
        byte[] sent = sent("ttyS1");
        assertEquals(3 + 4 * 54, sent.length);
        // Only the header, the first LED and the second, dark LED are compared.
        assertArrayEquals(new byte[]{0x55, (byte) 0xAA, 1, 0, 0, (byte) 0xFF, 0, 0, 0, 0}, Arrays.copyOf(sent, 10));
    }
}
