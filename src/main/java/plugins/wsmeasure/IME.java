package plugins.wsmeasure;

import java.util.Hashtable;

/**
 * Reads the IME energy meters and counter modules over Modbus holding registers. Its register
 * map was written from the callers in Polling and not checked against the devices. Reads keep
 * each reply from its third byte on; {0x84} marks an exception reply and an empty array a failed
 * read. Counters are unsigned 32-bit, high word first; other values are 16-bit words.
 */
public class IME{

  // probe results of the D94 meters, by gateway and unit: 0 old firmware, 1 new, -1 failed
  private static Hashtable<String, Integer> versionD94 = new Hashtable<String, Integer>();

  /**
   * Only the new firmware answers the CE6D energy block: an exception reply means old firmware
   * and no reply a failed probe. A result is kept until force, or until a probe fails.
   */
  public static int checkAndProbeNewVersionD94(String gateway, int unitid, boolean force){
    String key = gateway + "/" + unitid;
    Integer version = versionD94.get(key);
    if (force || version == null || version < 0){
      byte[] data = readEnergyPosCE6D(gateway, unitid);
      version = Registers.isNA(data) ? 0 : (data.length == 0 ? -1 : 1);
      versionD94.put(key, version);
    }
    return version;
  }

  // models 4, 5: Ea in 0.01 kWh
  public static byte[] readEnergyPos467x(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0000, 2);
  }

  public static Hashtable<String, Long> decodeEnergyPos467x(byte[] data){
    return Registers.counters(data, 10, "Ea");
  }

  // models 6, 7: Ea, Er in 0.1 kWh/kvarh
  public static byte[] readEnergyPos4680(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0100, 4);
  }

  public static Hashtable<String, Long> decodeEnergyPos4680(byte[] data){
    return energy(data, 100, false);
  }

  // Pavg, Qavg, Savg
  public static byte[] readAvgExt4680(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0110, 3);
  }

  public static Hashtable<String, Integer> decodeAvgExt4680(byte[] data){
    return power(data, "avg");
  }

  // Pmax, Qmax, Smax
  public static byte[] readMaxBase4680(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0118, 3);
  }

  public static Hashtable<String, Integer> decodeMaxBase4680(byte[] data){
    return power(data, "max");
  }

  // models 8, 18, 19: Ea, Er in 0.01 kWh/kvarh
  public static byte[] readEnergyPos4684(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0200, 4);
  }

  // model 9: the 4684 layout at its own address
  public static byte[] readEnergyPos4686(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0300, 4);
  }

  public static Hashtable<String, Long> decodeEnergyPos468x(byte[] data){
    return energy(data, 10, false);
  }

  // I1avg-I3avg, Pavg, Qavg, Savg
  public static byte[] readAvgExt4686(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0310, 6);
  }

  public static Hashtable<String, Integer> decodeAvgExt4686(byte[] data){
    return phasesPower(data, "avg", false);
  }

  // I1max-I3max, Pmax, Qmax, Smax
  public static byte[] readMaxBase4686(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0318, 6);
  }

  public static Hashtable<String, Integer> decodeMaxBase4686(byte[] data){
    return phasesPower(data, "max", false);
  }

  // model 63: Ea in 0.1 kWh at holding register 412068
  public static byte[] readEnergyPos412068(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x2F23, 2);/*412068*/
  }

  public static Hashtable<String, Long> decodeEnergyPos412068(byte[] data){
    return Registers.counters(data, 100, "Ea");
  }

  // model 94, old firmware: the 4680 energy layout at holding register 412074
  public static byte[] readEnergyPos412074(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x2F29, 4);/*412074*/
  }

  public static Hashtable<String, Long> decodeEnergyPos412074(byte[] data){
    return decodeEnergyPos4680(data);
  }

  // model 94, new firmware: Ea, Er, Es in Wh/varh/VAh
  public static byte[] readEnergyPosCE6D(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0500, 6);
  }

  public static Hashtable<String, Long> decodeEnergyPosCE6D(byte[] data){
    return Registers.counters(data, 1, "Ea", "Er", "Es");
  }

  // new firmware: I1max-I3max, Inmax, Pmax, Qmax, Smax; old firmware keeps the 4680 block
  public static byte[] readMaxBaseCE6D(String gateway, int unitid, boolean newVersion){
    return newVersion ? Registers.holding(gateway, unitid, 0x0510, 7) : readMaxBase4680(gateway, unitid);
  }

  public static Hashtable<String, Integer> decodeMaxBaseCE6D(byte[] data){
    return phasesPower(data, "max", true);
  }

  // model 193: Ea, Er in Wh/varh
  public static byte[] readEnergyPos700043(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0900, 4);
  }

  public static Hashtable<String, Long> decodeEnergyPos700043(byte[] data){
    return energy(data, 1, false);
  }

  public static byte[] readEnergyNeg700043(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0904, 4);
  }

  public static Hashtable<String, Long> decodeEnergyNeg700043(byte[] data){
    return energy(data, 1, true);
  }

  // I1avg-I3avg, Inavg, Pavg, Qavg, Savg (model 94, new firmware)
  public static byte[] readAvgExt700043(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0910, 7);
  }

  public static Hashtable<String, Integer> decodeAvgExt700043(byte[] data){
    return phasesPower(data, "avg", true);
  }

  // model 136: Ea, Er in Wh/varh
  public static byte[] readEnergyPosD4DC(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0600, 4);
  }

  public static Hashtable<String, Long> decodeEnergyPosD4DC(byte[] data){
    return energy(data, 1, false);
  }

  public static byte[] readEnergyNegD4DC(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0604, 4);
  }

  public static Hashtable<String, Long> decodeEnergyNegD4DC(byte[] data){
    return energy(data, 1, true);
  }

  // Pavg, Qavg, Savg
  public static byte[] readAvgExtD4DC(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0610, 3);
  }

  public static Hashtable<String, Integer> decodeAvgExtD4DC(byte[] data){
    return power(data, "avg");
  }

  // Pmax, Qmax, Smax
  public static byte[] readMaxBaseD4DC(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0618, 3);
  }

  public static Hashtable<String, Integer> decodeMaxBaseD4DC(byte[] data){
    return power(data, "max");
  }

  // model 141: Ea in Wh
  public static byte[] readEnergyPosCE2DF(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0700, 2);
  }

  public static Hashtable<String, Long> decodeEnergyPosCE2DF(byte[] data){
    return Registers.counters(data, 1, "Ea");
  }

  public static byte[] readEnergyNegCE2DF(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0702, 2);
  }

  public static Hashtable<String, Long> decodeEnergyNegCE2DF(byte[] data){
    return Registers.counters(data, 1, "Ea-");
  }

  // models 145, 152: Ea, Er in 0.01 kWh/kvarh
  public static byte[] readEnergyPosCE4DF(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0800, 4);
  }

  public static Hashtable<String, Long> decodeEnergyPosCE4DF(byte[] data){
    return energy(data, 10, false);
  }

  public static byte[] readEnergyNegCE4DF(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0804, 4);
  }

  public static Hashtable<String, Long> decodeEnergyNegCE4DF(byte[] data){
    return energy(data, 10, true);
  }

  // V1avg-V3avg, I1avg-I3avg
  public static byte[] readAvgExtCE4DF(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0810, 6);
  }

  public static Hashtable<String, Integer> decodeAvgExtCE4DF(byte[] data){
    return voltsAmps(data, "avg");
  }

  // V1max-V3max, I1max-I3max
  public static byte[] readMaxExtCE4DF(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0818, 6);
  }

  public static Hashtable<String, Integer> decodeMaxExtCE4DF(byte[] data){
    return voltsAmps(data, "max");
  }

  // Pmax, Qmax, Smax
  public static byte[] readMaxBaseCE4DF(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0820, 3);
  }

  public static Hashtable<String, Integer> decodeMaxBaseCE4DF(byte[] data){
    return power(data, "max");
  }

  // THDV1-THDV3, THDI1-THDI3 in 0.1%
  public static byte[] readTHDCE4DF(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0828, 6);
  }

  public static Hashtable<String, Integer> decodeTHDCE4DF(byte[] data){
    return Registers.words(data, false, "THDV1", "THDV2", "THDV3", "THDI1", "THDI2", "THDI3");
  }

  /**
   * True when a voltage THD reaches 8% (raw 80). False when all three are below, or when the
   * frame does not decode.
   */
  public static boolean checkTHDCE4DF(byte[] data){
    return Registers.reaches(decodeTHDCE4DF(data), "THDV", 80);
  }

  /**
   * Subaddress "4:k", "5:k" or "6:k" reads counter k (from 1) of the bank at 0x1000, 0x1100 or
   * 0x1200; each bank holds 128 counters. Another prefix or index gives an empty array.
   */
  public static byte[] readTotalCounter(String gateway, int unitid, String subaddress){
    try{
      int bank = Integer.parseInt(subaddress.substring(0, subaddress.indexOf(':')).trim()) - 4;
      int index = Registers.counterIndex(subaddress);
      if (bank < 0 || bank > 2 || index < 1 || index > 128) return new byte[0];
      return Registers.holding(gateway, unitid, 0x1000 + bank * 0x100 + (index - 1) * 2, 2);
    } catch (Exception ex) { return new byte[0]; }
  }

  // energy counters count 0.01 kWh
  public static Hashtable<String, Long> decodeTotalEnergyCounter(byte[] data){
    return Registers.counters(data, 10, "Ea");
  }

  // water and gas counters count litres (0.001 m3)
  public static Hashtable<String, Long> decodeTotalM3Counter(byte[] data){
    return Registers.counters(data, 1, "Ea");
  }

  // Ea and Er, or Ea- and Er- when neg, times scale to Wh/varh
  private static Hashtable<String, Long> energy(byte[] data, long scale, boolean neg){
    return Registers.counters(data, scale, neg ? "Ea-" : "Ea", neg ? "Er-" : "Er");
  }

  // P, Q, S with the suffix, signed
  private static Hashtable<String, Integer> power(byte[] data, String suffix){
    return Registers.words(data, true, "P" + suffix, "Q" + suffix, "S" + suffix);
  }

  // I1-I3, In when neutral, then P, Q, S, with the suffix, signed
  private static Hashtable<String, Integer> phasesPower(byte[] data, String suffix, boolean neutral){
    String[] names = neutral ? new String[]{"I1", "I2", "I3", "In", "P", "Q", "S"} : new String[]{"I1", "I2", "I3", "P", "Q", "S"};
    for (int i = 0; i < names.length; i++) names[i] += suffix;
    return Registers.words(data, true, names);
  }

  // V1-V3, I1-I3 with the suffix, unsigned
  private static Hashtable<String, Integer> voltsAmps(byte[] data, String suffix){
    return Registers.words(data, false, "V1" + suffix, "V2" + suffix, "V3" + suffix, "I1" + suffix, "I2" + suffix, "I3" + suffix);
  }
}
