/*
 * Drives BarcodeReader only through CallPlugin, sending Bundles with a "cmd" key and its
 * arguments. The replies checked are a JSON object for a hit, an empty string when nothing
 * decodes, and null for an unknown command. Test pictures come from ZXing-encoded matrices, either
 * as PNG bytes for DecodeImg or as raw camera frames for DecodeCam. init builds a new reader for
 * every test, so settings last only within one test.
 */
package com.melravio.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarcodeReaderTest {
	/**
	 * Every Bundle the reader hands back through CallScript, in order of arrival.
	 */
	private final List<Bundle> scriptCalls = new ArrayList<Bundle>();
	private BarcodeReader reader;

	// The parent's callback, as the host app has it
	public void CallScript(Bundle b) {
		scriptCalls.add(b);
	}

	@Before
	public void init() {
		reader = new BarcodeReader();
		// The test passes itself as the host, which is how the reader reaches CallScript.
		reader.Init(RuntimeEnvironment.getApplication(), this);
	}

	private String call(String cmd, String p1) {
		Bundle b = new Bundle();
		b.putString("cmd", cmd);
		b.putString("p1", p1);
		return reader.CallPlugin(b);
	}

	private String decodeImg(byte[] img) {
		Bundle b = new Bundle();
		b.putString("cmd", "DecodeImg");
		b.putByteArray("img", img);
		return reader.CallPlugin(b);
	}

	/**
	 * Builds a frame whose first w*h bytes hold one brightness value per matrix pixel, 0 for black
	 * and 255 for white. The remaining half as many again stay at 128, the neutral chroma of a YUV
	 * 4:2:0 frame. With turned set, the matrix is transposed and width and height swap, so a
	 * 320x240 code becomes a 240x320 frame of 115200 bytes.
	 */
	private String decodeCam(BitMatrix m, boolean turned) {
		int w = turned ? m.getHeight() : m.getWidth(), h = turned ? m.getWidth() : m.getHeight();
		byte[] frame = new byte[w * h * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				frame[y * w + x] = (byte) ((turned ? m.get(y, x) : m.get(x, y)) ? 0 : 255);
			}
		}
		Bundle b = new Bundle();
		b.putString("cmd", "DecodeCam");
		b.putByteArray("cam", frame);
		b.putInt("width", w);
		b.putInt("height", h);
		return reader.CallPlugin(b);
	}

	private static BitMatrix code(String text, BarcodeFormat format, int width, int height) throws Exception {
		return new MultiFormatWriter().encode(text, format, width, height);
	}

	// The matrix drawn at (left, top) on a white image of the given size, as PNG bytes
	private static byte[] png(BitMatrix m, int width, int height, int left, int top) throws Exception {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// A null matrix, or any pixel outside it, stays white, so png(null, ...) gives a
				// blank picture.
				boolean black = m != null && x >= left && y >= top && x - left < m.getWidth() && y - top < m.getHeight() && m.get(x - left, y - top);
				img.setRGB(x, y, black ? 0 : 0xFFFFFF);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static byte[] qrPng() throws Exception {
		return png(code("hello", BarcodeFormat.QR_CODE, 200, 200), 200, 200, 0, 0);
	}

	@Test
	public void getVersion() {
		assertEquals("1.0", call("GetVersion", null));
	}

	@Test
	public void decodeImgGivesJson() throws Exception {
		JSONObject json = new JSONObject(decodeImg(qrPng()));
		assertEquals("QR CODE", json.getString("barcodeType"));
		assertEquals("hello", json.getString("raw"));
		assertEquals("TEXT", json.getString("contentType"));
		assertEquals("hello", json.getString("content"));
		JSONArray points = json.getJSONArray("points");
		assertTrue(points.length() >= 3);
		for (int i = 0; i < points.length(); i++) {
			double x = points.getJSONObject(i).getDouble("x"), y = points.getJSONObject(i).getDouble("y");
			assertTrue(x > 0 && x < 1 && y > 0 && y < 1);
		}
	}

	@Test
	public void decodeCamRotatesInPortrait() throws Exception {
		BitMatrix bars = code("12345678", BarcodeFormat.CODE_128, 320, 240);
		// A 200x200 picture is decoded first, before the larger frames.
		decodeImg(qrPng());
		// Before +land is set, the upright frame is expected to give nothing and the transposed
		// one to decode. After it is set, the upright frame decodes.
		assertEquals("", decodeCam(bars, false));
		assertEquals("12345678", new JSONObject(decodeCam(bars, true)).getString("raw"));
		RuntimeEnvironment.setQualifiers("+land");
		assertEquals("12345678", new JSONObject(decodeCam(bars, false)).getString("raw"));
		// A picture the size of the last frame, bigger than the earlier picture
		assertEquals("12345678", new JSONObject(decodeImg(png(bars, 320, 240, 0, 0))).getString("raw"));
	}

	@Test
	public void setBarcodeTypesRestrictsAndExpands() throws Exception {
		// With types limited to EAN the QR code stops decoding, and an argument of only a blank
		// lifts the limit again.
		call("SetBarcodeTypes", "EAN");
		assertEquals("", decodeImg(qrPng()));
		String ean = decodeImg(png(code("5901234123457", BarcodeFormat.EAN_13, 300, 100), 300, 100, 0, 0));
		assertEquals("EAN 13", new JSONObject(ean).getString("barcodeType"));
		call("SetBarcodeTypes", " ");
		assertEquals("hello", new JSONObject(decodeImg(qrPng())).getString("raw"));
	}

	@Test
	public void setDecodeModeBestScansEveryRow() throws Exception {
		// A 400x20 barcode on rows 10 to 29 of a 400x400 white picture: a thin strip that the
		// default and fast modes miss and best mode finds.
		byte[] img = png(code("12345678", BarcodeFormat.CODE_128, 400, 20), 400, 400, 0, 10);
		assertEquals("", decodeImg(img));
		call("SetDecodeMode", "best");
		assertEquals("12345678", new JSONObject(decodeImg(img)).getString("raw"));
		call("SetDecodeMode", "fast");
		assertEquals("", decodeImg(img));
	}

	@Test
	public void setOnResultPointCallsScript() throws Exception {
		// Each point arrives as a Bundle whose cmd is the chosen name and whose p1 and p2 are
		// fractions of the picture. An empty name stops the calls.
		call("SetOnResultPoint", "OnPoint");
		decodeImg(qrPng());
		assertTrue(scriptCalls.size() >= 3);
		for (Bundle b : scriptCalls) {
			assertEquals("OnPoint", b.getString("cmd"));
			assertTrue(b.getFloat("p1") > 0 && b.getFloat("p1") < 1 && b.getFloat("p2") > 0 && b.getFloat("p2") < 1);
		}
		scriptCalls.clear();
		call("SetOnResultPoint", "");
		decodeImg(qrPng());
		assertEquals(0, scriptCalls.size());
	}

	@Test
	public void setDecodeRectDecodesOnlyTheRect() throws Exception {
		// The 200x200 QR code fills the right half of a 400x200 picture, x from 200 to 399.
		byte[] qr = png(code("hello", BarcodeFormat.QR_CODE, 200, 200), 400, 200, 200, 0);
		assertEquals("hello", new JSONObject(decodeImg(qr)).getString("raw"));
		Bundle b = new Bundle();
		b.putString("cmd", "SetDecodeRect");
		// Only p3 is set, so p1, p2 and p4 read as 0 from Bundle.getFloat. With p3 at 0.5, neither
		// the blank picture nor the right-half QR code is expected to decode.
		b.putFloat("p3", 0.5f);
		reader.CallPlugin(b);
		assertEquals("", decodeImg(png(null, 400, 200, 0, 0)));
		assertEquals("", decodeImg(qr));
		// The Bundle is reused, so p2 and p4 stay unset while p1 becomes 0.5 and p3 becomes 1.
		b.putFloat("p1", 0.5f);
		b.putFloat("p3", 1f);
		reader.CallPlugin(b);
		call("SetOnResultPoint", "OnPoint");
		JSONObject json = new JSONObject(decodeImg(qr));
		assertEquals("hello", json.getString("raw"));
		// Points are fractions of the whole picture, so all lie in its right half
		for (int i = 0; i < json.getJSONArray("points").length(); i++) {
			assertTrue(json.getJSONArray("points").getJSONObject(i).getDouble("x") > 0.5);
		}
		// The callback values use the same whole-picture scale as the JSON points.
		assertTrue(scriptCalls.get(0).getFloat("p1") > 0.5);
	}

	@Test
	public void errorsGiveNullOrEmpty() {
		assertNull(call("Unknown", null));
		// Three bytes that form no image give an empty string, not null.
		assertEquals("", decodeImg(new byte[] {1, 2, 3}));
	}
}
