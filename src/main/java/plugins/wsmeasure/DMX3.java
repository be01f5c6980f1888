package plugins.wsmeasure;

import java.util.Hashtable;

/**
 * Reads an air circuit breaker. Its register map was written from the callers and not checked
 * against the device: it is taken to be DPX3's (breaker state and energy), so each call is DPX3's.
 */
public class DMX3{

  public static Integer readBreakerState(String gateway, int unitid){
    return DPX3.readBreakerState(gateway, unitid);
  }

  public static byte[] readEnergyPos(String gateway, int unitid, boolean inverted){
    return DPX3.readEnergyPos(gateway, unitid, inverted);
  }

  public static Hashtable<String, Long> decodeEnergyPos(byte[] data){
    return DPX3.decodeEnergyPos(data);
  }

  public static byte[] readEnergyNeg(String gateway, int unitid, boolean inverted){
    return DPX3.readEnergyNeg(gateway, unitid, inverted);
  }

  public static Hashtable<String, Long> decodeEnergyNeg(byte[] data){
    return DPX3.decodeEnergyNeg(data);
  }
}
