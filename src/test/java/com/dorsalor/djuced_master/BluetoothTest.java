package com.dorsalor.djuced_master;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class BluetoothTest extends PageTest {
    static final String SYSEX_ID = "\u00f0\u0000\u0001\u004e\u007f";

    void adapter(boolean enabled, String bondedName) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(enabled);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(bondedName);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    /** Waits for the plugin result that the page gets for the call. */
    String awaitCallback() throws Exception {
        StringBuilder result = new StringBuilder();
        await(() -> result.append(callbacks()).length() > 0);
        return result.toString();
    }

    BluetoothSocket socket() {
        Object bluetooth = ReflectionHelpers.getField(plugin("BluetoothManager"), "bluetooth");
        return ReflectionHelpers.getField(bluetooth, "socket");
    }

    /** The next n bytes that the app writes to the socket. */
    static byte[] read(InputStream out, int n) throws Exception {
        await(() -> out.available() >= n);
        return out.readNBytes(n);
    }

    static void write(OutputStream out, String chars) throws IOException {
        out.write(chars.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Connects to a bonded controller and returns the socket after the greeting. */
    BluetoothSocket connect() throws Exception {
        adapter(true, "DJControlWave");
        exec("BluetoothManager", "startBluetoothListener", "[]");
        assertTrue(awaitCallback().contains(" S01 cbBluetoothManager "));
        BluetoothSocket socket = socket();
        assertArrayEquals(new byte[] {(byte) 0x9B, 0x2A, 0x7F}, read(shadowOf(socket).getOutputStreamSink(), 3));
        loads();
        return socket;
    }

    @Test
    public void listenerConnectsAndSendsMidi() throws Exception {
        BluetoothSocket socket = connect();
        exec("BluetoothManager", "send", "[\"cc\",9,7,100]");
        assertArrayEquals(new byte[] {(byte) 0xB9, 0x07, 0x64}, read(shadowOf(socket).getOutputStreamSink(), 3));
    }

    @Test
    public void listenerReportsDisabledAndUnpaired() throws Exception {
        adapter(false, "DJControlWave");
        exec("BluetoothManager", "startBluetoothListener", "[]");
        assertEquals("45 F09 cbBluetoothManager sBluetooth is disabled", awaitCallback());
        adapter(true, "Speaker");
        exec("BluetoothManager", "startBluetoothListener", "[]");
        assertEquals("41 F09 cbBluetoothManager sDevice not paired", awaitCallback());
        assertEquals(Arrays.asList("event action=bt_is_disabled", "event action=bt_device_not_paired"), app().tracker.hits);
    }

    @Test
    public void sysexFramesNeedTheIdAndAMatchingChecksum() throws Exception {
        OutputStream in = shadowOf(connect()).getInputStreamFeeder();
        write(in, SYSEX_ID + "{a:1}\u00f7");
        assertEquals(Arrays.asList("javascript:window.control.receive_sysex('{a:1}')"), awaitLoads(1));
        write(in, SYSEX_ID + "21b7{ab}\u00f7" + "\u00f0\u0000\u0001\u004e\u007e{cd}\u00f7" + SYSEX_ID + "21b6{ab}\u00f7");
        assertEquals(Arrays.asList("javascript:window.control.receive_sysex('{ab}')"), awaitLoads(1));
        write(in, SYSEX_ID + "3fcb{abc}\u00f7");
        assertEquals(Arrays.asList("javascript:window.control.receive_sysex('{abc}')"), awaitLoads(1));
        write(in, SYSEX_ID + "{a}\u00f7");
        assertEquals(Arrays.asList("javascript:window.control.receive_sysex('{a}')"), awaitLoads(1));
    }

    @Test
    public void midiReachesThePageFromChannelTen() throws Exception {
        OutputStream in = shadowOf(connect()).getInputStreamFeeder();
        write(in, "\u0098\u003c\u007f" + "\u00b9\u0007\u0040");
        assertEquals(Arrays.asList("javascript:window.control.receive_message('cc' , '10' , '7' , '64')"), awaitLoads(1));
    }

    @Test
    public void lostConnectionAsksForARestartThenReconnects() throws Exception {
        OutputStream in = shadowOf(connect()).getInputStreamFeeder();
        Thread writer = new Thread(() -> {
            try {
                write(in, "\u00f7");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        writer.join();
        assertEquals(Arrays.asList("javascript:window.alert_restart_device('Device needs to be restarted!')"), awaitLoads(1));
        exec("BluetoothManager", "restart", "[]");
        assertTrue(awaitCallback().contains(" S01 cbBluetoothManager "));
        assertArrayEquals(new byte[] {(byte) 0x9B, 0x2A, 0x7F}, read(shadowOf(socket()).getOutputStreamSink(), 3));
    }

    @Test
    public void listeningAgainKeepsOneReaderAndReadsAfterAStop() throws Exception {
        BluetoothSocket socket = connect();
        exec("BluetoothManager", "startBluetoothListener", "[]");
        assertTrue(awaitCallback().contains(" S01 cbBluetoothManager "));
        Thread.sleep(100);
        assertEquals("no second greeting", 0, shadowOf(socket).getOutputStreamSink().available());

        plugin("BluetoothManager").onDestroy();
        shadowOf(socket).getInputStreamFeeder().close();
        await(() -> socket() == null);
        write(shadowOf(connect()).getInputStreamFeeder(), SYSEX_ID + "{a:1}\u00f7");
        assertEquals(Arrays.asList("javascript:window.control.receive_sysex('{a:1}')"), awaitLoads(1));
    }

    @Test
    public void destroyEndsTheReader() throws Exception {
        BluetoothSocket socket = connect();
        controller.pause().stop().destroy();
        assertFalse(socket.isConnected());
    }

    @Test
    public void openbluetoothReturnsToRestartTheConnection() {
        exec("BluetoothManager", "openbluetooth", "[]");
        ShadowActivity.IntentForResult started = shadowOf(master).getNextStartedActivityForResult();
        assertEquals("com.android.settings.bluetooth.BluetoothSettings", started.intent.getComponent().getClassName());
        shadowOf(master).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("javascript:window.restart_connection()"), loads());
    }
}
