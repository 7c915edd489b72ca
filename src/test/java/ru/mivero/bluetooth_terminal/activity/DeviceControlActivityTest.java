/*
 * Drives DeviceControlActivity through Robolectric against a GcodePrinter paired on the shadow
 * Bluetooth adapter. setUp turns the adapter on, pairs the printer and starts the screen.
 * pickPrinter runs the real DeviceListActivity and feeds its result back, and waitFor sleeps and
 * idles the main looper until the connector's reader thread has posted what the printer answered.
 * Commands are checked through the printer's received lines and written bytes, and screen effects
 * through view text, drawables, toasts and dialogs. tearDown disconnects and waits for the reader
 * thread to exit, so none of its messages reach a later test.
 */
package ru.mivero.bluetooth_terminal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.CheckBoxPreference;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import printer.GcodePrinter;
import ru.mivero.bluetooth_terminal.R;
import ru.mivero.bluetooth_terminal.Splash;
import ru.mivero.bluetooth_terminal.bluetooth.DeviceConnector;
import ru.mivero.bluetooth_terminal.bluetooth.DeviceListActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlActivityTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The status labels, checked together after each connection state change, since all of them
     * must show the same text.
     */
    private static final int[] LABELS = {R.id.blueresult, R.id.txtblue2, R.id.txtblue3, R.id.txtblue4};

    private GcodePrinter printer;
    private ActivityController<DeviceControlActivity> controller;
    private DeviceControlActivity activity;

    @Before
    public void setUp() throws Exception {
        // The adapter must be on before the screen starts. With it off, the connect button asks to
        // enable Bluetooth instead of opening the device list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Pairing happens before setup so that the device list built in pickPrinter finds this
        // printer. The printer's thread then waits for the app to connect the shared shadow
        // socket.
        printer = GcodePrinter.pair("Printer", ADDRESS);
        controller = Robolectric.buildActivity(DeviceControlActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Either branch of 연결 drops the connection, which is static and outlives the test. What
        // its reader thread still hands on is taken here, not by the next test's activity.
        click(R.id.btn1Bluetooth);
        // Polls until no thread is running code of DeviceConnector's classes. The anonymous reader
        // Runnable counts too, because its class name begins with DeviceConnector's, so the reader
        // has returned from its final stop().
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().startsWith(DeviceConnector.class.getName())));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsAllPagesAndRequestsSplash() {
        // One view from each area of the screen must already exist right after setup.
        for (int id : new int[]{R.id.btn1Bluetooth, R.id.txtprint, R.id.btn2zup, R.id.txtoffset,
                R.id.vprogressbar, R.id.speedimage, R.id.log_textview, R.id.command_edittext}) {
            assertNotNull(activity.findViewById(id));
        }
        for (int id : LABELS) assertEquals("Not connected", text(id));
        // The first activity started after setup must be Splash, which then closes itself.
        assertEquals(Splash.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashClosesItself() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertFalse(splash.isFinishing());
        // idleFor moves the paused main looper's clock forward by exactly the 2000 ms that Splash
        // posts, so its finish() runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void tabsSwitchPagesAndBackgrounds() {
        click(R.id.btn03);
        // Tab buttons select zero-based pager items, btn03 mapping to item 2. Only the selected
        // tab shows its press drawable.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(R.drawable.btnsettingpress, background(R.id.btn03));
        assertEquals(R.drawable.btnmain, background(R.id.btn01));
        click(R.id.btn01);
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(R.drawable.btnmainpress, background(R.id.btn01));
        assertEquals(R.drawable.btnsetting, background(R.id.btn03));
    }

    @Test
    public void connectsShowsStateSurvivesRecreationAndDisconnects() throws Exception {
        // The shadow device hands this same socket to every createRfcommSocketToServiceRecord
        // call, whatever the UUID. The test thus holds the socket the app will connect and can
        // block it.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Holds socket.connect() in the reader thread, so state 1 lasts long enough for the
        // connecting text to be checked.
        shadowOf(socket).blockConnect();
        pickPrinter();
        // Delivers the state-1 message that connect() posted.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : LABELS) assertEquals("연결중", text(id));
        shadowOf(socket).unblockConnect();
        waitFor(() -> text(R.id.blueresult).equals("Printer 성공"));
        for (int id : LABELS) assertEquals("Printer 성공", text(id));

        String log = text(R.id.log_textview);
        // recreate destroys and rebuilds the activity. The log text and the subtitle must come
        // back, and the connection survives because it is held statically.
        activity = controller.recreate().get();
        assertEquals(log, text(R.id.log_textview));
        assertEquals("Printer", activity.getSupportActionBar().getSubtitle());

        // While connected, the same button disconnects, and the resulting state-0 message resets
        // every label and the subtitle.
        click(R.id.btn1Bluetooth);
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : LABELS) assertEquals("Not connected", text(id));
        assertEquals("Not connected", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void connectEntryPointsOpenDeviceListOrAskToEnableBluetooth() {
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        // Request code 1 asks DeviceListActivity for a device, both from the menu and from the
        // search key.
        assertEquals(DeviceListActivity.class.getName(), nextRequest(1).getComponent().getClassName());
        activity.onSearchRequested();
        assertEquals(DeviceListActivity.class.getName(), nextRequest(1).getComponent().getClassName());

        // With the adapter off, the button and the menu both start ACTION_REQUEST_ENABLE under
        // request code 2 instead.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(R.id.btn1Bluetooth);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextRequest(2).getAction());
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextRequest(2).getAction());
    }

    @Test
    public void typedCommandIsSentWithLineEndingOnlyWhenConnected() {
        // While not connected, Enter sends nothing and the field keeps its text.
        type("M21");
        assertEquals("", printer.written.toString());
        assertEquals("M21", text(R.id.command_edittext));

        connect();
        type("M21");
        // Waiting for the reply to M21 shows it went out and came back before the second command
        // is sent.
        waitFor(() -> text(R.id.log_textview).contains("echo:SD card ok"));
        EditText command = (EditText) activity.findViewById(R.id.command_edittext);
        command.setText("M105");
        // The keyboard's send action sends just as the Enter key in type() does, each with the
        // default "\n" ending.
        command.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> printer.received.size() == 2);
        assertEquals("M21\nM105\n", printer.written.toString());
        assertTrue(text(R.id.log_textview).contains("M105"));
    }

    @Test
    public void hexModePadsFiltersAndSendsBytes() {
        // Switches to hex mode, keeps the default ending and leaves the log options unchecked, so
        // the field is not cleared after sending.
        changeSettings("HEX", null, false);
        connect();
        type("4D31");
        type("4D3130");
        // An odd length gets a leading 0, so "D3130" is sent as 0D 31 30: a CR, then "10", then
        // the "\n" ending. The three sends give 3 + 4 + 4 = 11 bytes, and the printer reads the
        // lines "M1", "M10" and "10", skipping the empty line before the CR.
        type("D3130");
        waitFor(() -> printer.written.length() == 11);
        assertEquals("M1\nM10\n\r10\n", printer.written.toString());
        // The field shows the padded text, and the log line is spaced as Utils.printHex formats
        // it.
        assertEquals("0D3130", text(R.id.command_edittext));
        assertTrue(text(R.id.log_textview).endsWith("0D 31 30"));

        EditText command = (EditText) activity.findViewById(R.id.command_edittext);
        // The hex input filter drops G, x and ! as they are set.
        command.setText("G4x1!");
        assertEquals("41", command.getText().toString());
    }

    @Test
    public void settingsTakeEffectWhenTheScreenStartsAgain() {
        connect();
        type("M21");
        waitFor(() -> printer.received.size() == 1);
        // With default settings, the log shows no direction markers.
        assertFalse(text(R.id.log_textview).contains(">>"));

        // The Java literal "\\r\\n" is the backslash text that the preference stores. The bytes
        // written show the app sends it as a real CR LF.
        changeSettings(null, "\\r\\n", true);
        type("M20");
        waitFor(() -> text(R.id.log_textview).contains("End file list"));
        assertEquals("M21\nM20\r\n", printer.written.toString());
        // With timing and direction on, each log line gets an [HH:mm:ss.SSS] stamp, with ">>" for
        // sent and "<<" for received.
        assertTrue(text(R.id.log_textview).matches("(?s).*\\[\\d\\d:\\d\\d:\\d\\d\\.\\d{3}] >> M20.*"));
        assertTrue(text(R.id.log_textview).matches("(?s).*\\[\\d\\d:\\d\\d:\\d\\d\\.\\d{3}] << echo:SD card ok.*"));
        // With need_clean on, the field is emptied after sending.
        assertEquals("", text(R.id.command_edittext));
    }

    @Test
    public void sdCardListingPicksFilePrintsAndStops() {
        connect();
        click(R.id.btn1print);
        // Print with no file chosen only toasts. The printer's final list shows nothing was sent
        // for it.
        assertEquals("출력파일을 선택해주세요", ShadowToast.getTextOfLatestToast());

        click(R.id.btn1sdselect);
        // The dialog only appears once the M20 listing has come back over the link, so the test
        // polls for it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("CUBE.GCO", "VASE.GCO", "GEAR.GCO"), Arrays.asList((Object[]) dialog.getItems()));
        // Index 1 picks VASE.GCO, and the print label shows the chosen name.
        dialog.clickOnItem(1);
        assertEquals("VASE.GCO", text(R.id.txtprint));

        click(R.id.btn1print);
        // printer.isPrinting becomes true only after M24 follows a successful M23.
        waitFor(printer::isPrinting);
        click(R.id.btn1stop);
        waitFor(() -> !printer.isPrinting());
        assertEquals(Arrays.asList("M21", "M20", "M23 VASE.GCO", "M24", "M25"), printer.received);
    }

    @Test
    public void controlPageStepsClampsHomesAndExtrudes() {
        connect();
        // X moves in steps of 10 from 0. The first ten clicks send X10 to X100, and the eleventh
        // stays at 100, sends G1 X100 again and toasts. That makes X90 index 8 of received, so
        // subList(8, 21) starts there.
        for (int i = 0; i < 11; i++) click(R.id.btn2xup);
        assertEquals("더 이상 X축은 올라갈 수 없습니다.", ShadowToast.getTextOfLatestToast());
        // G28 resets the tracked X to 0, so the next up sends X10.
        click(R.id.btn2home);
        click(R.id.btn2xup);
        click(R.id.btn2xdown);
        // At 0, down sends G1 X0 again and toasts, as at the upper end.
        click(R.id.btn2xdown);
        assertEquals("더 이상 X축은 내려갈 수 없습니다.", ShadowToast.getTextOfLatestToast());
        click(R.id.btn2zdown);
        click(R.id.btn2zup);
        click(R.id.btn2yup);
        click(R.id.btn2ydown);
        // Extrusion is cumulative, E10 then E20, each at F200.
        click(R.id.btn2extu);
        click(R.id.btn2extu);
        waitFor(() -> printer.received.size() == 21);
        assertEquals(Arrays.asList("G1 X90", "G1 X100", "G1 X100", "G28", "G1 X10", "G1 X0", "G1 X0",
                "G1 Z10", "G1 Z0", "G1 Y10", "G1 Y0", "G1 F200 E10", "G1 F200 E20"), printer.received.subList(8, 21));
    }

    @Test
    public void settingPageLevelsAsksAndSetsZOffset() {
        connect();
        // Raising the offset first sends a bare M851 query. The label takes its value from the
        // printer's "echo:Z Offset:-1.5" reply.
        click(R.id.btn3offup);
        // Lines that come before the offset reply, such as an earlier command's "ok", are skipped.
        activity.appendLog("ok\n", false, false, false);
        activity.appendLog("echo:busy: processing\n", false, false, false);
        // Only the offset reply may set the label; the injected lines before it must leave it
        // alone.
        waitFor(() -> text(R.id.txtoffset).equals("-1.5"));
        click(R.id.btn3offdown);
        // Down steps 0.1 and shows two decimals, so -1.5 - 0.1 gives "-1.60". Save sends it as
        // "M851 Z-1.6".
        assertEquals("-1.60", text(R.id.txtoffset));
        click(R.id.save);
        click(R.id.btn3bedlevel);
        // The help dialog sends nothing, so four commands are sent in all, bed levelling being G28
        // then G29.
        click(R.id.btn3question);
        assertEquals("Q&A", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        waitFor(() -> printer.received.size() == 4);
        assertEquals(Arrays.asList("M851", "M851 Z-1.6", "G28", "G29"), printer.received);
    }

    @Test
    public void statusPageHeatsShowsTemperatureAndChangesSpeed() {
        connect();
        click(R.id.tempstart);
        click(R.id.btn04);
        // The label shows the whole degrees of the T: value from the M105 reply, here 220.0 as
        // "220℃".
        waitFor(() -> text(R.id.txt4temp).equals("220℃"));
        assertEquals(185, ((ProgressBar) activity.findViewById(R.id.vprogressbar)).getProgress());

        click(R.id.btn4speeddown);
        assertEquals("95", text(R.id.txtspeed));
        assertEquals(R.drawable.ss95, shadowOf(((ImageView) activity.findViewById(R.id.speedimage)).getDrawable()).getCreatedFromResId());
        // Speed starts at 100 and moves in steps of 5. From 95, eleven clicks send S100 to S150,
        // and the twelfth only toasts and sends nothing. That gives 14 commands: M109, M105, S95
        // and the eleven.
        for (int i = 0; i < 12; i++) click(R.id.btn4speedup);
        assertEquals("더 이상 속도를 올릴 수 없습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("150", text(R.id.txtspeed));
        assertEquals(R.drawable.ss150, shadowOf(((ImageView) activity.findViewById(R.id.speedimage)).getDrawable()).getCreatedFromResId());
        waitFor(() -> printer.received.size() == 14);
        assertEquals(Arrays.asList("M109 S220.000", "M105", "M220 S95", "M220 S100"), printer.received.subList(0, 4));
        assertEquals("M220 S150", printer.received.get(13));
    }

    @Test
    public void temperatureIsReadFromWholeLinesOnly() throws Exception {
        connect();
        OutputStream printerSide = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
        // A line with "T:" but no number after its first colon, then a reply split across reads.
        printerSide.write("Cap:BUILD_PERCENT:0\nok T:".getBytes());
        printerSide.flush();
        // The pause lets the first chunk arrive in a read of its own, so the connector keeps "ok
        // T:" pending until the rest arrives.
        Thread.sleep(200);
        printerSide.write("21.5 /0.0\n".getBytes());
        // Degrees are cut, not rounded, so 21.5 shows as 21.
        waitFor(() -> text(R.id.txt4temp).equals("21℃"));
    }

    @Test
    public void menuClearsSharesLogAndOpensSettings() {
        TextView log = (TextView) activity.findViewById(R.id.log_textview);
        log.setText("T:25.0");
        shadowOf(activity).clickMenuItem(R.id.menu_send);
        // Other activities, such as Splash from setup, were started earlier, so the queue is
        // drained until the share chooser appears.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = shadowOf(activity).getNextStartedActivity();
        // The log view's text travels as EXTRA_TEXT inside the intent the chooser wraps.
        assertEquals("T:25.0", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.menu_clear);
        assertEquals("", log.getText().toString());
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Changes settings on the settings screen, with the main screen stopped behind it. */
    private void changeSettings(String mode, String ending, boolean checkAll) {
        // The main screen is paused and stopped as it would be behind another screen. It only goes
        // through onRestart, onStart and onResume again when this method ends.
        controller.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        if (mode != null) ((ListPreference) settings.findPreference(settings.getString(R.string.pref_commands_mode))).setValue(mode);
        if (ending != null) ((ListPreference) settings.findPreference(settings.getString(R.string.pref_commands_ending))).setValue(ending);
        // checkAll turns on timing, direction and clearing together. false leaves them as they
        // were rather than unchecking them.
        for (int key : new int[]{R.string.pref_log_timing, R.string.pref_log_direction, R.string.pref_need_clean}) {
            if (checkAll) ((CheckBoxPreference) settings.findPreference(settings.getString(key))).setChecked(true);
        }
        // The main screen starts again here, and the changed settings must take effect from this
        // point.
        controller.restart().resume();
    }

    private void pickPrinter() {
        click(R.id.btn1Bluetooth);
        // Takes the request-code-1 intent that the button started and runs the real
        // DeviceListActivity with it.
        Intent request = nextRequest(1);
        // Tapping row 0 picks the only bonded device, the printer.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
        ((ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
        // Hands the list's result to the main screen's onActivityResult, which starts the
        // connection.
        shadowOf(activity).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    private void connect() {
        pickPrinter();
        waitFor(() -> text(R.id.blueresult).equals("Printer 성공"));
    }

    private Intent nextRequest(int requestCode) {
        // Fails if the next intent started for a result carries another request code.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        return request.intent;
    }

    private void type(String command) {
        EditText field = (EditText) activity.findViewById(R.id.command_edittext);
        field.setText(command);
        // Only the Enter key-down is dispatched, so the screen has to send on that event.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int background(int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Real sleeps let the connector and printer threads run, while idle() delivers what they
     * posted to the main looper. The test fails after 10 s.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
