/*
 * Plays the host app's part from the command line, registering itself as the plug-in's host before
 * any other call. It prints the version and sends whichever settings were given as system
 * properties. It then decodes each listed picture file and an optional raw camera frame, printing
 * every reply.
 */
package com.melravio.plugins;

import android.os.Bundle;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host app's part, under Robolectric, which stands in for Android:
 * mvn -q test -Dtest=HostExample -Dimg=a.png,b.png -Dtypes="QR CODE,EAN" -DonResultPoint=OnPoint
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	private final BarcodeReader plugin = new BarcodeReader();

	// Called by the plug-in for each result point
	public void CallScript(Bundle b) {
		System.out.println("CallScript: " + b);
	}

	private String call(String cmd, Bundle b) {
		b.putString("cmd", cmd);
		String ret = plugin.CallPlugin(b);
		// An empty reply prints as two quote marks so it stays visible, while null prints as null.
		return ret == null ? null : ret.isEmpty() ? "\"\"" : ret;
	}

	private void set(String cmd, String property) {
		// A setting is sent only when its property is present, with the property's value as p1.
		if (System.getProperty(property) != null) {
			Bundle b = new Bundle();
			b.putString("p1", System.getProperty(property));
			System.out.println(cmd + ": " + call(cmd, b));
		}
	}

	@Test
	public void run() throws Exception {
		plugin.Init(RuntimeEnvironment.getApplication(), this);
		System.out.println("GetVersion: " + call("GetVersion", new Bundle()));
		set("SetBarcodeTypes", "types");
		set("SetDecodeMode", "mode");
		set("SetOnResultPoint", "onResultPoint");
		if (System.getProperty("rect") != null) {
			Bundle b = new Bundle();
			// rect must hold at least four comma-separated numbers, sent as p1 to p4. Fewer throw
			// when indexed, and non-numbers throw NumberFormatException.
			String[] rect = System.getProperty("rect").split(",");
			for (int i = 0; i < 4; i++) {
				b.putFloat("p" + (i + 1), Float.parseFloat(rect[i].trim()));
			}
			System.out.println("SetDecodeRect: " + call("SetDecodeRect", b));
		}
		if (System.getProperty("img") != null) {
			for (String file : System.getProperty("img").split(",")) {
				Bundle b = new Bundle();
				b.putByteArray("img", Files.readAllBytes(Paths.get(file.trim())));
				System.out.println("DecodeImg " + file.trim() + ": " + call("DecodeImg", b));
			}
		}
		if (System.getProperty("cam") != null) {
			Bundle b = new Bundle();
			b.putByteArray("cam", Files.readAllBytes(Paths.get(System.getProperty("cam"))));
			// cam needs width and height properties too, because a missing one makes
			// Integer.getInteger return null, which throws when unboxed to int.
			b.putInt("width", Integer.getInteger("width"));
			b.putInt("height", Integer.getInteger("height"));
			System.out.println("DecodeCam " + System.getProperty("cam") + ": " + call("DecodeCam", b));
		}
	}
}
