/*
 * Stand-in for the home-automation server's API base class that plug-ins extend. It is not the
 * server: it keeps variables (those ending in "!" saved across restarts in vars.properties), prints
 * what a plug-in logs and sets, and talks Modbus TCP for real to "host[:port]" gateways.
 */
package com.hsyco;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ServerApi {
	private static final File SAVED_VARIABLES = new File("vars.properties");
	private static final ConcurrentHashMap<String, String> variables = new ConcurrentHashMap<String, String>();
	private static final ConcurrentHashMap<String, String> ui = new ConcurrentHashMap<String, String>();
	private static int transactionId = 0;

	static {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(SAVED_VARIABLES)) {
			p.load(in);
			for (String k : p.stringPropertyNames()) variables.put(k, p.getProperty(k));
		} catch (Exception e) {}
	}

	public static void messageLog(String text) {
		System.out.println("LOG " + text);
	}

	public static void errorLog(String text) {
		System.out.println("ERR " + text);
	}

	public static void varSet(String name, String value) {
		variables.put(name, value);
		System.out.println("VAR " + name + " = " + value);
		if (name.endsWith("!")) synchronized (SAVED_VARIABLES) {
			Properties p = new Properties();
			for (String k : variables.keySet()) if (k.endsWith("!")) p.setProperty(k, variables.get(k));
			try (FileOutputStream out = new FileOutputStream(SAVED_VARIABLES)) {
				p.store(out, null);
			} catch (Exception e) {
				errorLog("VARIABLES NOT SAVED: " + e);
			}
		}
	}

	/**
	 * Null for a variable that was never set.
	 */
	public static String varGet(String name) {
		return variables.get(name);
	}

	public static void uiSet(String id, String attribute, String value) {
		ui.put(id + "." + attribute, value);
		System.out.println("UI " + id + "." + attribute + " = " + value);
	}

	/**
	 * What the last uiSet of this id and attribute showed, or null.
	 */
	public static String uiGet(String id, String attribute) {
		return ui.get(id + "." + attribute);
	}

	public static void ioSet(String name, String value) {
		System.out.println("IO " + name + " = " + value);
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {}
	}

	/**
	 * The server's language, from the system property "language" (default "en").
	 */
	public static String localeToId() {
		return System.getProperty("language", "en");
	}

	/**
	 * Deletes a file, or a folder with all its contents.
	 */
	public static boolean delete(File f) {
		File[] children = f.listFiles();
		if (children != null) for (File c : children) delete(c);
		return f.delete();
	}

	public static byte[] modbusReadCoils(String gateway, int unitid, int address, int quantity) {
		return modbusRequest(gateway, unitid, 1, address, quantity);
	}

	public static byte[] modbusReadDiscreteInputs(String gateway, int unitid, int address, int quantity) {
		return modbusRequest(gateway, unitid, 2, address, quantity);
	}

	public static byte[] modbusReadHoldingRegisters(String gateway, int unitid, int address, int quantity) {
		return modbusRequest(gateway, unitid, 3, address, quantity);
	}

	public static byte[] modbusReadInputRegisters(String gateway, int unitid, int address, int quantity) {
		return modbusRequest(gateway, unitid, 4, address, quantity);
	}

	public static byte[] modbusWriteSingleRegister(String gateway, int unitid, int address, int value) {
		return modbusRequest(gateway, unitid, 6, address, value);
	}

	/**
	 * One Modbus TCP transaction. Returns the PDU as the device sends it (function code, then
	 * byte count and data, or an exception's two bytes), or an empty array when the gateway
	 * cannot be reached or answers nothing usable.
	 */
	private static byte[] modbusRequest(String gateway, int unitid, int function, int address, int value) {
		String[] hp = gateway.split(":");
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(hp[0], hp.length > 1 ? Integer.parseInt(hp[1]) : 502), 3000);
			s.setSoTimeout(3000);
			int tid;
			synchronized (ui) { tid = ++transactionId & 0xFFFF; }
			OutputStream out = s.getOutputStream();
			out.write(new byte[] { (byte)(tid >> 8), (byte)tid, 0, 0, 0, 6, (byte)unitid, (byte)function,
					(byte)(address >> 8), (byte)address, (byte)(value >> 8), (byte)value });
			out.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] header = new byte[7];
			in.readFully(header);
			int length = ((header[4] & 0xFF) << 8 | (header[5] & 0xFF)) - 1;
			if (length < 1 || length > 260) return new byte[0];
			byte[] pdu = new byte[length];
			in.readFully(pdu);
			return pdu;
		} catch (Exception e) {
			return new byte[0];
		}
	}
}
