package com.cyvotor.host;

import android.util.Log;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.AndroidGoReader;
import com.cyvotor.igo.javaclient.androidgo.AndroidGoOutputStream;
import com.cyvotor.igo.javaclient.androidgo.Batch;
import com.cyvotor.igo.javaclient.androidgo.IgoModel;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;
import com.cyvotor.igo.javaclient.view.IMapView;
import com.cyvotor.program.ProgramPhases;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native engine (libigo_jni.so), which cannot be had here: a Robolectric shadow of
 * NNG's native methods. It has no navigation logic. It walks the engine's states and reports them
 * through ServerRunner.EngineStatus, answers the script bridge from what was set, paints one plain
 * frame through the map view, links files and reads device numbers for real, and records every
 * other call with its arguments for the tests.
 */
@Implements(value = NNG.class, isInAndroidSdk = false)
public class ShadowNNG {
	private static final String TAG = "engine";
	/** The colour of the plain frame. */
	public static final int FRAME_COLOUR = 0xFF2E7D32;

	/** One call of the script bridge. */
	public static final class IgoCall {
		public final String name;
		public final Object[] args;
		public final boolean uiScript;

		IgoCall(String name, Object[] args, boolean uiScript) {
			this.name = name;
			this.args = args;
			this.uiScript = uiScript;
		}

		@Override
		public String toString() {
			return (uiScript ? "ui " : "") + name + Arrays.toString(args);
		}
	}

	public static final List<IgoCall> igoCalls = new CopyOnWriteArrayList<IgoCall>();
	private static final Map<String, Object[]> lastCalls = new ConcurrentHashMap<String, Object[]>();
	/** The native methods in the order they were called. */
	public static final List<String> nativeCalls = new CopyOnWriteArrayList<String>();
	private static final Map<String, byte[]> models = new ConcurrentHashMap<String, byte[]>();
	private static volatile boolean introEnded = false;
	/** Whether the engine is navigating a route; a test sets it. */
	public static volatile boolean onTheRoad = false;
	private static volatile int[] buffer888;

	/** The arguments of the last call of a native method, or null if it was not called. */
	public static Object[] lastCall(String method) {
		return lastCalls.get(method);
	}

	/** The script calls of the given name, in order. */
	public static List<Object[]> callsOf(String name) {
		final List<Object[]> result = new ArrayList<Object[]>();
		for (IgoCall call : igoCalls) {
			if (call.name.equals(name))
				result.add(call.args);
		}
		return result;
	}

	public static void clearCalls() {
		igoCalls.clear();
		lastCalls.clear();
		nativeCalls.clear();
	}

	private static void record(String method, Object... args) {
		lastCalls.put(method, args);
		nativeCalls.add(method);
		Log.i(TAG, method + Arrays.toString(args));
	}

	// ---------------------------------------------------------------- engine life cycle

	@Implementation
	protected static boolean StartEngine() {
		record("StartEngine", Arrays.toString(NNG.intParams));
		new Thread("engine") {
			@Override
			public void run() {
				ServerRunner.EngineStatus(200);
				ServerRunner.EngineStatus(400);
				callFunctor("android.onGuiSurfaceCreated");
				for (ProgramPhases.Phase phase : ProgramPhases.Phase.values()) {
					if (phase.getCode() > 0 && phase.getCode() <= ProgramPhases.Phase.RUNNING.getCode())
						callFunctor("android.program_phases.sync", phase.getCode());
				}
				introEnded = true;
				ServerRunner.EngineStatus(500);
				paint();
			}
		}.start();
		return true;
	}

	@Implementation
	protected static void StopEngine() {
		record("StopEngine");
		ServerRunner.EngineStatus(700);
		ServerRunner.EngineStatus(800);
	}

	@Implementation
	protected static void Suspend() {
		record("Suspend");
		ServerRunner.EngineStatus(2400);
	}

	@Implementation
	protected static void Resume() {
		record("Resume");
		ServerRunner.EngineStatus(2200);
	}

	@Implementation
	protected static void SetIntroEnded(boolean ended) {
		record("SetIntroEnded", ended);
		introEnded = ended;
	}

	@Implementation
	protected static boolean IsIntroEnded() {
		return introEnded;
	}

