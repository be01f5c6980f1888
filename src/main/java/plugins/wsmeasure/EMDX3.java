package plugins.wsmeasure;

import java.util.Hashtable;

/**
 * Reads a three-phase multifunction meter over Modbus input registers, and the energy and volume
 * pulse counters of its counter module. The register map was written from the callers and not
 * checked against the device. THD and harmonics are in tenths of a percent.
 */
public class EMDX3{

  // resettable partial counters Ea, Er in 0.1 kWh (kvarh)
  public static byte[] readPartialEnergyPos(String gateway, int unitid){
    return Registers.input(gateway, unitid, 0x1000, 4);
  }

  public static Hashtable<String, Long> decodePartialEnergyPos(byte[] data){
    return Registers.counters(data, 100, "Ea", "Er"); // 0.1 kWh to Wh
  }

  public static byte[] readPartialEnergyNeg(String gateway, int unitid){
    return Registers.input(gateway, unitid, 0x1004, 4);
  }

  public static Hashtable<String, Long> decodePartialEnergyNeg(byte[] data){
    return Registers.counters(data, 100, "Ea-", "Er-");
  }

  // counter N of "0:N" in a bank of eight, in kWh
  public static byte[] readTotalEnergyCounter(String gateway, int unitid, String subaddress){
    return Registers.counter(gateway, unitid, 0x1300, 8, subaddress);
  }

  public static Hashtable<String, Long> decodeTotalEnergyCounter(byte[] data){
    return Registers.counters(data, 1000, "Ea");
  }

  // counter N of "0:N" in a bank of eight, in litres
  public static byte[] readTotalM3Counter(String gateway, int unitid, String subaddress){
    return Registers.counter(gateway, unitid, 0x1320, 8, subaddress);
  }

  public static Hashtable<String, Long> decodeTotalM3Counter(byte[] data){
    return Registers.counters(data, 1, "Ea");
  }

  // demand averages: currents in 0.1 A, P in W and Q in var (signed)
  public static byte[] readAvgExt(String gateway, int unitid){
    return Registers.input(gateway, unitid, 0x1010, 5);
  }

  public static Hashtable<String, Integer> decodeAvgExt(byte[] data){
    return Registers.words(data, true, "I1avg", "I2avg", "I3avg", "Pavg", "Qavg");
  }

  // highest demand currents in 0.1 A and active power in W
  public static byte[] readMaxBase(String gateway, int unitid){
    return Registers.input(gateway, unitid, 0x1020, 4);
  }

  public static Hashtable<String, Integer> decodeMaxBase(byte[] data){
    return Registers.words(data, false, "I1max", "I2max", "I3max", "Pmax");
  }

  // highest phase voltages in V and apparent power in VA
  public static byte[] readMaxExt(String gateway, int unitid){
    return Registers.input(gateway, unitid, 0x1030, 4);
  }

  public static Hashtable<String, Integer> decodeMaxExt(byte[] data){
    return Registers.words(data, false, "V1max", "V2max", "V3max", "Smax");
  }

  public static byte[] readTHD(String gateway, int unitid){
    return Registers.input(gateway, unitid, 0x1040, 9);
  }

  public static Hashtable<String, Integer> decodeTHD(byte[] data){
    return Registers.words(data, false, "THDI1", "THDI2", "THDI3", "THDV1", "THDV2", "THDV3", "THDU12", "THDU23", "THDU31");
  }

  // limit 80 = 8.0 %, the voltage THD limit of EN 50160
  public static boolean checkTHD(byte[] data){
    return Registers.reaches(decodeTHD(data), "THDV", 80);
  }

  // highest THD per phase since the last reset
  public static byte[] readTHDStat(String gateway, int unitid){
    return Registers.input(gateway, unitid, 0x1050, 6);
  }

  public static Hashtable<String, Integer> decodeTHDStat(byte[] data){
    return Registers.words(data, false, "THDI1max", "THDI2max", "THDI3max", "THDV1max", "THDV2max", "THDV3max");
  }

  // odd orders 3 to 15 of each current, phase by phase
  public static byte[] readHarmonicI(String gateway, int unitid){
    return Registers.input(gateway, unitid, 0x1200, 21);
  }

  public static Hashtable<String, Integer> decodeHarmonicI(byte[] data){
    return Registers.words(data, false, orders("I1", "I2", "I3"));
  }

  // line-to-line voltages
  public static byte[] readHarmonicU(String gateway, int unitid){
    return Registers.input(gateway, unitid, 0x1220, 21);
  }

  public static Hashtable<String, Integer> decodeHarmonicU(byte[] data){
    return Registers.words(data, false, orders("U12", "U23", "U31"));
  }

  // limit 50 = 5.0 % of the fundamental for any order
  public static boolean checkHarmonicU(byte[] data){
    return Registers.reaches(decodeHarmonicU(data), "", 50);
  }

  // phase-to-neutral voltages
  public static byte[] readHarmonicV(String gateway, int unitid){
    return Registers.input(gateway, unitid, 0x1240, 21);
  }

  public static Hashtable<String, Integer> decodeHarmonicV(byte[] data){
    return Registers.words(data, false, orders("V1", "V2", "V3"));
  }

  // "I1H3", "I1H5" ... "I3H15"
  private static String[] orders(String... phases){
    String[] names = new String[phases.length * 7];
    for (int i = 0; i < names.length; i++) names[i] = phases[i / 7] + "H" + (3 + 2 * (i % 7));
    return names;
  }
}
