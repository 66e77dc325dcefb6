/*
 * Stand-in for the doorbell push server that DoorBellSocketClient reaches at the address its code
 * names (a server that can't be had). A small socket server on loopback speaking the protocol that
 * the client's own code writes and reads: an 8-byte header (version in bytes 0-1, message type in
 * byte 2, body length little-endian from byte 4) and a body. The client logs in (type 5, 80-byte
 * body), sends heartbeats (type 7, answered here with type 7), answers a camera-list request
 * (type 6) with its list (type 11: count, then 96-byte blocks from offset 8, id at 0, name at 64)
 * and acknowledges an alarm push (type 9, 84-byte body) with type 10 echoing the push's 8-byte id.
 * Written from the client's code. The app is pointed here by the MConfig setting (pointAppAt).
 */
package com.talveno.host;

import android.content.Context;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class PushServer implements Closeable {
	/** The doorbell alarm kind, which the client reads at body byte 65. */
	public static final int KIND_DOORBELL = 1;

	/** A login (type 5) as the client wrote it. */
	public static class Login {
		public final String sessionId;
		public final int cmdCode;

		Login(byte[] b) {
			sessionId = text(b, 0, 64);
			cmdCode = b[64];
		}
	}

	private final ServerSocket server;
	private final Thread acceptThread;
	private final List<Conn> conns = new CopyOnWriteArrayList<Conn>();
	private final List<Login> logins = new CopyOnWriteArrayList<Login>();
	private final List<Long> acks = new CopyOnWriteArrayList<Long>();
	private final AtomicInteger heartbeats = new AtomicInteger(), connections = new AtomicInteger();
	private final AtomicLong nextAlarmId = new AtomicLong(1);
	private volatile Map<String, String> cameraList;
	private volatile boolean askListOnLogin, closed, answerHeartbeats = true;

	/** Listens on a free loopback port. */
	public PushServer() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		acceptThread = new Thread(this::acceptLoop, "push-server-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	/** Writes the MConfig setting that DoorBellSocketClient reads, pointing it here. */
	public void pointAppAt(Context context) {
		context.getSharedPreferences("MConfig", Context.MODE_PRIVATE).edit().putString("push_host", "127.0.0.1")
				.putInt("push_port", server.getLocalPort()).commit();
	}

	/** When set, every login is answered with a camera-list request. */
	public void setAskListOnLogin(boolean ask) {
		askListOnLogin = ask;
	}

	/** When cleared, heartbeats are counted but no longer answered (a lost heartbeat). */
	public void setAnswerHeartbeats(boolean answer) {
		answerHeartbeats = answer;
	}

	public List<Login> logins() {
		return Collections.unmodifiableList(new ArrayList<Login>(logins));
	}

	public int heartbeats() {
		return heartbeats.get();
	}

	/** Connections accepted so far. */
	public int connections() {
		return connections.get();
	}

	/** The last camera list the client sent (type 11), id to name in its order; null before any. */
	public Map<String, String> cameraList() {
		return cameraList;
	}

	/** The alarm ids that the client acknowledged (type 10). */
	public List<Long> acks() {
		return Collections.unmodifiableList(new ArrayList<Long>(acks));
	}

	/**
	 * Pushes an alarm (type 9) for a camera on the newest open connection. Returns the alarm's id
	 * (echoed in the client's ack), or -1 when no connection is open.
	 */
	public long pushAlarm(String devId, int kind) {
		Conn c = current();
		if (c == null)
			return -1;
		long id = nextAlarmId.getAndIncrement();
		byte[] body = new byte[84];
		byte[] idBytes = devId.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(idBytes, 0, body, 0, Math.min(idBytes.length, 64));
		body[64] = 1; // device type
		body[65] = (byte) kind;
		putLE(body, 72, id, 8);
		putLE(body, 80, System.currentTimeMillis() / 1000, 4);
		return c.send(9, body) ? id : -1;
	}

	@Override
	public void close() {
		closed = true;
		try {
			server.close();
		} catch (IOException ignored) {
		}
		for (Conn c : conns)
			c.close();
		try {
			acceptThread.join(2000);
			for (Conn c : conns)
				c.thread.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private Conn current() {
		for (int i = conns.size() - 1; i >= 0; i--) {
			Conn c = conns.get(i);
			if (!c.socket.isClosed())
				return c;
		}
		return null;
	}

	private void acceptLoop() {
		while (!closed) {
			try {
				Socket s = server.accept();
				connections.incrementAndGet();
				Conn c = new Conn(s);
				conns.add(c);
				c.thread.start();
			} catch (IOException e) {
				if (closed)
					return;
			}
		}
	}

	private void handle(Conn c, int type, byte[] body) {
		switch (type) {
		case 5:
			if (body.length >= 80) {
				logins.add(new Login(body));
				if (askListOnLogin)
					c.send(6, new byte[0]);
			}
			break;
		case 7:
			heartbeats.incrementAndGet();
			if (answerHeartbeats)
				c.send(7, new byte[0]);
			break;
		case 11:
			if (body.length >= 8) {
				int count = (int) getLE(body, 0, 4);
				Map<String, String> list = new LinkedHashMap<String, String>();
				for (int i = 0; i < count && 8 + i * 96 + 96 <= body.length; i++)
					list.put(text(body, 8 + i * 96, 64), text(body, 8 + i * 96 + 64, 32));
				cameraList = Collections.unmodifiableMap(list);
			}
			break;
		case 10:
			if (body.length >= 8)
				acks.add(getLE(body, 0, 8));
			break;
		default:
			break;
		}
	}

	private final class Conn {
		final Socket socket;
		final Thread thread;

		Conn(Socket socket) {
			this.socket = socket;
			this.thread = new Thread(this::readLoop, "push-server-conn");
			this.thread.setDaemon(true);
		}

		void readLoop() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] header = new byte[8];
				while (true) {
					in.readFully(header);
					int len = (int) getLE(header, 4, 4);
					if (len < 0)
						break;
					byte[] body = new byte[len];
					in.readFully(body);
					handle(this, header[2] & 0xFF, body);
				}
			} catch (IOException e) {
				// closed by either side
			} finally {
				close();
			}
		}

		synchronized boolean send(int type, byte[] body) {
			byte[] packet = new byte[8 + body.length];
			packet[1] = 16; // version, as the client writes it
			packet[2] = (byte) type;
			putLE(packet, 4, body.length, 4);
			System.arraycopy(body, 0, packet, 8, body.length);
			try {
				OutputStream out = socket.getOutputStream();
				out.write(packet);
				out.flush();
				return true;
			} catch (IOException e) {
				close();
				return false;
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static String text(byte[] b, int off, int max) {
		int end = off;
		while (end < off + max && b[end] != 0)
			end++;
		return new String(b, off, end - off, StandardCharsets.UTF_8);
	}

	private static long getLE(byte[] b, int off, int n) {
		long v = 0;
		for (int i = n - 1; i >= 0; i--)
			v = (v << 8) | (b[off + i] & 0xFF);
		return v;
	}

	private static void putLE(byte[] b, int off, long v, int n) {
		for (int i = 0; i < n; i++)
			b[off + i] = (byte) (v >>> (8 * i));
	}
}
