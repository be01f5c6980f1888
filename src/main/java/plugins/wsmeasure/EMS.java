package plugins.wsmeasure;

import java.util.Hashtable;

/**
 * Reads the meter, breaker and counter modules of a modular bus system. Its register map was
 * written from the callers and not checked against the device. THD frames have DPX3's layout.
 */
public class EMS{
  // last probe result per "gateway/unitid"
  private static final Hashtable<String, Boolean> links = new Hashtable<String, Boolean>();

  /**
   * Probes input register 0x0000 up to attempts times and keeps the result. A data reply or a
   * module's exception counts as linked; the gateway's exceptions 0x0A and 0x0B (no path, no
   * answer) and no reply do not.
   */
  public static boolean discoveryLink(String gateway, int unitid, int attempts){
    boolean linked = false;
    for (int i = 0; i < attempts && !linked; i++){
      byte[] reply = user.modbusReadInputRegisters(gateway, unitid, 0x0000, 1);
      linked = reply.length == 4 || (reply.length == 2 && reply[1] != 0x0A && reply[1] != 0x0B);
    }
    links.put(gateway + "/" + unitid, linked);
    return linked;
  }

  // the kept probe result, or one probe when none is kept
  public static boolean isLinked(String gateway, int unitid){
    Boolean linked = links.get(gateway + "/" + unitid);
    return linked != null ? linked : discoveryLink(gateway, unitid, 1);
  }

  /**
   * Input register 0x0010: 0 open, 1 closed, 2 tripped (-1), 3 state not available (-2). Null
   * for other values or when the read fails.
   */
  public static Integer readBreakerState(String gateway, int unitid){
    byte[] data = Registers.input(gateway, unitid, 0x0010, 1);
    if (data.length != 2) return null;
    switch (DPX3.toInteger(data, 0)){
      case 0: return 0;
      case 1: return 1;
      case 2: return -1;
      case 3: return -2;
    }
    return null;
  }

  /**
   * Ea+ and Er+ at 0x0100, Ea- and Er- at 0x0104: 32-bit Wh/varh. inverted reads the other pair.
   */
  public static byte[] readEnergyPos(String gateway, int unitid, boolean inverted){
    return Registers.input(gateway, unitid, inverted ? 0x0104 : 0x0100, 4);
  }

  public static Hashtable<String, Long> decodeEnergyPos(byte[] data){
    return Registers.counters(data, 1, "Ea", "Er");
  }

  public static byte[] readEnergyNeg(String gateway, int unitid, boolean inverted){
    return Registers.input(gateway, unitid, inverted ? 0x0100 : 0x0104, 4);
  }

  public static Hashtable<String, Long> decodeEnergyNeg(byte[] data){
    return Registers.counters(data, 1, "Ea-", "Er-");
  }

  // ten THD words in DPX3's order (I1-I3, In, V1-V3, U12, U31, U23)
  public static byte[] readTHD(String gateway, int unitid){
    return Registers.input(gateway, unitid, 0x0200, 10);
  }

  public static Hashtable<String, Integer> decodeTHD(byte[] data){
    return DPX3.decodeTHD(data);
  }

  public static boolean checkTHD(byte[] data){
    return DPX3.checkTHD(data);
  }

  // current harmonics of orders 2 to 15 for I1, I2, I3: 42 words
  public static byte[] readHarmonicI(String gateway, int unitid){
    return Registers.input(gateway, unitid, 0x0300, 42);
  }

  // voltage harmonics of orders 2 to 15 for V1, V2, V3: 42 words
  public static byte[] readHarmonicV(String gateway, int unitid){
    return Registers.input(gateway, unitid, 0x0340, 42);
  }

  /**
   * Counter N of subaddress "3:N" (N from 1) is the 32-bit pair at 0x0400 + 2 * (N - 1).
   */
  public static byte[] readTotalCounter(String gateway, int unitid, String subaddress){
    try{
      int index = Registers.counterIndex(subaddress);
      if (index < 1) return new byte[0];
      return Registers.input(gateway, unitid, 0x0400 + 2 * (index - 1), 2);
    } catch (Exception ex) { return new byte[0]; }
  }

  // energy counters count Wh
  public static Hashtable<String, Long> decodeTotalEnergyCounter(byte[] data){
    return Registers.counters(data, 1, "Ea");
  }

  // volume counters count litres
  public static Hashtable<String, Long> decodeTotalM3Counter(byte[] data){
    return Registers.counters(data, 1, "Ea");
  }
}
