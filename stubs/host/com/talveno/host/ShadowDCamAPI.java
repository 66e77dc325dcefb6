/*
 * Stand-in for the camera vendor's P2P library (libPPPP_API / libpptest, the native side of
 * com.p2p.DCamAPI, which can't be had) and for the cameras it reaches. A Robolectric shadow of
 * DCamAPI (registered in src/test/resources/robolectric.properties): every native method of
 * DCamAPI is answered here. The cameras are plain objects that a test or the host's start sets up
 * (addCamera); each command is answered through DCamAPI's OnCallback* methods from the session's
 * own thread, with the 16-byte IO header (type LE in bytes 0-1, size LE in bytes 2-3) and the
 * payload that the app's handler for that reply reads. Video is H.264 encoded with jcodec from a
 * picture drawn here, audio is Speex (javasound-speex) of a tone, each behind the 16-byte frame
 * header that com.p2p.st_AVDataInfo reads. Written from the app's callers; no vendor code.
 *
 * Static state: call reset() after each test (Robolectric calls @Resetter methods only for shadows
 * that come from a ShadowProvider, not for shadows named in robolectric.properties).
 */
package com.talveno.host;

import com.p2p.DCamAPI;
import com.p2p.SEARCH_RESP;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.xiph.speex.SpeexEncoder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(DCamAPI.class)
public class ShadowDCamAPI {

	// Event types of IO type 17 as CameraManager reads them (payload: short type, byte value).
	public static final int EVENT_MOTION = 1, EVENT_ALARM = 2, EVENT_DOORBELL = 3;

	// Codec ids in the frame header: the app's decoders take 1 or 3 for video, its audio players 1,
	// 3 or 1281, and its own talk header (AudioRecorder) marks Speex as 3.
	static final int CODEC_H264 = 1, CODEC_SPEEX = 3;
	static final int FPS = 10, SPEEX_BYTES = 38, SPEEX_FRAMES = 5;
	static final int LATENCY_MS = 200; // a P2P round trip
	static final int FILE_DATA = 2; // AV callback type of download data: neither video (0) nor audio (1)

	/** A camera the library can reach. Tests set and read its public fields. */
	public static class Camera {
		public final String id;
		public volatile String password;
		public boolean online = true, onLan = true;
		public int deviceType = 1, productType = 1, firmwareVersion = 10203;
		public volatile int alarm, alarmAudio;                      // 1 = on
		public volatile int contrast = 128, brightness = 128;       // 0-255
		public volatile int resolution;                             // 0 = 320x240, 1 = 640x480
		public volatile int[] motion = {0, 0, 0};                   // as SetDevMDStatus sets them
		public volatile String lockPassword;                        // null: no lock
		public volatile String apSsid, apPassword = "12345678";
		public volatile int netMode = 1;                            // 1 = access point, 2 = Wi-Fi station
		public volatile String wifiSsid = "", wifiPassword = "";
		public volatile int wifiSecurity;
		public final List<Wifi> wifis = new CopyOnWriteArrayList<Wifi>();
		public final List<Recording> recordings = new CopyOnWriteArrayList<Recording>();
		public volatile int sdCardMb = 8192;                        // 0: no SD card
		public volatile int formatMs = 500;                         // how long a format takes
		public int recordSeconds = 10, timeZone;
		public volatile long recordingUntil;
		// what the app did, for tests to read back
		public volatile int talkBytes, talkPackets, doorOpenings;
		public final List<Integer> ptzCommands = new CopyOnWriteArrayList<Integer>();

		Camera(String id, String password) {
			this.id = id;
			this.password = password;
			this.apSsid = id;
		}

		int usedMb() {
			int mb = 0;
			for (Recording r : recordings) mb += (r.seconds + 7) / 8; // about 1 Mbit/s
			return mb;
		}
	}

	/** A Wi-Fi network the camera sees; security indexes the app's encryption names (0-11). */
	public static class Wifi {
		public String ssid, mac = "00:11:22:33:44:55";
		public int channel = 6, security = 10;

		public Wifi(String ssid) {
			this.ssid = ssid;
		}
	}

	/** A recording on the camera's SD card; its content is drawn and encoded when first needed. */
	public static class Recording {
		public int year, month, day, hour, minute, second, seconds = 5;
		public byte[] data;

		public Recording(int year, int month, int day, int hour, int minute, int second) {
			this.year = year;
			this.month = month;
			this.day = day;
			this.hour = hour;
			this.minute = minute;
			this.second = second;
		}

