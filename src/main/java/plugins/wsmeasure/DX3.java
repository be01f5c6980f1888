package plugins.wsmeasure;

import java.util.Hashtable;

/**
 * Reads a breaker with a measuring module. Its register map was written from the callers and not
 * checked against the device. THD is read as DPX3 reads it; the energy frames have DPX3's layout.
 */
public class DX3{

  /**
   * Input register 0x1000: bit 0 set = closed, bit 2 set = tripped (-1). Null when the read fails.
   */
  public static Integer readBreakerState(String gateway, int unitid){
    byte[] data = Registers.input(gateway, unitid, 0x1000, 1);
    if (data.length != 2) return null;
    return (data[1] & 0x04) != 0 ? -1 : data[1] & 0x01;
  }

  public static byte[] readTHD(String gateway, int unitid){
    return DPX3.readTHD(gateway, unitid);
  }

  public static Hashtable<String, Integer> decodeTHD(byte[] data){
    return DPX3.decodeTHD(data);
  }

  public static boolean checkTHD(byte[] data){
    return DPX3.checkTHD(data);
  }

  /**
   * Ea+ and Er+ at 0x1100, Ea- and Er- at 0x1104: 32-bit kWh/kvarh. inverted reads the other pair.
   */
  public static byte[] readEnergyPos(String gateway, int unitid, boolean inverted){
    return Registers.input(gateway, unitid, inverted ? 0x1104 : 0x1100, 4);
  }

  public static Hashtable<String, Long> decodeEnergyPos(byte[] data){
    return DPX3.decodeEnergyPos(data);
  }

  public static byte[] readEnergyNeg(String gateway, int unitid, boolean inverted){
    return Registers.input(gateway, unitid, inverted ? 0x1100 : 0x1104, 4);
  }

  public static Hashtable<String, Long> decodeEnergyNeg(byte[] data){
    return DPX3.decodeEnergyNeg(data);
  }
}
