package plugins.wsmeasure;

import java.util.Hashtable;

/**
 * Reads the newer register map that DMX3, DPX3 and EMS devices share (models 188-190). Its
 * register map was written from the callers and not checked against the device. A value whose
 * bytes are all 0xFF is not available (NA); decodes leave such values out.
 */
public class DMX3DPX3EMS{

  /**
   * True when data holds length bytes from offset, is not the one-byte NA marker, and those
   * bytes are not all 0xFF.
   */
  public static boolean isValid(byte[] data, int offset, int length){
    if (data == null || Registers.isNA(data) || offset < 0 || length < 1 || data.length < offset + length) return false;
    for (int i = offset; i < offset + length; i++) if (data[i] != (byte)0xFF) return true;
    return false;
  }

  /**
   * Input register 0x0800: bit 0 set = closed, bit 1 set = tripped (-1). Null when the read fails
   * or the word is NA.
   */
  public static Integer readBreakerState(String gateway, int unitid){
    byte[] data = Registers.input(gateway, unitid, 0x0800, 1);
    if (!isValid(data, 0, 2)) return null;
    return (data[1] & 0x02) != 0 ? -1 : data[1] & 0x01;
  }

  // ten THD words in DPX3's order and scale
  public static byte[] readTHD(String gateway, int unitid){
    return Registers.input(gateway, unitid, 0x0900, 10);
  }

  public static Hashtable<String, Integer> decodeTHD(byte[] data){
    Hashtable<String, Integer> values = DPX3.decodeTHD(data);
    String[] names = {"THDI1", "THDI2", "THDI3", "THDIn", "THDV1", "THDV2", "THDV3", "THDU12", "THDU31", "THDU23"};
    for (int i = 0; i < names.length; i++) if (!isValid(data, 2 * i, 2)) values.remove(names[i]);
    return values;
  }

  /**
   * Ea+ and Er+ at 0x0A00, Ea- and Er- at 0x0A04: 32-bit Wh/varh. inverted reads the other pair.
   */
  public static byte[] readEnergyPos(String gateway, int unitid, boolean inverted){
    return Registers.input(gateway, unitid, inverted ? 0x0A04 : 0x0A00, 4);
  }

  public static Hashtable<String, Long> decodeEnergyPos(byte[] data){
    return counters(data, "Ea", "Er");
  }

  public static byte[] readEnergyNeg(String gateway, int unitid, boolean inverted){
    return Registers.input(gateway, unitid, inverted ? 0x0A00 : 0x0A04, 4);
  }

  public static Hashtable<String, Long> decodeEnergyNeg(byte[] data){
    return counters(data, "Ea-", "Er-");
  }

  // 32-bit counters without the NA ones
  private static Hashtable<String, Long> counters(byte[] data, String... names){
    Hashtable<String, Long> values = Registers.counters(data, 1, names);
    for (int i = 0; i < names.length; i++) if (!isValid(data, 4 * i, 4)) values.remove(names[i]);
    return values;
  }
}