		// The 8-byte time the app lists, downloads and plays by: year LE, month, day, weekday,
		// hour, minute, second.
		byte[] time() {
			Calendar c = Calendar.getInstance();
			c.set(year, month - 1, day);
			return new byte[] {(byte) year, (byte) (year >> 8), (byte) month, (byte) day,
					(byte) (c.get(Calendar.DAY_OF_WEEK) - 1), (byte) hour, (byte) minute, (byte) second};
		}

		long key() {
			return ((((year * 13L + month) * 32 + day) * 24 + hour) * 60 + minute) * 60 + second;
		}

		synchronized byte[] content() {
			if (data == null) {
				Stream st = new Stream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				for (int n = 0; n < seconds * FPS; n++) {
					byte[] es = st.encode(0, 128, 128, n + second * FPS);
					out.write(es, 0, es.length);
				}
				data = out.toByteArray();
			}
			return data;
		}
	}

	/** One encoder pair: H.264 for pictures drawn here, Speex for a 440 Hz tone. */
	static class Stream {
		H264Encoder enc;
		Picture pic;
		int res = -1, frames;
		boolean keyFrame;
		SpeexEncoder spx;
		long samples;

		byte[] encode(int resolution, int bright, int contrast, int n) {
			if (enc == null || res != resolution) {
				enc = H264Encoder.createH264Encoder();
				enc.setMotionSearchRange(0); // keeps pure-Java encoding fast enough for 10 fps
				pic = resolution == 1 ? Picture.create(640, 480, ColorSpace.YUV420J)
						: Picture.create(320, 240, ColorSpace.YUV420J);
				res = resolution;
			}
			// A bar moving across a background whose level follows brightness and contrast.
			int w = pic.getWidth(), h = pic.getHeight(), x0 = (n * w / 25) % w;
			int bg = 16 + bright * 3 / 5, fg = Math.min(235, bg + 40 + contrast / 2);
			byte[] y = pic.getPlaneData(0);
			for (int r = 0; r < h; r++)
				for (int c = 0; c < w; c++)
					y[r * w + c] = (byte) ((((c - x0 + w) % w) < w / 8 ? fg : bg) - 128);
			VideoEncoder.EncodedFrame ef = enc.encodeFrame(pic, ByteBuffer.allocate(enc.estimateBufferSize(pic)));
			keyFrame = ef.isKeyFrame();
			frames++;
			ByteBuffer d = ef.getData();
			byte[] es = new byte[d.remaining()];
			d.get(es);
			return es;
		}

		byte[] speex() {
			if (spx == null) {
				spx = new SpeexEncoder();
				spx.init(0, 8, 8000, 1); // narrowband, quality 8: 38 bytes a 20 ms frame
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			short[] pcm = new short[160];
			for (int f = 0; f < SPEEX_FRAMES; f++) {
				for (int i = 0; i < pcm.length; i++, samples++)
					pcm[i] = (short) (6000 * Math.sin(2 * Math.PI * 440 * samples / 8000.0));
				spx.processData(pcm, 0, pcm.length);
				byte[] b = new byte[spx.getProcessedDataByteSize()];
				spx.getProcessedData(b, 0);
				out.write(b, 0, b.length);
			}
			return out.toByteArray();
		}
	}

	static class Playback {
		Recording rec;
		Stream stream = new Stream();
		int frame;
		volatile boolean paused;
		ScheduledFuture<?> task;
	}

	static class Session {
		final int handle;
		final Camera cam;
		final DCamAPI api;
		volatile int userData;
		final long start = System.currentTimeMillis();
		final ScheduledExecutorService thread;
		final Stream live = new Stream();
		ScheduledFuture<?> video, audio;
		volatile boolean speaking;
		Playback playback;

