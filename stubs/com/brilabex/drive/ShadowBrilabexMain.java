package com.brilabex.drive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the native "brilabex" navigation engine (libbrilabex), which can't be had here: a
 * Robolectric shadow of BrilabexMain. It skips the library load and records each native call with
 * its arguments, in order. InitJavaObjects keeps the Java object, as the engine does to call it
 * back; HelperWinMain blocks, as the engine's loop does, until Quit. It draws and answers nothing.
 */
@Implements(BrilabexMain.class)
public class ShadowBrilabexMain extends ShadowSurfaceView {

	/** Every call the engine got, as "Name(arg, arg)", in order. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	/** The Java object handed over by InitJavaObjects, which the engine calls back. */
	public static volatile BrilabexMain javaObject;

	private static CountDownLatch quit = new CountDownLatch(1);

	@RealObject
	private BrilabexMain realObject;

	private static void record(String strName, Object... args) {
		StringBuilder sb = new StringBuilder(strName).append('(');
		for (int i = 0; i < args.length; i++)
			sb.append(i > 0 ? ", " : "").append(args[i]);
		calls.add(sb.append(')').toString());
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected void InitJavaObjects() {
		javaObject = realObject;
		record("InitJavaObjects");
	}

	@Implementation
	protected void HelperWinMain(String args) {
		record("HelperWinMain", args);
		try {
			quit.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Implementation
	protected void Quit() {
		record("Quit");
		quit.countDown();
	}

	@Implementation
	protected void KeyMessage(int nKeyCode, int nAction, boolean bChar) {
		record("KeyMessage", nKeyCode, nAction, bChar);
	}

	@Implementation
	protected void MouseMessage(float x, float y, float nAction) {
		record("MouseMessage", x, y, nAction);
	}

	@Implementation
	protected void SurfaceRotate(int nWidth, int nHeight) {
		record("SurfaceRotate", nWidth, nHeight);
	}

	@Implementation
	protected void SetDPI(float fDpi) {
		record("SetDPI", fDpi);
	}

	@Implementation
	protected void SetDeviceKey(String strKey) {
		record("SetDeviceKey", strKey);
	}

	@Implementation
	protected void SetGpsData(String strGPS, long nTime) {
		record("SetGpsData", strGPS, nTime);
	}

	@Implementation
	protected void SetGpsStatus(int nGpsStatus) {
		record("SetGpsStatus", nGpsStatus);
	}

	/** Forgets all calls; tests call it before each test. */
	public static void reset() {
		calls.clear();
		javaObject = null;
		quit = new CountDownLatch(1);
	}
}
