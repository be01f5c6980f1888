package plugins.wsmeasure;

import java.util.Hashtable;

/**
 * Reads a three-phase panel meter over Modbus holding registers. The register map was written
 * from the callers and not checked against the device. Its resettable partial counters lie
 * interleaved from 0x0300: Ea+, Ea-, Er+, Er-, each a 32-bit value in 0.01 kWh (kvarh).
 */
public class CONTREL{

  public static byte[] readPartialEnergyPos(String gateway, int unitid){
    return Registers.join(Registers.holding(gateway, unitid, 0x0300, 2), Registers.holding(gateway, unitid, 0x0304, 2));
  }

  public static byte[] readPartialEnergyNeg(String gateway, int unitid){
    return Registers.join(Registers.holding(gateway, unitid, 0x0302, 2), Registers.holding(gateway, unitid, 0x0306, 2));
  }

  public static Hashtable<String, Long> decodePartialEnergyPos(byte[] data){
    return Registers.counters(data, 10, "Ea", "Er"); // 0.01 kWh to Wh
  }

  public static Hashtable<String, Long> decodePartialEnergyNeg(byte[] data){
    return Registers.counters(data, 10, "Ea-", "Er-");
  }

  // demand averages (currents in 0.1 A, P in W signed) then highest demands (unsigned)
  public static byte[] readAvgExt(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0310, 4);
  }

  public static byte[] readMaxBase(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0314, 4);
  }

  public static Hashtable<String, Integer> decodeAvgExt(byte[] data){
    return Registers.words(data, true, "I1avg", "I2avg", "I3avg", "Pavg");
  }

  public static Hashtable<String, Integer> decodeMaxBase(byte[] data){
    return Registers.words(data, false, "I1max", "I2max", "I3max", "Pmax");
  }

  // THD in tenths of a percent
  public static byte[] readTHD(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0320, 6);
  }

  public static Hashtable<String, Integer> decodeTHD(byte[] data){
    return Registers.words(data, false, "THDI1", "THDI2", "THDI3", "THDV1", "THDV2", "THDV3");
  }
}
