package plugins.wsmeasure;

import java.util.Arrays;

/**
 * Reads and writes the frame interval (ms) of a Modbus TCP gateway itself: holding register
 * 0x0010 of unit 247. Its register map was written from the callers and not checked against the
 * device.
 */
public class MODBUSGW{

  public static Integer readFrameInterval(String gateway){
    byte[] data = Registers.holding(gateway, 247, 0x0010, 1);
    return data.length == 2 ? DPX3.toInteger(data, 0) : null;
  }

  // true when the gateway echoes function 6, the address and the value
  public static boolean writeFrameInterval(String gateway, int interval){
    if (interval < 0 || interval > 0xFFFF) return false;
    byte[] reply = user.modbusWriteSingleRegister(gateway, 247, 0x0010, interval);
    return Arrays.equals(reply, new byte[]{6, 0x00, 0x10, (byte)(interval >> 8), (byte)interval});
  }
}
