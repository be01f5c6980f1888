package plugins.wsmeasure;

import java.util.Hashtable;

/**
 * Reads the meter of an EV charger. Its register map was written from the callers and not checked
 * against the device.
 */
public class GreenUpMeasure{

  // energy delivered: holding registers 0x0200-0x0201, 32-bit, tens of Wh
  public static byte[] readEnergyPos(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0200, 2);
  }

  public static Hashtable<String, Long> decodeEnergyPos(byte[] data){
    return Registers.counters(data, 10, "Ea");
  }
}
