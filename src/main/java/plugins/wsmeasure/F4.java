package plugins.wsmeasure;

import java.util.Hashtable;

/**
 * Reads the three sizes N200, N300 and N400 of one three-phase meter family over Modbus holding
 * registers, and the pulse counters (input registers) of its counter modules: a plain bank of
 * four, and a bank of twelve. The register map was written from the callers and not checked
 * against the device. The sizes share each layout at other addresses. scale is the device
 * resolution: energy and power in 1/scale kWh (kW, kvar, kVA). THD and harmonics are in tenths
 * of a percent.
 */
public class F4{

  public static byte[] readEnergyPosN200(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0200, 4);
  }

  public static Hashtable<String, Long> decodeEnergyPosN200(byte[] data, int scale){
    return Registers.counters(data, 1000 / scale, "Ea", "Er"); // scale 10 or 100 divides 1000
  }

  public static byte[] readEnergyNegN200(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0204, 4);
  }

  public static Hashtable<String, Long> decodeEnergyNegN200(byte[] data, int scale){
    return Registers.counters(data, 1000 / scale, "Ea-", "Er-");
  }

  // demand averages
  public static byte[] readAvgExtN200(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0210, 3);
  }

  public static Hashtable<String, Integer> decodeAvgExtN200(byte[] data, int scale){
    return watts(data, scale, "Pavg", "Qavg", "Savg");
  }

  // highest demands
  public static byte[] readMaxBaseN200(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0218, 3);
  }

  public static Hashtable<String, Integer> decodeMaxBaseN200(byte[] data, int scale){
    return watts(data, scale, "Pmax", "Qmax", "Smax");
  }

  // signed values in 1/scale kW (kvar, kVA) to W (var, VA)
  private static Hashtable<String, Integer> watts(byte[] data, int scale, String... names){
    Hashtable<String, Integer> values = Registers.words(data, true, names);
    values.replaceAll((k, v) -> v * 1000 / scale);
    return values;
  }

  public static byte[] readMaxExtN200(String gateway, int unitid){
    return block(gateway, unitid, 0x0220);
  }

  public static byte[] readMaxExtN300(String gateway, int unitid){
    return block(gateway, unitid, 0x0320);
  }

  public static byte[] readTHDN200(String gateway, int unitid){
    return block(gateway, unitid, 0x0230);
  }

  public static byte[] readTHDN300(String gateway, int unitid){
    return block(gateway, unitid, 0x0330);
  }

  // the max-ext and THD blocks are six registers in both sizes
  private static byte[] block(String gateway, int unitid, int address){
    return Registers.holding(gateway, unitid, address, 6);
  }

  // highest currents in 0.1 A and phase voltages in V
  public static Hashtable<String, Integer> decodeMaxExtN200(byte[] data){
    return Registers.words(data, false, "I1max", "I2max", "I3max", "V1max", "V2max", "V3max");
  }

  public static Hashtable<String, Integer> decodeTHDN200(byte[] data){
    return Registers.words(data, false, "THDI1", "THDI2", "THDI3", "THDV1", "THDV2", "THDV3");
  }

  // harmonics: odd orders 3 to 15, order by order, each for phases 1 to 3 (21 registers)
  public static byte[] readHarmonicIN200(String gateway, int unitid){ return harmonics(gateway, unitid, 0x0240); }
  public static byte[] readHarmonicIN400(String gateway, int unitid){ return harmonics(gateway, unitid, 0x0440); }
  public static byte[] readHarmonicUN200(String gateway, int unitid){ return harmonics(gateway, unitid, 0x0260); }
  public static byte[] readHarmonicUN300(String gateway, int unitid){ return harmonics(gateway, unitid, 0x0360); }
  public static byte[] readHarmonicUN400(String gateway, int unitid){ return harmonics(gateway, unitid, 0x0460); }
  public static byte[] readHarmonicVN200(String gateway, int unitid){ return harmonics(gateway, unitid, 0x0280); }
  public static byte[] readHarmonicVN300(String gateway, int unitid){ return harmonics(gateway, unitid, 0x0380); }
  public static byte[] readHarmonicVN400(String gateway, int unitid){ return harmonics(gateway, unitid, 0x0480); }

  private static byte[] harmonics(String gateway, int unitid, int address){
    return Registers.holding(gateway, unitid, address, 21);
  }

  public static Hashtable<String, Integer> decodeHarmonicIN200(byte[] data){
    return Registers.words(data, false, orders("I"));
  }

  public static Hashtable<String, Integer> decodeHarmonicVN200(byte[] data){
    return Registers.words(data, false, orders("V"));
  }

  // "H3I1", "H3I2", "H3I3", "H5I1" ... "H15I3"
  private static String[] orders(String quantity){
    String[] names = new String[21];
    for (int i = 0; i < 21; i++) names[i] = "H" + (3 + 2 * (i / 3)) + quantity + (1 + i % 3);
    return names;
  }

  // counter N of "1:N" in the plain bank of four: energy in 0.1 kWh, volume in litres
  public static byte[] readTotalCounter(String gateway, int unitid, String subaddress){
    return Registers.counter(gateway, unitid, 0x0500, 4, subaddress);
  }

  // counter N of "2:N" in the bank of twelve: energy in kWh, volume in 10 litres
  public static byte[] readTotalCounter12(String gateway, int unitid, String subaddress){
    return Registers.counter(gateway, unitid, 0x0600, 12, subaddress);
  }

  public static Hashtable<String, Long> decodeTotalEnergyCounter(byte[] data){
    return Registers.counters(data, 100, "Ea");
  }

  public static Hashtable<String, Long> decodeTotalEnergyCounter12(byte[] data){
    return Registers.counters(data, 1000, "Ea");
  }

  public static Hashtable<String, Long> decodeTotalM3Counter(byte[] data){
    return Registers.counters(data, 1, "Ea");
  }

  public static Hashtable<String, Long> decodeTotalM3Counter12(byte[] data){
    return Registers.counters(data, 10, "Ea");
  }
}
