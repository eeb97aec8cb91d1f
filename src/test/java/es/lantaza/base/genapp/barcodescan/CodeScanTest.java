/*
 * Tests the code-scan bridge. The page's androidAppScanCode call leads PrincipalActivity to a tip
 * dialog, a camera permission request or a scanner activity, and the scanner's result returns to
 * the page as an informScannedCode call carrying URL-encoded JSON. Results are fed in with
 * receiveResult on the started intent. The in-app scanner itself is driven by a synthetic camera
 * preview frame written into a byte array. ApplicationBase's static enableQR flags are set in each
 * test before launching.
 */
package es.lantaza.base.genapp.barcodescan;

import static android.Manifest.permission.CAMERA;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.lang.reflect.Field;
import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import es.lantaza.base.genapp.AppTest;
import es.lantaza.base.genapp.ApplicationBase;
import es.lantaza.base.genapp.PrincipalActivity;
import es.lantaza.base.genapp.R;
import es.lantaza.base.genapp.javascript.WebAppJSInterface;

/** Job 6: the page asks for a code scan and gets the scanned code through informScannedCode. */
public class CodeScanTest extends AppTest {

	/**
	 * Thirteen digits, the length EAN13Writer takes, so the same value can be drawn into the frame
	 * and expected back from the scanner.
	 */
	private static final String EAN = "4006381333931";

	@Test
	public void scanFromPageReachesInformScannedCode() throws Exception {
		// Both flags on means scanning is enabled and the tip dialog comes before the scanner;
		// CAMERA is granted so that no permission prompt appears first.
		ApplicationBase.enableQR = ApplicationBase.enableQRTooltipDialog = true;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
		PrincipalActivity a = launchPrincipal(null);
		scanFromPage(a);
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		// The tip's checkbox view tells this dialog apart from the camera permission prompt.
		assertNotNull(tip.findViewById(R.id.checkbox_scan_code_tip));
		IntentForResult scan = clickOk(a, tip);
		assertEquals(ActivityQrCodeScanner.class.getName(), scan.intent.getComponent().getClassName());
		assertEquals(6969, scan.requestCode);
		// The scanner replies with code and code_type extras, which the page receives as
		// resultCode and codeType.
		shadowOf(a).receiveResult(scan.intent, RESULT_OK, new Intent().putExtra("code", EAN).putExtra("code_type", "EAN13"));
		assertEquals(scanned(EAN, "EAN13"), lastJs(a));
	}

