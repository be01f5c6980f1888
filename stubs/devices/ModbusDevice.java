package devices;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

/**
 * Stand-in for the meters and breakers behind a Modbus TCP gateway: a small Modbus TCP server
 * that answers function codes 1, 2, 3, 4, 6 and 16 from a register file.
 * <p>
 * Register file: one register per line, {@code <unit> <table> <address> <value>}, table one of
 * {@code coil}, {@code discrete}, {@code holding}, {@code input}; numbers decimal or 0x-hex;
 * {@code #} starts a comment. The file is re-read when its modification time or size changes
 * (checked on each request); writes (6, 16) only change the in-memory holding table.
 * <p>
 * Usage: {@code java devices.ModbusDevice <port> <registerfile>}
 */
public class ModbusDevice {
	private static final List<String> TABLES = List.of("coil", "discrete", "holding", "input");
	private static final Set<Integer> FUNCTIONS = Set.of(1, 2, 3, 4, 6, 16);
	private final File file;
	private final int requestedPort;
	private final Map<Long, Integer> values = new HashMap<>();
	private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<>());
	private long loadedTime = -1, loadedSize = -1;
	private ServerSocket server;

	/** Creates a device on the given port (0 picks a free one) serving the given register file. */
	public ModbusDevice(int port, File registers) {
		this.requestedPort = port;
		this.file = registers;
	}

	/** Command-line entry: port and register file. */
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: java devices.ModbusDevice <port> <registerfile>");
			System.exit(2);
		}
		ModbusDevice device = new ModbusDevice(Integer.parseInt(args[0]), new File(args[1]));
		device.start();
		System.out.println("Modbus device listening on 127.0.0.1:" + device.getPort());
		Thread.currentThread().join();
	}

	/** Loads the register file and starts listening on 127.0.0.1 in a daemon thread. */
	public synchronized void start() throws IOException {
		reload();
		server = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::acceptLoop, "modbus-device-" + server.getLocalPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** The port the server listens on. */
	public synchronized int getPort() {
		return server == null ? requestedPort : server.getLocalPort();
	}

	/** Stops listening and closes all open connections. */
	public synchronized void stop() {
		try { if (server != null) server.close(); } catch (IOException ignored) { }
		synchronized (clients) {
			for (Socket s : clients) try { s.close(); } catch (IOException ignored) { }
			clients.clear();
		}
	}

	/** Accepts connections, one thread each, until the server socket is closed. */
	private void acceptLoop() {
		try {
			while (true) {
				Socket s = server.accept();
				clients.add(s);
				Thread t = new Thread(() -> serve(s), "modbus-device-conn");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException closed) { }
	}

	/** Answers requests on one connection until the peer closes it. */
	private void serve(Socket s) {
		try (s; DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				OutputStream out = s.getOutputStream()) {
			while (true) {
				int tid = in.readUnsignedShort(), proto = in.readUnsignedShort(), len = in.readUnsignedShort();
				if (proto != 0 || len < 2 || len > 254) return;
				int unit = in.readUnsignedByte();
				byte[] pdu = new byte[len - 1];
				in.readFully(pdu);
				byte[] reply = answer(unit, pdu);
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				DataOutputStream d = new DataOutputStream(b);
				d.writeShort(tid); d.writeShort(0); d.writeShort(reply.length + 1); d.writeByte(unit); d.write(reply);
				out.write(b.toByteArray());
				out.flush();
			}
		} catch (IOException closed) { } finally { clients.remove(s); }
	}

	/** Builds the response PDU for one request PDU. */
	private synchronized byte[] answer(int unit, byte[] p) {
		int fc = p[0] & 0xff;
		try { reload(); } catch (IOException e) { System.err.println("register file: " + e.getMessage()); }
		if (!FUNCTIONS.contains(fc)) return new byte[] { (byte) (fc | 0x80), 1 };
		if (p.length < 5) return new byte[] { (byte) (fc | 0x80), 3 };
		int addr = u16(p, 1), qty = u16(p, 3), table = fc <= 4 ? fc - 1 : 2;
		if (fc == 6) qty = 1;
		int max = fc <= 2 ? 2000 : fc == 16 ? 123 : 125;
		if (qty < 1 || qty > max || fc == 16 && (p.length < 6 + 2 * qty || (p[5] & 0xff) != 2 * qty))
			return new byte[] { (byte) (fc | 0x80), 3 };
		for (int i = 0; i < qty; i++)
			if (addr + i > 0xffff || !values.containsKey(key(unit, table, addr + i))) return new byte[] { (byte) (fc | 0x80), 2 };
		if (fc == 6) { values.put(key(unit, 2, addr), u16(p, 3)); return p.clone(); }
		if (fc == 16) {
			for (int i = 0; i < qty; i++) values.put(key(unit, 2, addr + i), u16(p, 6 + 2 * i));
			return Arrays.copyOf(p, 5);
		}
		int n = fc <= 2 ? (qty + 7) / 8 : 2 * qty;
		byte[] r = new byte[2 + n];
		r[0] = (byte) fc;
		r[1] = (byte) n;
		for (int i = 0; i < qty; i++) {
			int v = values.get(key(unit, table, addr + i));
			if (fc <= 2) { if (v != 0) r[2 + i / 8] |= (byte) (1 << (i % 8)); }
			else { r[2 + 2 * i] = (byte) (v >> 8); r[3 + 2 * i] = (byte) v; }
		}
		return r;
	}

	/** Re-reads the register file if its modification time or size changed. */
	private synchronized void reload() throws IOException {
		long time = file.lastModified(), size = file.length();
		if (time == loadedTime && size == loadedSize) return;
		Map<Long, Integer> fresh = new HashMap<>();
		int lineNo = 0;
		for (String line : Files.readAllLines(file.toPath())) {
			lineNo++;
			int hash = line.indexOf('#');
			String[] f = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
			if (f.length == 1 && f[0].isEmpty()) continue;
			try {
				int table = TABLES.indexOf(f.length == 4 ? f[1].toLowerCase() : "");
				int unit = num(f[0]), addr = num(f[2]), value = num(f[3]);
				if (table < 0 || unit > 255 || addr > 0xffff || value > (table < 2 ? 1 : 0xffff))
					throw new NumberFormatException("out of range");
				fresh.put(key(unit, table, addr), value);
			} catch (RuntimeException e) {
				throw new IOException(file + ":" + lineNo + ": bad line '" + line.trim() + "'");
			}
		}
		values.clear();
		values.putAll(fresh);
		loadedTime = time;
		loadedSize = size;
	}

	/** Parses a non-negative decimal or 0x-hex number. */
	private static int num(String s) {
		int v = s.regionMatches(true, 0, "0x", 0, 2) ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
		if (v < 0) throw new NumberFormatException(s);
		return v;
	}

	/** Map key of one register. */
	private static long key(int unit, int table, int addr) {
		return ((long) unit << 20) | ((long) table << 16) | addr;
	}

	/** Reads a big-endian unsigned 16-bit value. */
	private static int u16(byte[] p, int i) {
		return (p[i] & 0xff) << 8 | (p[i + 1] & 0xff);
	}
}