		Session(int handle, Camera cam, DCamAPI api) {
			this.handle = handle;
			this.cam = cam;
			this.api = api;
			thread = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "p2p-session-" + handle);
				t.setDaemon(true);
				return t;
			});
		}

		long stamp() {
			return System.currentTimeMillis() - start + 1;
		}
	}

	static final Map<String, Camera> cameras = new LinkedHashMap<String, Camera>();
	static final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
	// Never restarts, so a handle the app kept from an earlier test is never valid again.
	static final AtomicInteger nextHandle = new AtomicInteger();
	static volatile boolean initialized;

	@RealObject
	DCamAPI api;

	// ---------------------------------------------------------------- test and start API

	/** Adds a camera (or returns the one with this id) that the library can connect to. */
	public static synchronized Camera addCamera(String id, String password) {
		Camera c = cameras.get(id);
		if (c == null) cameras.put(id, c = new Camera(id, password));
		return c;
	}

	public static synchronized Camera camera(String id) {
		return cameras.get(id);
	}

	/** The camera raises an event (EVENT_*) on every open session: IO type 17. */
	public static void raiseEvent(String id, int eventType, int value) {
		for (Session s : sessionsOf(id))
			reply(s, 17, new byte[] {(byte) eventType, (byte) (eventType >> 8), (byte) value, 0});
	}

	/** The link to the camera breaks: each session gets a callback with a negative length. */
	public static void dropSession(String id) {
		for (Session s : sessionsOf(id)) drop(s, false);
	}

	public static int openSessions(String id) {
		return sessionsOf(id).size();
	}

	/** Drops every session (the app is told) and forgets every camera. */
	@Resetter
	public static void reset() {
		for (Session s : new ArrayList<Session>(sessions.values())) drop(s, true);
		synchronized (ShadowDCamAPI.class) {
			cameras.clear();
		}
	}

	// ---------------------------------------------------------------- library calls

	@Implementation
	protected int TALVENO_Lib_Init(int isInitedLibrary, byte[] dev_id) {
		if (initialized) return DCamAPI.ERR_DCAM_ALREADY_INITIALIZED;
		initialized = true;
		return DCamAPI.ERR_DCAM_SUCCESSFUL;
	}

	// The callers pass: id bytes, id length, password bytes, password length, timeout (s).
	@Implementation
	protected int TALVENO_LibConnect(int session_handle, int isHavePasswd, byte[] name, int isHaveAPIver,
			byte[] APIver, int APIver_len, int Timeout) {
		if (!initialized) return DCamAPI.ERR_DCAM_NOT_INITIALIZED;
		if (name == null || APIver == null) return DCamAPI.ERR_DCAM_INVALID_PARAMETER;
		String id = new String(name, 0, Math.min(Math.max(isHaveAPIver, 0), name.length)).trim();
		String pwd = new String(APIver, 0, Math.min(Math.max(APIver_len, 0), APIver.length));
		Camera c = null;
		synchronized (ShadowDCamAPI.class) {
			for (Camera k : cameras.values()) if (k.id.equalsIgnoreCase(id)) c = k;
		}
		if (c == null) return DCamAPI.ERR_DCAM_INVALID_ID;
		pause(50); // the P2P handshake
		if (!c.online) return DCamAPI.ERR_DCAM_DEVICE_NOT_ONLINE;
		if (!pwd.equals(c.password)) return DCamAPI.ERR_DCAM_WRONG_PASSWORD;
		Session s = new Session(nextHandle.getAndIncrement(), c, api);
		sessions.put(s.handle, s);
		return s.handle;
	}

	// Sets the user data that every callback of the session carries (their last argument).
	@Implementation
	protected void TALVENO_Lib_set_cb(int backhandle, int iScreenfrm) {
		Session s = sessions.get(backhandle);
		if (s != null) s.userData = iScreenfrm;
	}

	@Implementation
	protected int TALVENO_LibSethandle(int handle) {
		return sessions.containsKey(handle) ? 0 : DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
	}

	// CameraManager passes 1 first and the session handle second.
	@Implementation
	protected int TALVENO_LibDisconnect(int session_handle, int arg) {
		Session s = sessions.remove(arg);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		s.thread.shutdownNow();
		return 0;
	}

	@Implementation
	protected SEARCH_RESP[] TALVENO_LibSearchData(int session_handle) {
		pause(300); // the LAN broadcast and its answers
		List<SEARCH_RESP> found = new ArrayList<SEARCH_RESP>();
		synchronized (ShadowDCamAPI.class) {
			for (Camera c : cameras.values()) if (c.online && c.onLan) found.add(new SEARCH_RESP(c.id.getBytes()));
		}
		return found.toArray(new SEARCH_RESP[0]);
	}

	// ---------------------------------------------------------------- live video, audio, talk

	@Implementation
	protected int TALVENO_LibOpenVideo(int handle) {
		final Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		synchronized (s) {
			if (s.video == null) {
				s.live.enc = null; // a stream starts with a key frame
				// fixed delay: a stream slower than real time (a busy host) must not starve the
				// replies that share this thread
				s.video = s.thread.scheduleWithFixedDelay(() -> sendVideo(s, s.live, s.cam.resolution,
						s.live.frames), 20, 1000 / FPS, TimeUnit.MILLISECONDS);
			}
		}
		return 1;
	}

	@Implementation
	protected int TALVENO_LibStopVideo(int back_handle) {
		Session s = sessions.get(back_handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		synchronized (s) {
			if (s.video != null) s.video.cancel(false);
			s.video = null;
		}
		return 0;
	}

	@Implementation
	protected int TALVENO_LibOpenAudio(int handle) {
		final Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		synchronized (s) {
			if (s.audio == null)
				s.audio = s.thread.scheduleWithFixedDelay(() -> sendAudio(s, s.live), 20,
						SPEEX_FRAMES * 20, TimeUnit.MILLISECONDS);
		}
		return 1;
	}

	@Implementation
	protected int TALVENO_LibStopAudio(int handle) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		synchronized (s) {
			if (s.audio != null) s.audio.cancel(false);
			s.audio = null;
		}
		return 0;
	}

	// IO type 15, byte 0: 0 = talk granted (DeviceLiveHandler, LiveMessageHandler).
	@Implementation
	protected int TALVENO_LibStartSpeak(int handle, short type) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		boolean busy = false;
		for (Session o : sessionsOf(s.cam.id)) busy |= o != s && o.speaking;
		s.speaking = !busy;
		return reply(s, 15, new byte[] {(byte) (busy ? 1 : 0), 0, 0, 0});
	}

	// The callers pass the byte count where the name says offset (then 1, 1, 38).
	@Implementation
	protected int TALVENO_LibSendTalkData(int handle, byte[] data, int offset, int len, int framerate, int chn) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		if (!s.speaking || data == null) return DCamAPI.ERR_DCAM_INVALID_PARAMETER;
		int n = Math.min(Math.max(offset, 0), data.length);
		synchronized (s.cam) {
			s.cam.talkBytes += n;
			s.cam.talkPackets++;
		}
		return n;
	}

	@Implementation
	protected int TALVENO_LibStopSpeak(int handle) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		s.speaking = false;
		return 0;
	}

	// ---------------------------------------------------------------- device info and settings

	// IO type 25 (CameraManager, AboutDeviceHandler, ChangeDeviceNetworkHandler, DeviceLiveHandler,
	// LiveMessageHandler, UnlockPasswordHandler, ChangePassHandler): SSID 0-63, network mode 84
	// (1 AP, 2 Wi-Fi), device type 85, product type 86, security 95, Wi-Fi password 96-159.
	@Implementation
	protected int TALVENO_LiBGetEtc2(int handle) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		Camera c = s.cam;
		byte[] p = new byte[160];
		boolean ap = c.netMode == 1;
		put(p, 0, ap ? c.apSsid : c.wifiSsid, 63);
		p[84] = (byte) c.netMode;
		p[85] = (byte) c.deviceType;
		p[86] = (byte) c.productType;
		p[95] = (byte) (ap ? 0 : c.wifiSecurity);
		put(p, 96, ap ? c.apPassword : c.wifiPassword, 63);
		return reply(s, 25, p);
	}

	// IO type 10: the firmware version as a little-endian int (AboutDeviceHandler).
	@Implementation
	protected int TALVENO_LiBGetSysVer(int handle) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		return reply(s, 10, le(s.cam.firmwareVersion, 4));
	}

	@Implementation
	protected int TALVENO_LiBSetTimeZone(int handle, int nTimeZone) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		s.cam.timeZone = nTimeZone;
		return 0;
	}

	// No handler waits for an answer; the camera keeps its own clock here.
	@Implementation
	protected int TALVENO_LiBSetTimeFromPhone(int handle, int year, int month, int day, int hour, int minute,
			int second, int mills) {
		return TALVENO_LibSethandle(handle);
	}

	// IO type 31: byte 0 the parameter command, byte 1 the result, 0 = done (ChangeDeviceParaHandler,
	// DeviceLiveHandler, LiveMessageHandler). Command 2 sets the resolution from color (1 normal,
	// 2 HD); 8 contrast, 16 brightness, 24 both, from indicator and reserve.
	@Implementation
	protected int TALVENO_LiBSetDevParameter(int handle, int high_wifi, byte color, byte flip, byte audio_mode,
			byte indicator, byte reserve) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		Camera c = s.cam;
		int result = 0;
		if (high_wifi == 2 && (color == 1 || color == 2)) c.resolution = color - 1;
		else if (high_wifi == 8 || high_wifi == 24) c.contrast = indicator & 0xFF;
		else if (high_wifi != 16) result = 1;
		if (high_wifi == 16 || high_wifi == 24) c.brightness = reserve & 0xFF;
		return reply(s, 31, new byte[] {(byte) high_wifi, (byte) result, 0, 0});
	}

	// IO type 33: byte 0 the command (24), contrast at 6, brightness at 7, 0-255 (same handlers).
	@Implementation
	protected int TALVENO_LiBGetDevParameter(int handle, int high_wifi) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		Camera c = s.cam;
		return reply(s, 33, new byte[] {(byte) high_wifi, 0, 0, 0, (byte) (c.resolution + 1), 0,
				(byte) c.contrast, (byte) c.brightness});
	}

	// IO type 51, byte 0: 0 = changed (ChangeContentHandler, ChangeDeviceInfoHandler).
	@Implementation
	protected int TALVENO_LiBSetDevPassword(int handle, String oldPasswd, String newPasswd) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		boolean ok = s.cam.password.equals(oldPasswd) && newPasswd != null && !newPasswd.isEmpty();
		if (ok) s.cam.password = newPasswd;
		return reply(s, 51, new byte[] {(byte) (ok ? 0 : 1), 0, 0, 0});
	}

	// IO type 6, one a network: MAC 12-29, SSID 30-93, channel LE 96-99, security 100
	// (WifisActivity_search_by_dev.parseWifiInfo via SearchDeviceHandler).
	@Implementation
	protected int TALVENO_LiBListWifi(int handle) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		for (Wifi w : s.cam.wifis) {
			byte[] p = new byte[104];
			put(p, 12, w.mac, 17);
			put(p, 30, w.ssid, 63);
			System.arraycopy(le(w.channel, 4), 0, p, 96, 4);
			p[100] = (byte) w.security;
			reply(s, 6, p);
		}
		return 0;
	}

	// IO type 8, byte 0: 1 or 2 = set (ChangeDeviceNetworkHandler). Mode 2 = station, 1 = AP.
	@Implementation
	protected int TALVENO_LiBSetWifi(int handle, int mode, String ssid, String password, int auth) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		Camera c = s.cam;
		int result = 0;
		if (mode == 2 && ssid != null && !ssid.isEmpty()) {
			c.wifiSsid = ssid;
			c.wifiPassword = password == null ? "" : password;
			c.wifiSecurity = auth;
			c.netMode = result = 2;
		} else if (mode == 1) {
			c.netMode = result = 1;
		}
		return reply(s, 8, new byte[] {(byte) result, 0, 0, 0});
	}

	// IO type 64, byte 0: 0 = saved (AlarmHandler).
	@Implementation
	protected int TALVENO_LiBSetAlarm(int handle, int value) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		s.cam.alarm = value;
		return reply(s, 64, new byte[] {0, 0, 0, 0});
	}

	// IO type 66, byte 0: 1 = armed (AlarmHandler).
	@Implementation
	protected int TALVENO_LiBGetAlarm(int handle) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		return reply(s, 66, new byte[] {(byte) s.cam.alarm, 0, 0, 0});
	}

	// IO type 1793, byte 0: 0 = set (DeviceLiveHandler, LiveMessageHandler).
	@Implementation
	protected int TALVENO_LiBSetAlarmAudioFlags(int handle, int flag) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		s.cam.alarmAudio = flag;
		return reply(s, 1793, new byte[] {0, 0, 0, 0});
	}

	// IO type 1795, byte 0: 1 = on (same handlers).
	@Implementation
	protected int TALVENO_LiBGetAlarmAudioFlags(int handle) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		return reply(s, 1795, new byte[] {(byte) s.cam.alarmAudio, 0, 0, 0});
	}

	// IO type 70, byte 0: 0 = saved (MoveDetectionHandler, DeviceLiveHandler, LiveMessageHandler).
	@Implementation
	protected int TALVENO_LiBSetDevMDStatus(int handle, int eabletask, int suppresstime, int sensitivity) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		s.cam.motion = new int[] {eabletask, suppresstime, sensitivity};
		return reply(s, 70, new byte[] {0, 0, 0, 0});
	}

	// IO type 72: the three values as set, bytes 0-2 (same handlers).
	@Implementation
	protected int TALVENO_LiBGetDevMDStatus(int handle) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		int[] m = s.cam.motion;
		return reply(s, 72, new byte[] {(byte) m[0], (byte) m[1], (byte) m[2], 0});
	}

	// IO type 77, byte 0: 1 = done (LiveMessageHandler).
	@Implementation
	protected int TALVENO_LiBPtzCommand(int handle, byte command, int startAngle, int stopAngle, int speed) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		s.cam.ptzCommands.add(command & 0xFF);
		return reply(s, 77, new byte[] {1, 0, 0, 0});
	}

	// ---------------------------------------------------------------- lock and access point

	// IO type 82, byte 0: 1 = a lock password exists (ChangePassHandler, SettingsHandler).
	@Implementation
	protected int TALVENO_LiBInquireLockPSW(int handle) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		return reply(s, 82, new byte[] {(byte) (s.cam.lockPassword != null ? 1 : 0), 0, 0, 0});
	}

	// IO type 84, byte 0: 1 = changed (ChangeLockHandler).
	@Implementation
	protected int TALVENO_LiBChangeLockPassword(int handle, String old, String newpsw) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		String lock = s.cam.lockPassword;
		boolean ok = lock != null && lock.equals(old) && newpsw != null && !newpsw.isEmpty();
		if (ok) s.cam.lockPassword = newpsw;
		return reply(s, 84, new byte[] {(byte) (ok ? 1 : 0), 0, 0, 0});
	}

	// IO type 86, byte 0: 1 = the lock now exists (CreateLockHandler); an existing one is kept.
	@Implementation
	protected int TALVENO_LiBCreateLockPassword(int handle, String openpsw) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		boolean ok = s.cam.lockPassword == null && openpsw != null && !openpsw.isEmpty();
		if (ok) s.cam.lockPassword = openpsw;
		return reply(s, 86, new byte[] {(byte) (ok ? 1 : 0), 0, 0, 0});
	}

	// IO type 88, byte 0: 1 = changed (UnlockPasswordHandler).
	@Implementation
	protected int TALVENO_LiBChangeAPPassword(int handle, String old, String newpsw) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		boolean ok = s.cam.apPassword.equals(old) && newpsw != null && !newpsw.isEmpty();
		if (ok) s.cam.apPassword = newpsw;
		return reply(s, 88, new byte[] {(byte) (ok ? 1 : 0), 0, 0, 0});
	}

	// IO type 55, byte 0: 1 = opened (DeviceLiveHandler, LiveMessageHandler).
	@Implementation
	protected int TALVENO_LiBOpenDoor(int handle, String newpsw) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		String lock = s.cam.lockPassword;
		boolean ok = lock != null && lock.equals(newpsw);
		if (ok) s.cam.doorOpenings++;
		return reply(s, 55, new byte[] {(byte) (ok ? 1 : 0), 0, 0, 0});
	}

	// ---------------------------------------------------------------- SD card and recordings

	// IO type 47, byte 0: 0 = recording, 1/3 = no SD card, 2 = full (DeviceLiveHandler,
	// LiveMessageHandler). The recording joins the SD card's list.
	@Implementation
	protected int TALVENO_LiBStartRecord(int handle) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		Camera c = s.cam;
		int result = 0;
		if (c.sdCardMb <= 0) result = 1;
		else if (c.usedMb() + (c.recordSeconds + 7) / 8 > c.sdCardMb) result = 2;
		else if (System.currentTimeMillis() >= c.recordingUntil) {
			Calendar now = Calendar.getInstance();
			Recording r = new Recording(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
					now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
					now.get(Calendar.SECOND));
			r.seconds = c.recordSeconds;
			c.recordings.add(r);
			c.recordingUntil = System.currentTimeMillis() + c.recordSeconds * 1000L;
		}
		return reply(s, 47, new byte[] {(byte) result, 0, 0, 0});
	}

	// IO type 53 (what the live screens poll): bytes 0-1 the asked item LE, byte 2 its state;
	// item 1 is the recording, 1 = running (DeviceLiveHandler, LiveMessageHandler).
	@Implementation
	protected int TALVENO_LiBGetStatus(int handle, int value1, byte value2) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		boolean recording = value1 == 1 && System.currentTimeMillis() < s.cam.recordingUntil;
		return reply(s, 53, new byte[] {(byte) value1, (byte) (value1 >> 8), (byte) (recording ? 1 : 0), 0});
	}

	// IO type 68, byte 0: 1 = formatting, then 0 = done; 3 = no SD card (SettingsHandler).
	@Implementation
	protected int TALVENO_LiBFormartSDCart(int handle) {
		final Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		if (s.cam.sdCardMb <= 0) return reply(s, 68, new byte[] {3, 0, 0, 0});
		reply(s, 68, new byte[] {1, 0, 0, 0});
		s.thread.schedule(() -> {
			s.cam.recordings.clear();
			s.cam.recordingUntil = 0;
			deliver(s, 68, new byte[] {0, 0, 0, 0});
		}, LATENCY_MS + s.cam.formatMs, TimeUnit.MILLISECONDS);
		return 0;
	}

	// IO type 35 (PlaybackListHandler): bytes 0-3 payload length LE, 4 count, 7 status (0 found,
	// 1 none), 8 file type (1 .avi); from 16 one 16-byte record each: the 8-byte time, then the
	// length in seconds LE. The arrays are year, month, day, weekday, hour, minute, second.
	@Implementation
	protected int TALVENO_LiBRecordFilesList(int handle, int[] year, int[] mon) {
		Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		if (year == null || mon == null || year.length < 7 || mon.length < 7) return DCamAPI.ERR_DCAM_INVALID_PARAMETER;
		long from = new Recording(year[0], year[1], year[2], year[4], year[5], year[6]).key();
		long to = new Recording(mon[0], mon[1], mon[2], mon[4], mon[5], mon[6]).key();
		List<Recording> found = new ArrayList<Recording>();
		for (Recording r : s.cam.recordings) if (r.key() >= from && r.key() <= to && found.size() < 255) found.add(r);
		byte[] p = new byte[16 + 16 * found.size()];
		System.arraycopy(le(p.length, 4), 0, p, 0, 4);
		p[4] = (byte) found.size();
		p[6] = 1;
		p[7] = (byte) (found.isEmpty() ? 1 : 0);
		p[8] = 1;
		for (int i = 0; i < found.size(); i++) {
			System.arraycopy(found.get(i).time(), 0, p, 16 + 16 * i, 8);
			System.arraycopy(le(found.get(i).seconds, 4), 0, p, 24 + 16 * i, 4);
		}
		return reply(s, 35, p);
	}

	// The callers pass the listed record's 8-byte time as year, then bytes 2-7. Answer: IO type 43
	// (PlaybackListHandler): bytes 0-3 total size LE, byte 9 = 1 not found. Then the file through
	// OnCallbackAVData (type 2) in packets with IO header type 43, whose body PlaybackDownloadTask
	// reads: 0-3 total, 4-7 chunk length, 9 not-found flag, 10 = 1 last, data from 12.
	@Implementation
	protected int TALVENO_LibDowloadRecordFile(int handle, int count, int starttime, int stoptime, int timezone,
			int channel, int year, int mon) {
		final Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		final Recording r = find(s.cam, new byte[] {(byte) count, (byte) (count >> 8), (byte) starttime,
				(byte) stoptime, (byte) timezone, (byte) channel, (byte) year, (byte) mon});
		s.thread.schedule(() -> {
			byte[] file = r == null ? new byte[0] : r.content();
			byte[] p = new byte[16];
			System.arraycopy(le(file.length, 4), 0, p, 0, 4);
			p[9] = (byte) (r == null ? 1 : 0);
			deliver(s, 43, p);
			for (int off = 0; r != null && off < file.length && sessions.containsKey(s.handle); off += 8192) {
				int n = Math.min(8192, file.length - off);
				byte[] pkt = new byte[16 + 12 + n];
				header(pkt, 43, 12 + n);
				System.arraycopy(le(file.length, 4), 0, pkt, 16, 4);
				System.arraycopy(le(n, 4), 0, pkt, 20, 4);
				pkt[26] = (byte) (off + n >= file.length ? 1 : 0);
				System.arraycopy(file, off, pkt, 28, n);
				try {
					s.api.OnCallbackAVData(FILE_DATA, pkt, pkt.length, s.userData);
				} catch (Throwable t) {
					t.printStackTrace();
				}
				pause(20);
			}
		}, LATENCY_MS, TimeUnit.MILLISECONDS);
		return 0;
	}

	// IO type 37 (PlaybackLiveHandler): bytes 0-1 the command LE, 4 the result (0 = done), 5 the
	// recording's length in seconds; command 4 when the recording has ended. The callers pass the
	// command second, its value third; commands 0 start, 1 pause, 2 resume, 3 stop, 6 speed.
	@Implementation
	protected int TALVENO_LibPlaybackRecordFileControl(int handle, int reserverd, int command, int[] info) {
		final Session s = sessions.get(handle);
		if (s == null) return DCamAPI.ERR_DCAM_INVALID_SESSION_HANDLE;
		int cmd = reserverd, result = 1, seconds = 0;
		synchronized (s) {
			Playback pb = s.playback;
			if (cmd == 0 && info != null && info.length >= 7) {
				Recording r = find(s.cam, new byte[] {(byte) info[0], (byte) (info[0] >> 8), (byte) info[1],
						(byte) info[2], (byte) info[3], (byte) info[4], (byte) info[5], (byte) info[6]});
				if (r != null) {
					stopPlayback(s);
					final Playback p = s.playback = new Playback();
					p.rec = r;
					p.task = s.thread.scheduleAtFixedRate(() -> playbackTick(s, p), 20, 1000 / FPS,
							TimeUnit.MILLISECONDS);
					result = 0;
					seconds = r.seconds;
				}
			} else if (pb != null && (cmd == 1 || cmd == 2)) {
				pb.paused = cmd == 1;
				result = 0;
			} else if (pb != null && cmd == 3) {
				stopPlayback(s);
				result = 0;
			} else if (pb != null && cmd == 6) {
				result = 0;
			}
		}
		return reply(s, 37, new byte[] {(byte) cmd, (byte) (cmd >> 8), 0, 0, (byte) result, (byte) seconds, 0, 0});
	}

	// ---------------------------------------------------------------- inside the library

	static List<Session> sessionsOf(String id) {
		List<Session> l = new ArrayList<Session>();
		for (Session s : sessions.values()) if (s.cam.id.equals(id)) l.add(s);
		return l;
	}

	static Recording find(Camera c, byte[] time) {
		for (Recording r : c.recordings) if (java.util.Arrays.equals(r.time(), time)) return r;
		return null;
	}

	/** Answers on the session's thread a moment later, never inside the call. */
	static int reply(final Session s, final int type, final byte[] payload) {
		try {
			s.thread.schedule(() -> deliver(s, type, payload), LATENCY_MS, TimeUnit.MILLISECONDS);
		} catch (java.util.concurrent.RejectedExecutionException closed) {
			return DCamAPI.ERR_DCAM_SESSION_CLOSED_CALLED;
		}
		return 0;
	}

	static void deliver(Session s, int type, byte[] payload) {
		byte[] buf = new byte[16 + payload.length];
		header(buf, type, payload.length);
		System.arraycopy(payload, 0, buf, 16, payload.length);
		try {
			s.api.OnCallbackIOData(buf, buf.length, s.userData);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	static void drop(final Session s, boolean wait) {
		if (sessions.remove(s.handle) == null) return;
		try {
			// before any answer still pending: the session ends with this callback
			s.thread.execute(() -> {
				try {
					s.api.OnCallbackIOData(new byte[0], DCamAPI.ERR_DCAM_SESSION_CLOSED_REMOTE, s.userData);
				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					s.thread.shutdownNow();
				}
			});
			if (wait) s.thread.awaitTermination(2, TimeUnit.SECONDS);
		} catch (Exception e) {
			s.thread.shutdownNow();
		}
	}

	static void sendVideo(Session s, Stream st, int resolution, int n) {
		try {
			byte[] es = st.encode(resolution, s.cam.brightness, s.cam.contrast, n);
			int viewers = 0;
			for (Session o : sessionsOf(s.cam.id)) if (o.video != null) viewers++;
			byte[] pkt = av(CODEC_H264, st.keyFrame ? 0 : 1, 0, resolution, viewers, es, s.stamp());
			s.api.OnCallbackAVData(DCamAPI.DATATYPE_VIDEO, pkt, pkt.length, s.userData);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	static void sendAudio(Session s, Stream st) {
		try {
			byte[] pkt = av(CODEC_SPEEX, 2, SPEEX_BYTES, 0, 0, st.speex(), s.stamp());
			s.api.OnCallbackAVData(DCamAPI.DATATYPE_AUDIO, pkt, pkt.length, s.userData);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	static void playbackTick(Session s, Playback p) {
		if (p.paused) return;
		if (p.frame >= p.rec.seconds * FPS) {
			synchronized (s) {
				if (s.playback == p) stopPlayback(s);
			}
			deliver(s, 37, new byte[] {4, 0, 0, 0, 0, (byte) p.rec.seconds, 0, 0});
			return;
		}
		sendVideo(s, p.stream, 0, p.frame + p.rec.second * FPS);
		sendAudio(s, p.stream);
		p.frame++;
	}

	static void stopPlayback(Session s) {
		if (s.playback != null) s.playback.task.cancel(false);
		s.playback = null;
	}

	// The 16-byte frame header as st_AVDataInfo reads it: codec 0-1, viewers 2, flag 3 (video:
	// 0 = key frame), Speex frame size 4, resolution 5 (0 = 320x240, 1 = 640x480), status 6
	// (0 = good), data size 8-11, timestamp in ms 12-15.
	static byte[] av(int codec, int flag, int unit, int res, int viewers, byte[] data, long ts) {
		byte[] p = new byte[16 + data.length];
		p[0] = (byte) codec;
		p[1] = (byte) (codec >> 8);
		p[2] = (byte) viewers;
		p[3] = (byte) flag;
		p[4] = (byte) unit;
		p[5] = (byte) res;
		System.arraycopy(le(data.length, 4), 0, p, 8, 4);
		System.arraycopy(le((int) ts, 4), 0, p, 12, 4);
		System.arraycopy(data, 0, p, 16, data.length);
		return p;
	}

	// The 16-byte IO header as st_IODataInfo reads it: type 0-1, size 2-3, both LE.
	static void header(byte[] buf, int type, int size) {
		buf[0] = (byte) type;
		buf[1] = (byte) (type >> 8);
		buf[2] = (byte) size;
		buf[3] = (byte) (size >> 8);
	}

	static byte[] le(int v, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (v >>> (8 * i));
		return b;
	}

	static void put(byte[] p, int off, String s, int max) {
		if (s == null) return;
		byte[] b = s.getBytes();
		System.arraycopy(b, 0, p, off, Math.min(b.length, max));
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
