package plugins.wsmeasure;

import java.util.Hashtable;

/**
 * Reads the MPR46S three-phase network analyser over Modbus holding registers, and the harmonics
 * of the MPR47S, which adds them to the same map. Every value is 32 bits, high word first. The
 * register map was written from the callers and not checked against the device. THD and
 * harmonics are in tenths of a percent.
 */
public class ENTES{

  // import counters Ea, Er in Wh (varh)
  public static byte[] readEnergyPosMPR46S(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0000, 4);
  }

  public static Hashtable<String, Long> decodeEnergyPosMPR46S(byte[] data){
    return Registers.counters(data, 1, "Ea", "Er");
  }

  // export counters
  public static byte[] readEnergyNegMPR46S(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0004, 4);
  }

  public static Hashtable<String, Long> decodeEnergyNegMPR46S(byte[] data){
    return Registers.counters(data, 1, "Ea-", "Er-");
  }

  // demand averages: currents in mA, P in W and Q in var
  public static byte[] readAvgExtMPR46S(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0040, 10);
  }

  public static Hashtable<String, Integer> decodeAvgExtMPR46S(byte[] data){
    return values(data, "I1avg", "I2avg", "I3avg", "Pavg", "Qavg");
  }

  // highest demands: currents in mA, P in W
  public static byte[] readMaxBaseMPR46S(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x004A, 8);
  }

  public static Hashtable<String, Integer> decodeMaxBaseMPR46S(byte[] data){
    return values(data, "I1max", "I2max", "I3max", "Pmax");
  }

  // highest phase voltages in 0.1 V and apparent power in VA
  public static byte[] readMaxExtMPR46S(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0052, 8);
  }

  public static Hashtable<String, Integer> decodeMaxExtMPR46S(byte[] data){
    return values(data, "V1max", "V2max", "V3max", "Smax");
  }

  public static byte[] readTHDMPR46S(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0060, 12);
  }

  public static Hashtable<String, Integer> decodeTHDMPR46S(byte[] data){
    return values(data, "THDV1", "THDV2", "THDV3", "THDI1", "THDI2", "THDI3");
  }

  // limit 80 = 8.0 %, the voltage THD limit of EN 50160
  public static boolean checkTHDMPR46S(byte[] data){
    return Registers.reaches(decodeTHDMPR46S(data), "THDV", 80);
  }

  // harmonics: orders 2 to 15 of phase 1, then of phases 2 and 3 (84 registers)
  public static byte[] readHarmonicIMPR47S(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0100, 84);
  }

  public static Hashtable<String, Integer> decodeHarmonicIMPR47S(byte[] data){
    return values(data, orders("I"));
  }

  public static byte[] readHarmonicVMPR47S(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0160, 84);
  }

  public static Hashtable<String, Integer> decodeHarmonicVMPR47S(byte[] data){
    return values(data, orders("V"));
  }

  // "I1H2" ... "I1H15", "I2H2" ... "I3H15"
  private static String[] orders(String quantity){
    String[] names = new String[42];
    for (int i = 0; i < 42; i++) names[i] = quantity + (1 + i / 14) + "H" + (2 + i % 14);
    return names;
  }

  // 32-bit values as signed (two's complement) integers
  private static Hashtable<String, Integer> values(byte[] data, String... names){
    Hashtable<String, Integer> values = new Hashtable<String, Integer>();
    Registers.counters(data, 1, names).forEach((k, v) -> values.put(k, v.intValue()));
    return values;
  }
}
