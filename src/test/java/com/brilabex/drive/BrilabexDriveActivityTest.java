/*
 * Robolectric tests that start BrilabexDriveActivity and check what reaches the engine, read from
 * the call list that ShadowBrilabexMain records. Each test resets that shadow, lets Launch.phone
 * set up permissions, SD card and GPS, builds the activity, and then waits for the engine thread
 * to reach HelperWinMain. Assertions compare the recorded strings, or drive the Java object kept
 * by InitJavaObjects the way the native engine calls back into it. Because the call list is static
 * and shared, tests clear it before the part they check, so calls recorded during startup do not
 * get in the way.
 */
package com.brilabex.drive;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BrilabexDriveActivityTest {

	/**
	 * Gives each test a fresh folder that stands as the mounted SD card root.
	 */
	@Rule
	public TemporaryFolder sd = new TemporaryFolder();

	/**
	 * Refers to the shadow's own list, not a copy; reset only clears it, so this reference stays
	 * valid across tests.
	 */
	private final List<String> calls = ShadowBrilabexMain.calls;
	private ActivityController<BrilabexDriveActivity> controller;
	private BrilabexDriveActivity activity;
	/**
	 * The object InitJavaObjects handed over; calling its methods here mimics the engine calling
	 * back into Java.
	 */
	private BrilabexMain engine;

	@Before
	public void resetEngine() {
		// Besides clearing the calls, reset makes a new latch, so the engine thread of this test
		// blocks in HelperWinMain until this test's own Quit.
		ShadowBrilabexMain.reset();
	}

	/** An SD card that holds Drive/Android in dir ("" for its root). */
	private String card(String dir) {
		// For example card("maps/") creates <root>/maps/Drive/Android but returns only <root>, so
		// the activity must find the folder itself.
		new File(sd.getRoot(), dir + "Drive/Android").mkdirs();
		return sd.getRoot().getPath();
	}

	/**
	 * The phone must be set up before setup() runs, since the checks for the card and for GPS
	 * happen as the activity starts; engine is read only after the wait, once InitJavaObjects has
	 * been recorded.
	 */
	private void start(String sdcard, boolean gps) throws Exception {
		Launch.phone(sdcard, gps);
		controller = Robolectric.buildActivity(BrilabexDriveActivity.class).setup();
		activity = controller.get();
		Launch.awaitEngine(activity);
		engine = ShadowBrilabexMain.javaObject;
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idling the main looper runs what the click posted, such as finishing or starting an
	 * activity, before the test looks.
	 */
	private static void click(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean engineRan() {
		return calls.toString().contains("HelperWinMain(");
	}

	/**
	 * Sends a down event and then an up event, and expects both handlers to return the same
	 * consumed flag.
	 */
	private void key(int keyCode, boolean consumed) {
		assertEquals(consumed, activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
		assertEquals(consumed, activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
	}

	@Test
	public void startsEngineWithDriveFolderScreenAndDeviceKey() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		start(card(""), true);
		assertEquals(asList("InitJavaObjects()", "SetDeviceKey(356938035643809)", "SetDPI(160.0)",
				"HelperWinMain( -cwd=" + sd.getRoot() + "/Drive/Android -r320x470)"), calls);
		assertNull(dialog());
	}

	@Test
	public void driveFolderFoundOneFolderBelowCardRoot() throws Exception {
		// A Drive folder without Android at the root is passed over in favour of
		// maps/Drive/Android one level down.
		new File(sd.getRoot(), "Drive").mkdirs();
		start(card("maps/"), true);
		assertTrue(calls.toString(), calls.contains("HelperWinMain( -cwd=" + sd.getRoot() + "/maps/Drive/Android -r320x470)"));
	}

	@Test
	public void dpiRule() throws Exception {
		ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		// Each row is {xdpi, width, height, expected DPI}; for example 240 xdpi on 320x480 must
		// give 130.
		float[][] cases = { { 240, 480, 800, 160 }, { 240, 320, 480, 130 }, { 120, 240, 320, 120 } };
		for (float[] c : cases) {
			display.setXdpi(c[0]);
			display.setWidth((int) c[1]);
			display.setHeight((int) c[2]);
			calls.clear();
			start(card(""), true);
			// With no device ID set, no SetDeviceKey is recorded, so SetDPI comes right after
			// InitJavaObjects, at index 1.
			assertEquals("SetDPI(" + c[3] + ")", calls.get(1));
		}
	}

	@Test
	public void missingCardOrMapsShowMessageThatFinishes() throws Exception {
		// A null card means Launch.phone mounts nothing, so the missing-card message shows and its
		// button finishes the activity.
		start(null, true);
		assertEquals(activity.getString(R.string.sdcard_missing), shadowOf(dialog()).getMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());

		String noMaps = "The SD card holds no Drive/Android folder. Copy the maps of Brilabex Drive to it and start again.";
		// a card whose folder can't be listed (none is there, nor at /sdcard)
		start(new File(sd.getRoot(), "unlisted").getPath(), true);
		assertEquals(noMaps, shadowOf(dialog()).getMessage());

		// The root now holds Drive but not Drive/Android, which counts as having no maps.
		new File(sd.getRoot(), "Drive").mkdirs();
		start(sd.getRoot().getPath(), true);
		assertEquals(noMaps, shadowOf(dialog()).getMessage());
		assertFalse(engineRan());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void gpsOffAsksForSettingsAndStartsOnTheirReturn() throws Exception {
		// With GPS off the engine waits behind the dialog; the positive button opens location
		// settings for a result.
		start(card(""), false);
		assertEquals(activity.getString(R.string.gps_alert_title), shadowOf(dialog()).getTitle());
		click(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		assertFalse(engineRan());
		// Even a cancelled return from settings lets the engine start.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		Launch.awaitEngine(activity);
		assertTrue(engineRan());
	}

	@Test
	public void gpsDialogCancelOrBackStartsEngineAtOnce() throws Exception {
		start(card(""), false);
		click(DialogInterface.BUTTON_NEGATIVE);
		Launch.awaitEngine(activity);
		assertTrue(engineRan());

		// Clearing between the two starts makes engineRan check only the second, where the dialog
		// is cancelled as Back would do.
		calls.clear();
		start(card(""), false);
		dialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		Launch.awaitEngine(activity);
		assertTrue(engineRan());
	}

	@Test
	public void locationFixesAndProviderStateReachEngine() throws Exception {
		start(card(""), true);
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLongitude(17.1);
		loc.setLatitude(48.1);
		loc.setSpeed(12.5f);
		loc.setAltitude(140);
		loc.setAccuracy(8);
		// The time is in milliseconds, so 1700000000999 reaches the engine as 1700000000 seconds,
		// with the fraction dropped.
		loc.setTime(1700000000999L);
		shadowOf(lm).simulateLocation(loc);
		// Turning the provider off and then on should give SetGpsStatus(0) and then
		// SetGpsStatus(2).
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(calls.toString(), calls.containsAll(asList(
				"SetGpsData(17.1,48.1,12.5,0,140.0,8.0,0, 1700000000)", "SetGpsStatus(0)", "SetGpsStatus(2)")));
	}

	@Test
	public void gpsStatusChangesMapToEngineCodes() throws Exception {
		start(card(""), true);
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		LocationListener listener = shadowOf(lm).getLocationUpdateListeners().get(0);
		calls.clear();
		// Status from the network provider is ignored; only GPS status codes 1, 0 and 2 pass
		// through unchanged.
		listener.onStatusChanged(LocationManager.NETWORK_PROVIDER, 2, null);
		for (int status : new int[] { 1, 0, 2 })
			listener.onStatusChanged(LocationManager.GPS_PROVIDER, status, null);
		assertEquals(asList("SetGpsStatus(1)", "SetGpsStatus(0)", "SetGpsStatus(2)"), calls);
	}

	@Test
	public void touchAndKeysReachEngine() throws Exception {
		start(card(""), true);
		calls.clear();
		// The action goes as the third float: down 0, up 1, move 2.
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 11, 22, 0));
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 24, 0));
		// KEYCODE_A reaches the engine as 97 with bChar true, action 0 for down and 1 for up, and
		// is not consumed.
		key(KeyEvent.KEYCODE_A, false);
		assertEquals(asList("MouseMessage(10.0, 20.0, 0.0)", "MouseMessage(11.0, 22.0, 2.0)",
				"MouseMessage(12.0, 24.0, 1.0)", "KeyMessage(97, 0, true)", "KeyMessage(97, 1, true)"), calls);
	}

	@Test
	public void keyMappingForDeleteEnterBackAndVolume() throws Exception {
		start(card(""), true);
		AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		calls.clear();
		key(KeyEvent.KEYCODE_DEL, false);
		key(KeyEvent.KEYCODE_ENTER, false);
		// Back is consumed and sent to the engine as code 4, yet the activity must not finish.
		key(KeyEvent.KEYCODE_BACK, true);
		// Volume keys are consumed without reaching the engine and change the music stream: 5 + 1
		// + 1 - 1 = 6.
		key(KeyEvent.KEYCODE_VOLUME_UP, true);
		key(KeyEvent.KEYCODE_VOLUME_UP, true);
		key(KeyEvent.KEYCODE_VOLUME_DOWN, true);
		assertEquals(asList("KeyMessage(27, 0, false)", "KeyMessage(27, 1, false)", "KeyMessage(23, 0, false)",
				"KeyMessage(23, 1, false)", "KeyMessage(4, 0, false)", "KeyMessage(4, 1, false)"), calls);
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void rotationAndFocusReachEngine() throws Exception {
		start(card(""), true);
		calls.clear();
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(config);
		// Landscape swaps the 320x470 screen sides, giving 470 by 320.
		assertEquals(asList("SurfaceRotate(470, 320)"), calls);

		calls.clear();
		long start = System.currentTimeMillis();
		controller.windowFocusChanged(true);
		// Polls for up to 5 s until ten calls arrive; the first assert shows that they were spread
		// over at least 1.9 s.
		while (calls.size() < 10 && System.currentTimeMillis() - start < 5000)
			Thread.sleep(20);
		assertTrue(System.currentTimeMillis() - start >= 1900);
		// The extra wait and the exact match show that no eleventh call follows soon after.
		Thread.sleep(300);
		assertEquals(Collections.nCopies(10, "SurfaceRotate(-1, -1)"), calls);
	}

	@Test
	public void orientationOrdersScreenSides() throws Exception {
		start(card(""), true);
		calls.clear();
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		for (int orientation : new int[] { Configuration.ORIENTATION_PORTRAIT, Configuration.ORIENTATION_UNDEFINED }) {
			config.orientation = orientation;
			activity.onConfigurationChanged(config);
		}
		// Portrait keeps width 320 before height 470; an undefined orientation sends 0, 0.
		assertEquals(asList("SurfaceRotate(320, 470)", "SurfaceRotate(0, 0)"), calls);
	}

	@Test
	public void engineDrawsBlockOnSurface() throws Exception {
		start(card(""), true);
		Surface surface = new Surface(new SurfaceTexture(0));
		// The proxy returns the same Surface from every SurfaceHolder method, so getSurface and
		// locking both reach that surface.
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> surface);
		SurfaceView view = (SurfaceView) activity.findViewById(R.id.main_surface);
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
		// Draws two pixels as a 2 x 1 block whose top-left corner is at (10, 20).
		engine.DoDraw(new int[] { 0xff0000, 0x00ff00 }, 10, 20, 2, 1);
		assertEquals("Bitmap (2 x 1) at (10,20)", ShadowCanvas.visualize(ReflectionHelpers.getField(shadowOf(surface), "canvas")));
	}

	@Test
	public void phoneCallsSendsAndReportsNetwork() throws Exception {
		start(card(""), true);
		engine.PhoneCall("5551234");
		ShadowActivity.IntentForResult call = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CALL, call.intent.getAction());
		// The number follows "tel:" with a space, and the call is started for a result with
		// request code 228.
		assertEquals("tel: 5551234", call.intent.getData().toString());
		assertEquals(228, call.requestCode);

		engine.SmsSend("5551234", "on my way");
		assertEquals("5551234", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("on my way", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// An empty operator code must count as no network, and a non-empty one such as "23001" as
		// having one.
		shadowOf(tm).setNetworkOperator("");
		assertFalse(engine.PhoneHasNetwork());
		shadowOf(tm).setNetworkOperator("23001");
		assertTrue(engine.PhoneHasNetwork());
		assertFalse(engine.PhoneIsRoaming());
		shadowOf(tm).setIsNetworkRoaming(true);
		assertTrue(engine.PhoneIsRoaming());
	}

	/** The phone's contacts: two entries. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { "Anna Novak", "+421 900 111 222" });
			cursor.addRow(new Object[] { "Peter Kral", "0905 333 444" });
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void engineReadsContacts() throws Exception {
		// Registering under the contacts authority lets the Phone.CONTENT_URI query reach this
		// provider.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		start(card(""), true);
		// GetCount queries on its own when no cursor is open; ContactsReset then queries again and
		// starts reading from the first entry.
		assertEquals(2, engine.ContactsGetCount());
		assertTrue(engine.ContactsReset());
		assertEquals("Anna Novak,+421 900 111 222", engine.ContactsReadNext());
		assertEquals("Peter Kral,0905 333 444", engine.ContactsReadNext());
		assertNull(engine.ContactsReadNext());
	}

	@Test
	public void contactsWithoutProviderAreEmpty() throws Exception {
		// No provider is registered, so the query gives no cursor: Reset fails, the count is 0 and
		// reading gives null.
		start(card(""), true);
		assertFalse(engine.ContactsReset());
		assertEquals(0, engine.ContactsGetCount());
		assertNull(engine.ContactsReadNext());
	}

	@Test
	public void enginePlaysSoundOnTrack() throws Exception {
		start(card(""), true);
		List<AudioTrack> tracks = new ArrayList<AudioTrack>();
		List<Integer> written = new ArrayList<Integer>();
		// Records which track each write went to and how many bytes it carried.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> { tracks.add(track); written.add(data.length); });
		assertEquals(0, engine.SoundInit(22050, 1));
		// Only the first 48 of the 64 bytes are written.
		engine.SoundWrite(new byte[64], 48);
		assertEquals(asList(48), written);
		engine.SoundPlay();
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, tracks.get(0).getPlayState());
		engine.SoundStop();
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, tracks.get(0).getPlayState());
	}

	@Test
	public void soundWithUnsupportedChannelsFailsQuietly() throws Exception {
		start(card(""), true);
		// Three channels make Init fail with no track, so each later sound call must do nothing
		// and throw nothing.
		assertEquals(-1, engine.SoundInit(22050, 3));
		engine.SoundSetVolume(50);
		engine.SoundWrite(new byte[64], 48);
		engine.SoundPlay();
		engine.SoundStop();
	}

	@Test
	public void leavingQuitsEngineJoinsThreadAndKillsProcess() throws Exception {
		start(card(""), true);
		// The thread is fetched before destroy, so the test can check afterwards that it ended.
		Thread thread = ReflectionHelpers.getField(activity, "m_brilabexThread");
		controller.destroy();
		// Quit releases the latch that HelperWinMain waits on, so the thread can end; that it is
		// no longer alive right after destroy shows the thread was joined.
		assertEquals("Quit()", calls.get(calls.size() - 1));
		assertFalse(thread.isAlive());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
