/*
 * Connects to a bonded Bluetooth device over an RFCOMM socket and bridges MIDI between it and a
 * Cordova web view. conn() picks a bonded device by name, opens the socket and starts a
 * ConnectThread. That thread's reader loop splits incoming bytes into three-byte MIDI messages and
 * SysEx frames, and posts each decoded message to the web view as a JavaScript call.
 * send_message() packs a message from the JavaScript side into three bytes and writes them through
 * the same thread's output stream. Status goes to the Handler passed to init(), which must run
 * before scan() or conn(); stop() ends the reader by closing its socket.
 */
package com.dorsalor.djuced_master;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.LogPrinter;
import android.util.Pair;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class Bluetooth {

	private CordovaInterface cordova = null;
	public Handler myHandler = null;
	private CordovaWebView webview = null;
	private LogPrinter lp = new LogPrinter(Log.DEBUG, tag);
	private boolean DEBUG = false;

	private static final String tag = "MY_BT";
	/**
	 * Service UUID passed to createInsecureRfcommSocketToServiceRecord in conn().
	 */
	private UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothAdapter badapter;
	/**
	 * Shared with the reader thread: conn() creates a socket only while this is null, and the
	 * reader sets it back to null when it exits or loses the link, so the next conn() opens a
	 * fresh one.
	 */
	private BluetoothSocket socket = null;
	private ConnectThread manager_thread = null;

	/**
	 * Static so BluetoothManager can inspect it; scan() and conn() clear it before refilling it
	 * from bonded devices.
	 */
	public static HashSet<Pair<String, String>> devices;

	/**
	 * Set once scan() has registered the receiver, so stop() unregisters only a receiver that was
	 * registered.
	 */
	private boolean reg_make = false;
	/**
	 * Built on the reader thread. Each posted Runnable copies it when it is constructed, so
	 * overwriting it for the next message does not change a script already queued.
	 */
	private String jsString = null;
	/**
	 * Volatile because stop() sets it on a different thread from the reader loop that polls it.
	 */
	private volatile boolean stop_thread = false;
	/**
	 * Four ID bytes that must follow each SysEx start byte for that frame's payload to be
	 * collected.
	 */
	private byte[] Hercules_ID = new byte[]{(byte) 0x00, (byte) 0x01, (byte) 0x4E, (byte) 0x7F};
	/**
	 * Maps message type names to MIDI status nibbles; read in both directions by linear search.
	 */
	private ArrayList<Pair<String, Integer>> miditype_map = null;

	/**
	 * Message codes sent to the Handler given to init(); BluetoothManager switches on them.
	 */
	public static final int SCAN_START = 1;
	public static final int SCAN_FINISH = 2;
	public static final int CONNECT = 3;
	public static final int RESTART_DEVICE = 4;
	public static final int NOTCONNECT = 5;
	public static final int DATA = 6;

	/**
	 * Registered by scan() for four discovery and bonding actions; it only logs the action it
	 * receives.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if(DEBUG) lp.println( action );

			if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {

			}
			if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {

			}
			if(action.equals(BluetoothDevice.ACTION_FOUND)){

			}
		}
	};

	// Escapes a value for use inside a single-quoted JavaScript string literal.
	static String escapeJs(String value) {
		// Backslashes are doubled first so the backslashes added for quotes and line breaks are
		// not doubled again; for example, a'b becomes a\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * Owns one connected socket: run() reads and decodes incoming bytes, and write() sends
	 * outgoing bytes, which conn() and send_message() reach through manager_thread.
	 */
	private class ConnectThread extends Thread {
		private BluetoothSocket socket_conn = null;
		private InputStream input = null;
		private OutputStream output = null;
		private File debug_file = null;
		private Writer debug_stream = null;

		public ConnectThread(BluetoothSocket socket) {
			socket_conn = socket;

			// With DEBUG on, every read buffer is dumped as hex to a fresh debug.txt in external
			// storage; an existing file is deleted first.
			if(DEBUG) {
				debug_file = new File(Environment.getExternalStorageDirectory(), "debug.txt");
				if(debug_file.exists()){
					debug_file.delete();
				}

				try {
					debug_stream = new BufferedWriter(new OutputStreamWriter(
							new FileOutputStream(debug_file)));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}

			try {
				input = socket_conn.getInputStream();
				output = socket_conn.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// CONNECT is reported only when both streams were obtained; that message is what lets
			// BluetoothManager accept send requests.
			if(input != null && output != null) {
				myHandler.sendEmptyMessage(CONNECT);
				if(DEBUG) {
					lp.println( "in/out dif de null" );
				}
			}
		}

		public void run() {
			int bytes;
			// Parser state persists across reads, so a SysEx frame or a three-byte message may be
			// split over several read() calls.
			byte[] buffer = new byte[1024];
			byte[] mididata = new byte[Hercules_ID.length];
			byte[] midibuffer = new byte[3];
			String cad = "";
			String cadmidi = "";
			int recv_sysex = 0;
			// 0: no '{' yet, 1: '{' received, 2: closing '}' received
			int recv_braces = 0;
			// 1 while the current frame's ID matched or is still being read; 0 makes the rest of
			// the frame be ignored until the next start byte.
			int check_id = 1;
			int i;
			int j;

			// write_id is 1 while the ID bytes after a start byte are being copied into mididata;
			// count_id counts those bytes and count_midi counts plain MIDI bytes.
			int write_id = 0;
			int count_midi = 0;
			int count_id = 0;

			if(DEBUG) {
				lp.println( "Bluetooth: Start thread" );
			}

			if(DEBUG) {
				lp.println( "Send: " + String.format("%02X ", (byte) 0x9B) + " " + String.format("%02X ", (byte) 0x2A) + " " + String.format("%02X ", (byte) 0x7F) );
			}
			// Sent once before reading begins, through the same output stream that send_message()
			// uses.
			write(new byte[]{(byte) 0x9B, 0x2A, 0x7F});

			while (!stop_thread) {
				try {
					// Blocks until data arrives. When stop() closes the socket, this call throws,
					// which ends the loop without waiting for the next stop_thread check.
					bytes = input.read(buffer, 0, 1024);
					if(DEBUG) {
						String dump = "";
						for (i = 0; i < bytes; i++)
							dump += String.format("%02X ", buffer[i]);
						dump += "\n";
						if(debug_stream != null){
							debug_stream.write(dump);
							debug_stream.flush();
						}
					}

					for (i = 0; i < bytes; i++) {
						// 0xF0 and 0xF7 are the MIDI SysEx start and end bytes; a start byte
						// resets the ID check for a new frame.
						if (buffer[i] == (byte) 0xF0) {
							check_id = 1;
							recv_sysex = 1;
							write_id = 1;
							count_id = 0;
						} else if (buffer[i] == (byte) 0xF7) {
							// A payload is delivered only once its closing brace has been seen;
							// otherwise cad and the brace state are kept, so collection continues
							// into the next frame.
							if (recv_braces == 2) {
								if (check_id == 1) {
									// The first four characters are either a '{' that starts the
									// payload, or a four-digit hex checksum that comes before it. A
									// shorter payload is taken whole.
									cadmidi = cad.substring(0, Math.min(4, cad.length()));
									// 0x7B is '{', so a payload with no checksum prefix is passed
									// to receive_sysex unchanged.
									if (cadmidi.getBytes()[0] == 0x7B) {
										if(DEBUG && debug_stream != null){
											debug_stream.write("SYSEX-!CK: " + cad + "\n");
											debug_stream.flush();
										}
										if (DEBUG) {
											lp.println("SYSEX-!CK: " + cad);
										}
										jsString = "javascript:window.control.receive_sysex('" + escapeJs(cad) + "')";
										webview.getView().post(new Runnable() {
											private String cpjsString = new String(jsString);
											@Override
											public void run() {
												webview.loadUrl(cpjsString);
											}
										});
									} else {
										// Strips the four checksum characters and XORs the rest in
										// pairs, starting from a fixed two-byte seed. Example:
										// remainder "ab" gives 0xAF^0x61=0xCE and 0x3D^0x62=0x5F,
										// so cadaux is "5fce".
										cad = cad.substring(Math.min(4, cad.length()), cad.length());
										byte[] checksum = new byte[]{(byte) 0xAF, (byte) 0x3D};
										int len = cad.length();
										byte[] cad_byte = cad.getBytes();

										// XOR over character pairs; an odd trailing character is paired with 0
										if (len % 2 != 0) len++;
										for (int x = 0; x < len; x = x + 2) {
											checksum[0] ^= cad_byte[x];
											if ((x + 1) >= cad.length()) checksum[1] ^= (byte) 0;
											else checksum[1] ^= cad_byte[x + 1];
										}

										// The second pair byte is printed first, in lowercase hex,
										// so the prefix must use that order and case to match.
										String cadaux = String.format("%02x", checksum[1]) + String.format("%02x", checksum[0]);

										if(DEBUG && debug_stream != null){
											debug_stream.write("SYSEX-CK: " + cadaux + " " + cadmidi + cad + "\n");
											debug_stream.flush();
										}
										if(DEBUG) {
											lp.println("CHECKSUM: " + cadaux + " " + cadmidi);
										}

										// A payload whose checksum does not match is dropped
										// without any report.
										if (cadaux.equals(cadmidi)) {
											if(DEBUG) {
												lp.println("SYSEX-CK: " + cad);
											}

											jsString = "javascript:window.control.receive_sysex('" + escapeJs(cad) + "')";
											webview.getView().post(new Runnable() {
												private String cpjsString = new String(jsString);

												@Override
												public void run() {
													webview.loadUrl(cpjsString);
												}
											});
										}
									}
								}
								cad = "";
								recv_braces = 0;
							}
							// Any end byte also discards a partly collected three-byte MIDI
							// message.
							cadmidi = "";
							recv_sysex = 0;
							count_midi = 0;
						} else {
							// Inside a frame, bytes go first to the ID check and then, if the ID
							// matched, into cad as characters, including the checksum prefix and
							// braces.
							if (recv_sysex == 1) {
								if (write_id == 1) {
									mididata[count_id] = buffer[i];
									count_id++;
									if (count_id == Hercules_ID.length) {
										write_id = 0;
										for (j = 0; j < Hercules_ID.length; j++) {
											if (Hercules_ID[j] != mididata[j]) {
												check_id = 0;
											}
										}
										count_id = 0;
									}
								} else if (check_id == 1) {
									switch (buffer[i]) {
										case (byte) 0x7B:
											if (recv_braces == 0)
												recv_braces = 1;
											break;
										case (byte) 0x7D:
											if (recv_braces == 1)
												recv_braces = 2;
											break;
										default:
											break;
									}
									cad += String.format("%c", (char) buffer[i]);
								}
							} else {
								// Outside SysEx, bytes are grouped strictly in threes with no
								// resync on status bytes; only an end byte restarts the count.
								midibuffer[count_midi] = buffer[i];
								cadmidi += String.format("%02X ", buffer[i]);
								count_midi++;
								if (count_midi == 3) {
									if (DEBUG && debug_stream != null) {
										debug_stream.write("MIDI-D: " + cadmidi + "\n");
										debug_stream.flush();
									}
									count_midi = 0;
									int midi_b1, midi_b2;

									String status = "";
									int channel = 0;
									// Example: 0xB9 masks to 0xB0, which is found as "cc", and its
									// low nibble 9 gives channel 10. A status not in the map
									// leaves status empty.
									int st = midibuffer[0] & 0xF0;

									for (int k = 0; k < miditype_map.size(); k++) {
										if (st == miditype_map.get(k).second) {
											status = miditype_map.get(k).first;
											break;
										}
									}

									channel = (midibuffer[0] & 0x0F) + 1;
									midi_b1 = midibuffer[1];
									midi_b2 = midibuffer[2];

									// Only messages on channels 10 to 16 reach receive_message;
									// lower channels are decoded but not forwarded.
									if (channel >= 10) {
										if (DEBUG) {
											lp.println("MIDI: " + cadmidi);
										}

										jsString = "javascript:window.control.receive_message('" + status + "' , '" + channel + "' , '" + midi_b1 + "' , '" + midi_b2 + "')";
										webview.getView().post(new Runnable() {
											private String cpjsString = new String(jsString);

											@Override
											public void run() {
												webview.loadUrl(cpjsString);
											}
										});
									}
									cadmidi = "";
								}
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					if(DEBUG) {
						lp.println( "Bluetooth: Connection lost" );
					}

					// stop() sets stop_thread before closing the socket, so a failure it causes is
					// not reported. Any other read failure clears socket and sends RESTART_DEVICE
					// then NOTCONNECT, which clears hasAddress in BluetoothManager.
					if (!stop_thread) {
						if(DEBUG) {
							lp.println( "Bluetooth: Problem device/Restart device" );
						}
						socket = null;
						myHandler.sendEmptyMessage(RESTART_DEVICE);
						myHandler.sendEmptyMessage(NOTCONNECT);
						((MasterApplication) cordova.getActivity().getApplication()).sendAction("bt_device_problem");
					}

					break;
				}
			}



			// Runs after either exit path and also clears the outer socket, so conn() will create
			// a new one.
			try {
				input.close();
				output.close();
				socket_conn.close();
			} catch (IOException e) {
				e.printStackTrace();
				if(DEBUG) {
					lp.println( "Bluetooth: Error close in/out/sok" );
				}
			}

			socket = null;

			if(DEBUG) {
				lp.println( "Bluetooth: Exit thread" );
			}

			if(DEBUG) {
				try {
					debug_stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Failed writes are only printed and not rethrown, so callers get no result.
		 */
		public void write(byte[] buffer) {
			try {
				if(output != null) {
					output.write(buffer);
					output.flush();
				}
			} catch (IOException e){
				e.printStackTrace();
			}
		}
	}

	public Bluetooth() {
		if(DEBUG) {
			lp.println( "Bluetooth: Constructor" );
		}

		// badapter is null on hardware without Bluetooth; in that case scan() returns early and
		// conn() reports it.
		badapter = BluetoothAdapter.getDefaultAdapter();

		devices = new HashSet<Pair<String, String>>();
		miditype_map = new ArrayList<Pair<String, Integer>>();
		miditype_map.add(new Pair<String, Integer>("noteon", 0x90));
		miditype_map.add(new Pair<String, Integer>("cc", 0xB0));
		miditype_map.add(new Pair<String, Integer>("noteoff", 0x80));
	}

	/**
	 * Must run before scan() and conn(): the Handler receives status codes from the reader thread,
	 * and cordova and the web view are used for failure actions and posted scripts.
	 */
	public void init(CordovaInterface cordo, Handler han, CordovaWebView web){
		if(DEBUG) {
			lp.println( "Bluetooth: init" );
		}

		cordova = cordo;
		myHandler = han;
		webview = web;

		if(cordova != null) {
		}
	}

	public void scan(){
		IntentFilter filter;

		// Clears the shared list, registers the receiver, turns the adapter on if needed and loops
		// until it reports enabled. It then lists bonded devices before starting discovery.
		if(devices != null) devices.clear();
		if(badapter == null) return;

		if(cordova != null) {
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			cordova.getActivity().registerReceiver(receiver, filter);
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			cordova.getActivity().registerReceiver(receiver, filter);
			filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			cordova.getActivity().registerReceiver(receiver, filter);
			filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			cordova.getActivity().registerReceiver(receiver, filter);
			reg_make = true;
		}

		if(!badapter.isEnabled()){
			badapter.enable();
		}

		if(badapter.isDiscovering()) badapter.cancelDiscovery();
		while(!badapter.isEnabled());
		Set<BluetoothDevice> pairedDevices = badapter.getBondedDevices();

		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				devices.add(new Pair<String, String>(device.getName(), device.getAddress()));
			}
		}

		badapter.startDiscovery();

		myHandler.sendEmptyMessage(SCAN_START);
	}

	/**
	 * Returns ("", device name) on success, or (error text, name or "") on failure;
	 * BluetoothManager treats an empty first value as success. Each failure also sends an action
	 * string through MasterApplication.
	 */
	public Pair<String, String> conn() {
		Set<BluetoothDevice> pairedDevices;
		BluetoothDevice device = null;
		String name = "";
		Pair<String, String> res = null;

		if (devices != null) devices.clear();

		if(DEBUG) {
			lp.println( "Bluetooth: conn" );
		}

		if(badapter != null) {
			if(badapter.isEnabled()) {
				pairedDevices = badapter.getBondedDevices();
				if (pairedDevices.size() > 0) {
					for (BluetoothDevice device1 : pairedDevices) {
						// Only bonded devices with one of two fixed names are candidates. The
						// adapter must already be on, because conn() does not enable it.
						if("DJHERCULESMIX".equals(device1.getName()) || "DJControlWave".equals(device1.getName())) {
							devices.add(new Pair<String, String>(device1.getName(), device1.getAddress()));
							if (DEBUG) lp.println(device1.getName() + " " + device1.getAddress());
						}
					}
				}

				if(devices.size() > 0) {
					// The candidate used is the first one the HashSet iterator yields, which has
					// no defined order when both names are bonded.
					device = badapter.getRemoteDevice(devices.iterator().next().second);
					name = device.getName();
					try {
						// An existing socket is reused without reconnecting.
						if (socket == null && device != null) {
							socket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
							if (DEBUG) lp.println("Try socket.connect()");
							socket.connect();
							if (DEBUG) lp.println( "Connect la device/socket.connect()" );
						}

						// A socket that a running reader already owns gets no second reader.
						if(socket != null && (manager_thread == null || manager_thread.socket_conn != socket)) {
							if(DEBUG) lp.println( "socket dif de null" );
							// Cleared so a reader started after stop() keeps reading.
							stop_thread = false;
							manager_thread = new ConnectThread(socket);
							manager_thread.start();
						} else if(DEBUG) {
							lp.println( "socket e null" );
						}
					} catch (IOException e) {
						// On connect failure the half-open socket is closed and cleared so the
						// next call starts over.
						e.printStackTrace();
						try {
							if (socket != null) socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						socket = null;
						if(DEBUG) {
							lp.println( "Device not open/socket.connect()" );
						}

						res = new Pair<String, String>("Device not open", name);
						((MasterApplication)cordova.getActivity().getApplication()).sendAction("bt_device_not_open");

					}
				} else {
					if(DEBUG) {
						lp.println( "Device not paired/devices.size()" );
					}
					res = new Pair<String, String>("Device not paired", "");
					((MasterApplication)cordova.getActivity().getApplication()).sendAction("bt_device_not_paired");
				}
			} else {
				if(DEBUG) {
					lp.println( "Bluetooth is disabled/badapter.isEnabled()" );
				}
				res = new Pair<String, String>("Bluetooth is disabled", "");
				((MasterApplication)cordova.getActivity().getApplication()).sendAction("bt_is_disabled");
			}
		} else {
			if(DEBUG) {
				lp.println( "Device does not support Bluetooth/badapter==null" );
			}
			res = new Pair<String, String>("Device does not support Bluetooth", "");
			((MasterApplication)cordova.getActivity().getApplication()).sendAction("bt_not_supported");
		}

		if(res == null) res = new Pair<String, String>("", name);

		return res;
	}
	
	/**
	 * Sets the flag before closing the socket, so the reader, woken by the resulting read failure,
	 * exits without reporting a device problem. A single unregister removes the receiver from all
	 * four filters that scan() registered.
	 */
	public void stop() {
		if(DEBUG) {
			lp.println( "Bluetooth: Force stop thread" );
		}

		stop_thread = true;

		if (manager_thread != null && manager_thread.socket_conn != null) {
			try {
				manager_thread.socket_conn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if(cordova != null && reg_make){
			cordova.getActivity().unregisterReceiver(receiver);
			if(DEBUG) {
				lp.println( "Bluetooth: UnregisterReceiver" );
			}
		}
	}
	
	/**
	 * data is [type name, channel, byte 1, byte 2]. The channel is added to the status nibble as
	 * given, so ["noteon", 9, 60, 100] sends 0x99 0x3C 0x64, which the reader would decode as
	 * channel 10. An unknown type leaves the nibble 0; nothing is sent before conn() has started a
	 * reader.
	 */
	public void send_message(JSONArray data) throws JSONException {
		if(manager_thread != null) {
			byte midibuffer[] = new byte[3];
			int mididata;
			int i;
			String datast = data.getString(0);

			mididata = 0;
			for(i = 0; i < miditype_map.size(); i++) {
				if(datast.equals(miditype_map.get(i).first)) {
					mididata = miditype_map.get(i).second;
					break;
				}
			}

			midibuffer[0] = (byte)(mididata + data.getInt(1));
			midibuffer[1] = (byte)data.getInt(2);
			midibuffer[2] = (byte)data.getInt(3);

			if(DEBUG) {
				lp.println( "Send: " + String.format("%02X ", midibuffer[0]) + " " + String.format("%02X ", midibuffer[1]) + " " + String.format("%02X ", midibuffer[2]) );
			}
			manager_thread.write(midibuffer);
		}
	}
}
