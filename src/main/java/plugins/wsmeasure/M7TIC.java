package plugins.wsmeasure;

/**
 * Reads an I/O module: 24 digital inputs (discrete inputs 0-23), 6 digital outputs (coils 0-5)
 * and 4 analog inputs (input registers 0-3). Its register map was written from the callers and
 * not checked against the device. Each read returns null when it fails.
 */
public class M7TIC{

  public static boolean[] readDecodeDigitalInputsState(String gateway, int unitid){
    return bits(user.modbusReadDiscreteInputs(gateway, unitid, 0, 24), 24);
  }

  public static boolean[] readDecodeDigitalOutputsState(String gateway, int unitid){
    return bits(user.modbusReadCoils(gateway, unitid, 0, 6), 6);
  }

  // unsigned raw values
  public static int[] readDecodeAnalogInputsState(String gateway, int unitid){
    byte[] data = Registers.input(gateway, unitid, 0, 4);
    if (data.length != 8) return null;
    int[] values = new int[4];
    for (int i = 0; i < 4; i++) values[i] = DPX3.toInteger(data, 2 * i);
    return values;
  }

  // the reply is function code, byte count, then the bits, LSB first
  private static boolean[] bits(byte[] reply, int n){
    int bytes = (n + 7) / 8;
    if (reply.length != bytes + 2 || (reply[1] & 0xFF) != bytes) return null;
    boolean[] values = new boolean[n];
    for (int i = 0; i < n; i++) values[i] = (reply[2 + i / 8] & (1 << (i % 8))) != 0;
    return values;
  }
}