	/** Rules: module off answers null; the camera permission is asked first (91); an empty code answers "none". */
	@Test
	public void moduleOffPermissionAndEmptyCode() throws Exception {
		PrincipalActivity a = launchPrincipal(null);
		scanFromPage(a);
		// With enableQR still off, the page is given a literal null instead of encoded JSON.
		assertEquals("informScannedCode(null)", lastJs(a));
		ApplicationBase.enableQR = true;
		scanFromPage(a);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.permissions_camera_required_text), shadowOf(ask).getMessage().toString());
		// CAMERA is not granted yet, so confirming the explanation only asks the system; the
		// scanner starts once onRequestPermissionsResult reports 0, granted.
		clickOk(a, ask);
		assertEquals(91, shadowOf(a).getLastRequestedPermission().requestCode);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
		a.onRequestPermissionsResult(91, new String[] {CAMERA}, new int[] {0});
		IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ActivityQrCodeScanner.class.getName(), scan.intent.getComponent().getClassName());
		// An empty code is reported as none, for both the code and its type.
		shadowOf(a).receiveResult(scan.intent, RESULT_OK, new Intent().putExtra("code", ""));
		assertEquals(scanned("none", "none"), lastJs(a));
	}

	/** Rule: without the in-app scanner, ZXing's Barcode Scanner app is asked (request 49374). */
	@Test
	public void zxingScannerAppWhenNotInApp() throws Exception {
		ApplicationBase.enableQR = true;
		ApplicationBase.enableQRReadInApp = false;
		// Registering a ResolveInfo for the ZXing SCAN intent makes the package manager resolve
		// that intent, so the app sees the external scanner as installed.
		ResolveInfo zxing = new ResolveInfo();
		zxing.activityInfo = new ActivityInfo();
		zxing.activityInfo.packageName = "com.google.zxing.client.android";
		Intent scanIntent = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(scanIntent, zxing);
		PrincipalActivity a = launchPrincipal(null);
		scanFromPage(a);
		IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(scanIntent.getAction(), scan.intent.getAction());
		assertEquals(49374, scan.requestCode);
		// The external app answers with SCAN_RESULT and SCAN_RESULT_FORMAT, which are mapped to
		// the same informScannedCode reply.
		shadowOf(a).receiveResult(scan.intent, RESULT_OK, new Intent().putExtra("SCAN_RESULT", "C-7").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		assertEquals(scanned("C-7", "QR_CODE"), lastJs(a));
	}

	/** The in-app scanner decodes a camera preview frame (EAN-13, the one symbology it enables) and returns it. */
	@Test
	public void scannerDecodesCameraFrame() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
		ActivityQrCodeScanner s = Robolectric.buildActivity(ActivityQrCodeScanner.class).setup().get();
		CameraPreview preview = (CameraPreview) ((FrameLayout) s.findViewById(R.id.cameraPreview)).getChildAt(0);
		// The fake holder's callbacks are fired by hand so that the preview's surface setup runs.
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(preview.getHolder());
		// mCamera is private and is read by reflection to reach the camera the scanner opened.
		Field f = ActivityQrCodeScanner.class.getDeclaredField("mCamera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(s);
		int w = 640, h = 480;
		Camera.Parameters p = camera.getParameters();
		// The preview size set here is the one the frame written below has to match.
		p.setPreviewSize(w, h);
		camera.setParameters(p);
		BitMatrix code = new EAN13Writer().encode(EAN, BarcodeFormat.EAN_13, 400, 160);
		// Centres the 400x160 code: left = (640 - 400) / 2 = 120 and top = (480 - 160) / 2 = 160.
		int left = (w - code.getWidth()) / 2, top = (h - code.getHeight()) / 2;
		// YUV 4:2:0 size: a 640x480 luminance plane of 307200 bytes plus half as much chroma,
		// 460800 in all; only the luminance plane is filled, and the chroma stays zero.
		byte[] frame = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				boolean in = x >= left && y >= top && x < left + code.getWidth() && y < top + code.getHeight();
				// Bar modules become black (0) and everything else white (255), in the luminance
				// byte for row y, column x.
				frame[y * w + x] = (byte) (in && code.get(x - left, y - top) ? 0 : 255);
			}
		}
		// Delivering the frame runs the scanner's preview callback, which is expected to read the
		// code and finish with the result.
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(s.isFinishing());
		assertEquals(RESULT_OK, shadowOf(s).getResultCode());
		assertEquals(EAN, shadowOf(s).getResultIntent().getStringExtra("code"));
		assertEquals("EAN13", shadowOf(s).getResultIntent().getStringExtra("code_type"));
	}

	/**
	 * Calls the bridge as page JavaScript would, then lets the posted work run.
	 */
	private static void scanFromPage(PrincipalActivity a) {
		((WebAppJSInterface) shadowOf(a.getWebView()).getJavascriptInterface("Android")).androidAppScanCode();
		idle();
	}

	/**
	 * Confirms the dialog and returns the activity that the click started for result, or null if
	 * there is none.
	 */
	private static IntentForResult clickOk(PrincipalActivity a, AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/**
	 * Builds the expected page call: the JSON is URL-encoded in UTF-8, so for example
	 * "resultCode":"C-7" becomes %22resultCode%22%3A%22C-7%22.
	 */
	private static String scanned(String code, String type) throws Exception {
		return "informScannedCode('" + URLEncoder.encode("{\"resultCode\":\"" + code + "\",\"codeType\":\"" + type + "\"}", "UTF-8") + "')";
	}
}