	/** One plain frame through the paint calls of the map view, when it has a surface. */
	private static void paint() {
		final IMapView mapView = Application.getMapView();
		if (mapView == null || !mapView.BeginPaint())
			return;
		final Object[] size = Application.anApplication.getSurfaceSize().getValues();
		final int width = (Integer) size[0], height = (Integer) size[1];
		final int[] buffer = buffer888;
		if (buffer != null)
			Arrays.fill(buffer, 0, Math.min(buffer.length, width * height), FRAME_COLOUR);
		mapView.onPaintCallback(width, height, 0, 0, width, height);
		mapView.EndPaint(width, height);
	}

	@Implementation
	protected static void setBuffer888(int[] buffer) {
		record("setBuffer888", buffer.length);
		buffer888 = buffer;
	}

	// ---------------------------------------------------------------- calls that are only recorded

	@Implementation protected static void SetDeviceId(String id) { record("SetDeviceId", id); }
	@Implementation protected static void OrientationChanged(int o) { record("OrientationChanged", o); }
	@Implementation protected static void SendTimeChangedEvent() { record("SendTimeChangedEvent"); }
	@Implementation protected static void setWaitInfinitely(boolean b) { record("setWaitInfinitely", b); }
	@Implementation protected static void SetJavaFreeMemory(int bytes) { record("SetJavaFreeMemory", bytes); }
	@Implementation protected static void garbageCollect(int bytes, boolean force) { record("garbageCollect", bytes, force); }
	@Implementation protected static boolean isOnTheRoad() { record("isOnTheRoad"); return onTheRoad; }
	@Implementation protected static void KeyDown(int key) { record("KeyDown", key); }
	@Implementation protected static void KeyUp(int key) { record("KeyUp", key); }
	@Implementation protected static void SendTouch(int id, int action, int x, int y, long time) { record("SendTouch", id, action, x, y, time); }
	@Implementation protected static void onLocationChanged(android.location.Location l) { record("onLocationChanged", l); }
	@Implementation protected static void onNmeaReceived(long ts, String s) { record("onNmeaReceived", ts, s); }
	@Implementation protected static void onSatellitesChanged() { record("onSatellitesChanged", (Object) Application.getSatellites()); }
	@Implementation protected static void GpsConnect(boolean c) { record("GpsConnect", c); }
	@Implementation protected static void GpsLost() { record("GpsLost"); }
	@Implementation protected static void GpsDenied() { record("GpsDenied"); }
	@Implementation protected static void GpsEnabled() { record("GpsEnabled"); }
	@Implementation protected static void OnAudioFocusLoss() { record("OnAudioFocusLoss"); }
	@Implementation protected static void SetIsMuted(int m, int tts) { record("SetIsMuted", m, tts); }
	@Implementation protected static void TTS_Finished(int id) { record("TTS_Finished", id); }
	@Implementation protected static void Sound_Finished(boolean played, int id, int count, int[] ids) { record("Sound_Finished", played, id, count, ids); }
	@Implementation protected static void putHttpBuffer(int h, byte[] content, int len) { record("putHttpBuffer", h, content, len); }
	@Implementation protected static void callFunctor(int functor) { record("callFunctor", functor); }
	@Implementation protected static void sendSimpleSLAPIMessage2iGO(int c, int w, int a1, int a2) { record("sendSimpleSLAPIMessage2iGO", c, w, a1, a2); }
	@Implementation protected static void sendComplexSLAPIMessage2iGO(int c, int w, int a1, int a2, int a3, float lat, float lon, String t1, String t2) { record("sendComplexSLAPIMessage2iGO", c, w, a1, a2, a3, lat, lon, t1, t2); }
	@Implementation protected static void sendBytesSLAPIMessage2iGO(int c, int w, byte[] b, int len) { record("sendBytesSLAPIMessage2iGO", c, w, b, len); }

	// ---------------------------------------------------------------- files and devices, for real

	/** Makes link (relative to the engine's folder) a symbolic link to target. */
	@Implementation
	protected static boolean RecreateSoftlink(String target, String link) {
		record("RecreateSoftlink", target, link);
		try {
			final Path linkPath = Paths.get(Config.translatePath(link));
			if (Files.isSymbolicLink(linkPath) || Files.isRegularFile(linkPath, LinkOption.NOFOLLOW_LINKS))
				Files.delete(linkPath);
			Files.createSymbolicLink(linkPath, Paths.get(target.replaceFirst("/+$", "")));
			return true;
		} catch (IOException e) {
			Log.w(TAG, "RecreateSoftlink " + link + ": " + e);
			return false;
		}
	}

