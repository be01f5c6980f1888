package plugins.wsmeasure;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Reads and decodes that the device drivers share, in DPX3's conventions: a read returns the
 * reply from its third byte on, the one-byte marker {0x84} when the device answers an exception,
 * and an empty array on failure. A decode returns an empty table when the bytes do not hold every
 * value it names.
 */
class Registers {
  static final byte NA = (byte)0x84;

  static byte[] input(String gateway, int unitid, int address, int count){
    return data(user.modbusReadInputRegisters(gateway, unitid, address, count), count * 2);
  }

  static byte[] holding(String gateway, int unitid, int address, int count){
    return data(user.modbusReadHoldingRegisters(gateway, unitid, address, count), count * 2);
  }

  // an exception reply is two bytes with the top bit of the function code set
  private static byte[] data(byte[] reply, int length){
    if (reply.length == 2 && (reply[0] & 0x80) != 0) return new byte[]{NA};
    if (reply.length != length + 2) return new byte[0];
    byte[] data = new byte[length];
    System.arraycopy(reply, 2, data, 0, length);
    return data;
  }

  /**
   * Joins reads into one frame: NA if any part is NA, empty if any part failed.
   */
  static byte[] join(byte[]... parts){
    ByteArrayOutputStream bb = new ByteArrayOutputStream();
    for (byte[] part : parts) if (isNA(part)) return new byte[]{NA};
    for (byte[] part : parts){
      if (part.length == 0) return new byte[0];
      bb.write(part, 0, part.length);
    }
    return bb.toByteArray();
  }

  static boolean isNA(byte[] data){
    return data != null && data.length == 1 && data[0] == NA;
  }

  /**
   * The register after the "N:" of a subaddress, as in "3:12" or "3:12#inv".
   */
  static int counterIndex(String subaddress){
    String s = subaddress.substring(subaddress.indexOf(':') + 1);
    if (s.contains("#")) s = s.substring(0, s.indexOf('#'));
    return Integer.parseInt(s.trim());
  }

  /**
   * Counter n of subaddress "x:n" (n from 1) in a bank of size 32-bit input register pairs at
   * base; empty when n lies outside the bank.
   */
  static byte[] counter(String gateway, int unitid, int base, int size, String subaddress){
    try{
      int n = counterIndex(subaddress);
      return (n < 1 || n > size) ? new byte[0] : input(gateway, unitid, base + 2 * (n - 1), 2);
    } catch (Exception ex){ return new byte[0]; }
  }

  /**
   * True when a value whose name starts with prefix reaches limit; false for an empty table.
   */
  static boolean reaches(Hashtable<String, Integer> values, String prefix, int limit){
    return values.entrySet().stream().anyMatch(e -> e.getKey().startsWith(prefix) && e.getValue() >= limit);
  }

  /**
   * Consecutive 16-bit values, one per name, signed as sign-magnitude when asked; a null name
   * skips its word.
   */
  static Hashtable<String, Integer> words(byte[] data, boolean signed, String... names){
    Hashtable<String, Integer> values = new Hashtable<String, Integer>();
    if (data == null || data.length < names.length * 2) return values;
    for (int i = 0; i < names.length; i++){
      if (names[i] == null) continue;
      int v = (data[2*i] & 0xFF) << 8 | (data[2*i + 1] & 0xFF);
      if (signed && (v & 0x8000) != 0) v = -(v & 0x7FFF);
      values.put(names[i], v);
    }
    return values;
  }

  /**
   * Consecutive unsigned 32-bit values, high word first, one per name, multiplied by scale;
   * a null name skips its value.
   */
  static Hashtable<String, Long> counters(byte[] data, long scale, String... names){
    Hashtable<String, Long> values = new Hashtable<String, Long>();
    if (data == null || data.length < names.length * 4) return values;
    for (int i = 0; i < names.length; i++){
      if (names[i] == null) continue;
      long v = 0;
      for (int j = 0; j < 4; j++) v = v << 8 | (data[4*i + j] & 0xFF);
      values.put(names[i], v * scale);
    }
    return values;
  }
}
