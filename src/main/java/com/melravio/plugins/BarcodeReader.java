package com.melravio.plugins;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeReader implements ResultPointCallback {
	public static float VERSION = 1.0f;
	public static String TAG = "BarcodeReader";

	// Callback object
	private Object m_parent;
	private Method m_callscript;

	// Decoder specific variables
	private MultiFormatReader m_reader;
	private Map<DecodeHintType, Object> m_decodeHints;
	private int[] m_pixelBuffer = null;
	private int m_decodeImageWidth = 0;
	private int m_decodeImageHeight = 0;
	private byte[] m_rotateBuffer;
	/**
	 * Kept as fractions so the same rect applies to images of any size.
	 */
	private RectF m_decodeRect = new RectF(0, 0, 1, 1); // keep these between calls
	private String m_onResultPoint;
	private Context m_context;

	// Debug logging enabled
	private boolean loggingEnabled = false;

	private static class ResultLabels {
		public static String BARCODE_TYPE = "barcodeType";
		public static String CONTENT_TYPE = "contentType";
		public static String CONTENT = "content";
		public static String RAW = "raw";
		public static String POINTS = "points";
	};

	// Constructor
	public BarcodeReader() {
		Log.d(TAG, "Creating plugin object");
		m_reader = new MultiFormatReader();
		m_decodeHints = new HashMap<DecodeHintType, Object>();
	}

	// Initialization method
	public void Init(Context ctx, Object parent) {
		try {
			Log.d(TAG, "Initialising plugin object");
			m_context = ctx;
			m_parent = parent;

			Log.d(TAG, "Getting CallScript method");
			// If the parent has no CallScript(Bundle) method, m_callscript stays null and every
			// later CallScript only logs an error.
			m_callscript = parent.getClass().getMethod("CallScript", Bundle.class);
		} catch (Exception e) {
			Log.e(TAG, "Failed to Initialise plugin!", e);
		}
	}

	// Method to call a method in the parent app
	private void CallScript(Bundle b) {
		try {
			m_callscript.invoke(m_parent, b);
		} catch (Exception e) {
			Log.e(TAG, "Failed to call script function!", e);
		}
	}

	// This is invoked by the app to call a plugin command
	public String CallPlugin(Bundle b) {
		// Get command from bundle
		String cmd = b.getString("cmd");
		// Commands that return nothing, unknown commands and commands that throw all yield null.
		String ret = null;

		try {
			// Call the appropriate method below
			if (cmd.equals("GetVersion")) {
				ret = GetVersion(b);
			} else if (cmd.equals("DecodeCam")) {
				ret = DecodeCam(b);
			} else if (cmd.equals("DecodeImg")) {
				ret = DecodeImg(b);
			} else if (cmd.equals("SetBarcodeTypes")) {
				SetBarcodeTypes(b);
			} else if (cmd.equals("SetDecodeMode")) {
				SetDecodeMode(b);
			} else if (cmd.equals("SetOnResultPoint")) {
				SetOnResultPoint(b);
			} else if (cmd.equals("SetDecodeRect")) {
				SetDecodeRect(b);
			}
		} catch (Exception e) {
			Log.e(TAG, "Plugin command failed!", e);
		}

		return ret;
	}

	// Get the version of the plugin
	private String GetVersion(Bundle b) {
		Log.d(TAG, "Got GetVersion");

		// Return version number
		return Float.toString(VERSION);
	}

	private String DecodeImg(Bundle b) {
		if (loggingEnabled) {
			Log.d(TAG, "DecodeImg");
		}

		String decodeResultString;
		byte[] byteArray = b.getByteArray("img");
		try {
			// Convert byte array to bitmap
			Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

			// Only recreate the pixel buffer if needed
			if (m_pixelBuffer == null || (m_pixelBuffer.length < bmp.getWidth() * bmp.getHeight()) || (m_decodeImageWidth != bmp.getWidth()) || (m_decodeImageHeight != bmp.getHeight())) {
				m_decodeImageWidth = bmp.getWidth();
				m_decodeImageHeight = bmp.getHeight();

				if (loggingEnabled) {
					Log.d(TAG, "Creating new pixel buffer " + m_decodeImageWidth + ", " + m_decodeImageHeight);
				}

				m_pixelBuffer = new int[m_decodeImageWidth * m_decodeImageHeight];
			}

			// Get the relevant pixels from the bitmap, packed at the start of the buffer
			int rectWidth = (int) (m_decodeRect.width() * m_decodeImageWidth);
			int rectHeight = (int) (m_decodeRect.height() * m_decodeImageHeight);
			bmp.getPixels(m_pixelBuffer, 0, rectWidth, (int) (m_decodeRect.left * m_decodeImageWidth), (int) (m_decodeRect.top * m_decodeImageHeight), rectWidth, rectHeight);

			// Now convert just the rect's pixels to a LuminanceSource
			LuminanceSource source = new RGBLuminanceSource(rectWidth, rectHeight, m_pixelBuffer);

			// Now convert to binary image
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

			Result result = m_reader.decodeWithState(bitmap);
			ParsedResult parsedResult = ResultParser.parseResult(result);
			decodeResultString = getDecodeResultJSON(result, parsedResult, bmp.getWidth(), bmp.getHeight()).toString();
		} catch (Exception e) {
			if (loggingEnabled) {
				Log.e(TAG, "DecodeImg", e);
			}
			// Any failure, including no barcode found, is reported to the script as an empty
			// string rather than JSON.
			return "";
		} finally {
			// The reader keeps state between decodeWithState calls, so it is reset after every
			// attempt, whether it succeeded or threw.
			m_reader.reset();
		}

		return decodeResultString;
	}

	private String DecodeCam(Bundle b) {
		if (loggingEnabled) {
			Log.d(TAG, "DecodeCam");
		}

		String decodeResultString;
		byte[] data = b.getByteArray("cam");
		// Get width & height from bundle
		m_decodeImageWidth = b.getInt("width", 0);
		m_decodeImageHeight = b.getInt("height", 0);

		// Check if rotation needed
		if (m_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			if (loggingEnabled) {
				Log.d(TAG, "Rotating Cam data due to portrait mode");
			}

			// Recreate buffer if needed
			if (m_rotateBuffer == null || m_rotateBuffer.length != data.length) {
				if (loggingEnabled) {
					Log.d(TAG, "Creating new rotate buffer");
				}

				m_rotateBuffer = new byte[data.length];
			}

			// Rotate camera data if device is in portrait mode
			for (int y = 0; y < m_decodeImageHeight; y++) {
				for (int x = 0; x < m_decodeImageWidth; x++) {
					// Rotates the luminance plane 90° clockwise: source row y becomes destination
					// column height-1-y. With width 4 and height 2, pixel (x=0, y=0) goes to index
					// 0*2 + 2 - 0 - 1 = 1. Only the first width*height bytes are written; chroma
					// bytes past the Y plane are not copied.
					m_rotateBuffer[x * m_decodeImageHeight + m_decodeImageHeight - y - 1] = data[x + y * m_decodeImageWidth];
				}
			}

			// Swap the width and the height
			int tmp = m_decodeImageWidth;
			// After rotation each row holds old-height pixels, so the dimensions must be swapped
			// before building the luminance source and scaling the decode rect.
			m_decodeImageWidth = m_decodeImageHeight;
			m_decodeImageHeight = tmp;

			// Using the rotated data
			data = m_rotateBuffer;
		}
		try {
			// Log details
			if (loggingEnabled) {
				Log.d(TAG, "data size: " + data.length + " width: " + m_decodeImageWidth + " height: " + m_decodeImageHeight);
			}

			// Create the image
			LuminanceSource source = new PlanarYUVLuminanceSource(data, m_decodeImageWidth, m_decodeImageHeight, (int) (m_decodeRect.left * m_decodeImageWidth), (int) (m_decodeRect.top * m_decodeImageHeight), (int) (m_decodeRect.width() * m_decodeImageWidth), (int) (m_decodeRect.height() * m_decodeImageHeight), false);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			Result result = m_reader.decodeWithState(bitmap);
			ParsedResult parsedResult = ResultParser.parseResult(result);
			decodeResultString = getDecodeResultJSON(result, parsedResult, m_decodeImageWidth, m_decodeImageHeight).toString();
		} catch (Exception e) {
			if (loggingEnabled) {
				Log.e(TAG, "DecodeCam", e);
			}
			return "";
		} finally {
			m_reader.reset();
		}

		return decodeResultString;
	}

	private JSONObject getDecodeResultJSON(Result result, ParsedResult parsedResult, int imageWidth, int imageHeight) throws JSONException {
		JSONObject json = new JSONObject();

		if (result != null) {
			// Underscores become spaces, for example QR_CODE becomes "QR CODE". SetBarcodeTypes
			// reverses this, so names returned here can be passed back.
			String barcodeType = result.getBarcodeFormat().toString().replace("_", " ");
			json.put(ResultLabels.BARCODE_TYPE, barcodeType);
			json.put(ResultLabels.RAW, result.getText());

			// convert the ResultPoint array into an array of points

			JSONArray resultPoints = new JSONArray();
			for (int i = 0; i < result.getResultPoints().length; ++i) {
				ResultPoint rp = result.getResultPoints()[i];
				JSONObject resultPointJSON = new JSONObject();
				// Points are found in the decode rect, so the rect's corner is added back and the
				// sum divided by the image size so the script gets fractions. An x of 240 in a
				// 480-wide image gives 0.5. In DecodeCam these are the dimensions after any
				// portrait swap.
				resultPointJSON.put("x", (rp.getX() + (int) (m_decodeRect.left * imageWidth)) / imageWidth);
				resultPointJSON.put("y", (rp.getY() + (int) (m_decodeRect.top * imageHeight)) / imageHeight);
				resultPoints.put(resultPointJSON);
			}

			json.put(ResultLabels.POINTS, resultPoints);
		} else {
			json.put(ResultLabels.BARCODE_TYPE, "Unknown");
			json.put(ResultLabels.RAW, "");
			json.put(ResultLabels.POINTS, new JSONArray());
		}

		if (parsedResult == null) {
			json.put(ResultLabels.CONTENT_TYPE, "Unknown");
			json.put(ResultLabels.CONTENT, "");
		} else {
			String contentType = parsedResult.getType().toString().replace("_", " ");
			json.put(ResultLabels.CONTENT_TYPE, contentType);
			json.put(ResultLabels.CONTENT, parsedResult.getDisplayResult());
		}

		return json;
	}

	private void SetBarcodeTypes(Bundle b) {
		if (loggingEnabled) {
			Log.d(TAG, "SetBarcodeTypes");
		}

		String commaSeparatedList = b.getString("p1");

		// First clear any previous decode hints
		m_decodeHints.remove(DecodeHintType.POSSIBLE_FORMATS);

		// If nothing, leave decode hint cleared
		if (commaSeparatedList.trim().length() > 0) {
			// If a separated list, set decode hints accordingly
			String[] barcodeTypes = commaSeparatedList.split(",");
			if (barcodeTypes.length > 0) {
				// add in any generic codes
				barcodeTypes = addCODETypes(barcodeTypes);
				barcodeTypes = addEANTypes(barcodeTypes);
				barcodeTypes = addUPCTypes(barcodeTypes);
				barcodeTypes = addRSSTypes(barcodeTypes);

				List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
				// now convert to BarcodeFormat objects
				for (String bt : barcodeTypes) {
					// tidy it up to match the strings in BarcodeFormat
					String bt_fixed = bt.trim().replace(" ", "_").toUpperCase();

					try {
						BarcodeFormat format = BarcodeFormat.valueOf(bt_fixed);
						formats.add(format);
					} catch (Exception e) {
						if (loggingEnabled) {
							Log.e(TAG, "SetBarcodeTypes", e);
						}
					}
				}

				// If no name was valid, POSSIBLE_FORMATS stays removed, which leaves the reader
				// with no format restriction.
				if (!formats.isEmpty()) {
					m_decodeHints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
				}
			}
		}

		if (loggingEnabled) {
			Log.d(TAG, "m_decodeHints: " + m_decodeHints.toString());
		}

		// All setters share one hint map and each replaces only its own key, so the other hints
		// survive each call.
		m_reader.setHints(m_decodeHints);
	}

	private String[] addCODETypes(String[] barcodeTypes) {
		ArrayList<String> btList = new ArrayList<String>(Arrays.asList(barcodeTypes));

		// Add the CODE specific barcode types
		int idx = indexOf(btList, "CODE");

		if (idx >= 0) {
			// remove any generic CODE type
			btList.remove(idx);

			// and now add any specific types
			btList.add(BarcodeFormat.CODE_128.toString());
			btList.add(BarcodeFormat.CODE_39.toString());
			btList.add(BarcodeFormat.CODE_93.toString());
		}

		// re-create the original string[] array
		return btList.toArray(new String[btList.size()]);
	}

	private String[] addEANTypes(String[] barcodeTypes) {
		ArrayList<String> btList = new ArrayList<String>(Arrays.asList(barcodeTypes));

		// Add the EAN specific barcode types
		int idx = indexOf(btList, "EAN");

		if (idx >= 0) {
			// remove any generic EAN type
			btList.remove(idx);

			// and now add any specific types
			btList.add(BarcodeFormat.EAN_8.toString());
			btList.add(BarcodeFormat.EAN_13.toString());
		}

		// re-create the original string[] array
		return btList.toArray(new String[btList.size()]);
	}

	private String[] addUPCTypes(String[] barcodeTypes) {
		ArrayList<String> btList = new ArrayList<String>(Arrays.asList(barcodeTypes));

		// Add the UPC specific barcode types
		int idx = indexOf(btList, "UPC");

		if (idx >= 0) {
			// remove any generic UPC type
			btList.remove(idx);

			// and now add any specific types
			btList.add(BarcodeFormat.UPC_A.toString());
			btList.add(BarcodeFormat.UPC_E.toString());
			btList.add(BarcodeFormat.UPC_EAN_EXTENSION.toString());
		}

		// re-create the original string[] array
		return btList.toArray(new String[btList.size()]);
	}

	private String[] addRSSTypes(String[] barcodeTypes) {
		ArrayList<String> btList = new ArrayList<String>(Arrays.asList(barcodeTypes));

		// Add the RSS specific barcode types
		int idx = indexOf(btList, "RSS");

		if (idx >= 0) {
			// remove any generic RSS type
			btList.remove(idx);

			// and now add any specific types
			btList.add(BarcodeFormat.RSS_14.toString());
			btList.add(BarcodeFormat.RSS_EXPANDED.toString());
		}

		// re-create the original string[] array
		return btList.toArray(new String[btList.size()]);
	}

	private static int indexOf(List<String> list, String findString) {
		int retValue = -1;
		for (String s : list) {
			if (s.trim().compareToIgnoreCase(findString) == 0) {
				// Returns the index of the first element equal to the matched string.
				retValue = list.indexOf(s);
				break;
			}
		}

		return retValue;
	}

	private void SetDecodeMode(Bundle b) {
		if (loggingEnabled) {
			Log.d(TAG, "SetDecodeMode");
		}

		String decodeMode = b.getString("p1");

		// First clear any previous decode hints
		m_decodeHints.remove(DecodeHintType.TRY_HARDER);

		// If best mode set, try harder
		if (decodeMode.trim().compareToIgnoreCase("best") == 0) {
			m_decodeHints.put(DecodeHintType.TRY_HARDER, true);
		}

		if (loggingEnabled) {
			Log.d(TAG, "m_decodeHints: " + m_decodeHints.toString());
		}

		m_reader.setHints(m_decodeHints);
	}

	private void SetOnResultPoint(Bundle b) {
		if (loggingEnabled) {
			Log.d(TAG, "SetOnResultPoint");
		}
		m_onResultPoint = b.getString("p1");

		// If we have a callback function, tell the decoder
		if ((m_onResultPoint != null) && !m_onResultPoint.trim().isEmpty()) {
			// Registering this object makes the reader report candidate points to
			// foundPossibleResultPoint during decoding.
			m_decodeHints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, this);
		}
		// If not, clear it
		else {
			m_decodeHints.remove(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
			// reset result point for safety
			m_onResultPoint = null;
		}

		if (loggingEnabled) {
			Log.d(TAG, "m_decodeHints: " + m_decodeHints.toString());
		}

		m_reader.setHints(m_decodeHints);
	}

	private void SetDecodeRect(Bundle b) {
		if (loggingEnabled) {
			Log.d(TAG, "SetDecodeRect");
		}

		// Values are fractions of the image (0 to 1) and are not validated. Missing values default
		// to the full image. No hints change, so setHints is not needed here.
		m_decodeRect.left = b.getFloat("p1", 0.0f);
		m_decodeRect.top = b.getFloat("p2", 0.0f);
		m_decodeRect.right = b.getFloat("p3", 1.0f);
		m_decodeRect.bottom = b.getFloat("p4", 1.0f);
	}

	@Override
	public void foundPossibleResultPoint(ResultPoint point) {
		if (m_onResultPoint != null) {
			// Pass the point to the script, relative to the image size
			Bundle b = new Bundle();
			b.putString("cmd", m_onResultPoint);
			// The point is found in the decode rect, so the rect's corner is added back. Uses the
			// dimensions of the most recent decode call, so points from DecodeImg are scaled by
			// the bitmap size.
			b.putFloat("p1", (point.getX() + (int) (m_decodeRect.left * m_decodeImageWidth)) / m_decodeImageWidth);
			b.putFloat("p2", (point.getY() + (int) (m_decodeRect.top * m_decodeImageHeight)) / m_decodeImageHeight);

			CallScript(b);
		}
	}
}