	/** The major and minor number of a block device node; not valid for anything else. */
	@Implementation
	protected static NNG.MajMinNumbers GetBlockDeviceMajMin(String device) {
		final NNG.MajMinNumbers result = new NNG.MajMinNumbers();
		try {
			final Path path = Paths.get(device);
			final int mode = (Integer) Files.getAttribute(path, "unix:mode");
			if ((mode & 0170000) == 0060000) {
				final long rdev = (Long) Files.getAttribute(path, "unix:rdev");
				result.major = (int) (((rdev >> 8) & 0xfff) | ((rdev >> 32) & ~0xfffL));
				result.minor = (int) ((rdev & 0xff) | ((rdev >> 12) & ~0xffL));
				result.valid = true;
			}
		} catch (Exception e) {
			// no such node: not valid
		}
		return result;
	}

	// ---------------------------------------------------------------- script bridge

	/** Reads the call's name and arguments, records them and reports it done. */
	@Implementation
	protected static boolean callIgo(String name, AndroidGo.IActionSucceeded callback, byte[] args, int size,
			Batch batch, boolean isUiScript, boolean synchronous) {
		final Object[] values;
		try {
			values = decode(args, size, !isUiScript);
		} catch (IOException e) {
			Log.w(TAG, "callIgo " + name + ": " + e);
			return false;
		}
		final IgoCall call = new IgoCall(name, values, isUiScript);
		igoCalls.add(call);
		Log.i(TAG, "callIgo " + call);
		if ("android.surface_size_changed".equals(name))
			paint();
		if (callback != null)
			callback.actionSucceeded(name, true);
		if (batch != null)
			batch.taskCompleted(true);
		return true;
	}

	/** The value of the model in the type asked for; a value of another type is no answer. */
	@Implementation
	protected static byte[] queryModelValue(IgoModel<?> model, String path, byte type) {
		final byte[] value = models.get(path);
		return value == null || value[0] != type ? null : value;
	}

	@Implementation
	protected static void setModelValue(IgoModel<?> model, String path, byte[] value, int size) {
		record("setModelValue", path);
		models.put(path, Arrays.copyOf(value, size));
	}

	/** The value of a model, as the Java side set it; null if it was never set. */
	public static Object model(String path) throws IOException {
		final byte[] value = models.get(path);
		return value == null ? null : AndroidGoReader.readValue(new ByteArrayInputStream(value));
	}

	/** Config's value of the key in the type of the default, or the default. */
	@Implementation
	protected static byte[] getFromSysConfig(String section, String key, byte[] taggedDefault, int size) {
		Object value;
		try {
			value = AndroidGoReader.readValue(new ByteArrayInputStream(taggedDefault, 0, size));
		} catch (IOException e) {
			value = "";
		}
		if (value instanceof Integer)
			value = Config.getInt(section, key, (Integer) value);
		else if (value instanceof Boolean)
			value = Config.getBool(section, key, (Boolean) value);
		else if (value instanceof Double)
			value = Config.getDouble(section, key, (Double) value);
		else if (value instanceof String)
			value = Config.getString(section, key, (String) value);
		return encodeValue(value);
	}

	// ---------------------------------------------------------------- calls of the engine into Java

	/** Calls a functor as the engine does, and gives back its results (none: null). */
	public static Object[] callFunctor(String name, Object... args) {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final AndroidGoOutputStream out = new AndroidGoOutputStream(bytes);
			out.writeShort(args.length);
			for (Object arg : args)
				out.writeSupportedObject(arg);
			out.flush();
			final ByteArrayOutputStreamDirect.ByteArrayRegion result =
					AndroidGo.getInstance().callFunctor(name, new ByteArrayInputStream(bytes.toByteArray()));
			return result == null ? null : decode(result.buffer, result.size, true);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first result of a functor call. */
	public static Object callFunctorForValue(String name, Object... args) {
		final Object[] result = callFunctor(name, args);
		return result == null || result.length == 0 ? null : result[0];
	}

	private static byte[] encodeValue(Object value) {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final AndroidGoOutputStream out = new AndroidGoOutputStream(bytes);
			out.writeSupportedObject(value);
			out.flush();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** count, [offset table,] values */
	private static Object[] decode(byte[] bytes, int size, boolean withOffsets) throws IOException {
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, 0, size));
		final int count = in.readShort();
		if (withOffsets)
			in.skipBytes(2 * count);
		final Object[] values = new Object[count];
		for (int i = 0; i < count; i++)
			values[i] = AndroidGoReader.readValue(in);
		return values;
	}
}
