package plugins.wsmeasure;

import java.util.Hashtable;

/**
 * Reads any meter whose 32-bit Wh counter (high word first, holding registers) starts at the
 * register given in the subaddress, as "N:register" or "register". Its register map was written
 * from the callers and not checked against a device.
 */
public class GENERIC{

  public static byte[] readTotalEnergy(String gateway, int unitid, String subaddress){
    try{
      // counterIndex takes what follows the ':', or the whole subaddress when there is none
      int register = Registers.counterIndex(subaddress);
      if (register < 0 || register > 0xFFFE) return new byte[0];
      return Registers.holding(gateway, unitid, register, 2);
    } catch (Exception ex) { return new byte[0]; }
  }

  public static Hashtable<String, Long> decodeTotalEnergy(byte[] data){
    return Registers.counters(data, 1, "Ea");
  }
}
