package plugins.wsmeasure;

import java.util.Hashtable;

/**
 * Reads power factor controllers: the "X2" family (models 124 and 125, the 3/2 and 5/2, and
 * model 126, the 8/2) and the "8" (model 127). Its register map was written from the callers and
 * not checked against the device. All values are holding registers, one word each.
 */
public class ALPTEC{

  public static int getNumberOfStepsByModel(int modelid){
    switch (modelid){
      case 124: return 3;
      case 125: return 5;
      case 126: case 127: return 8;
    }
    return 0;
  }

  // THD of voltage and current, tenths of a percent
  public static byte[] readTHDX2(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0100, 2);
  }

  public static Hashtable<String, Integer> decodeTHDX2(byte[] data){
    return Registers.words(data, false, "THDV", "THDI");
  }

  // THD of current and voltage, tenths of a percent
  public static byte[] readTHD8(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0040, 2);
  }

  public static Hashtable<String, Integer> decodeTHD8(byte[] data){
    return Registers.words(data, false, "THDI", "THDV");
  }

  // power factor, hundredths, sign-magnitude
  public static byte[] readPowerX2(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0110, 1);
  }

  public static Hashtable<String, Integer> decodePowerX2(byte[] data){
    return Registers.words(data, true, "PF");
  }

  // power factor, thousandths, two's complement
  public static byte[] readPower8(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0042, 1);
  }

  // PF in hundredths
  public static Hashtable<String, Integer> decodePower8(byte[] data){
    Hashtable<String, Integer> values = new Hashtable<String, Integer>();
    if (data.length == 2) values.put("PF", (short)DPX3.toInteger(data, 0) / 10);
    return values;
  }

  // highest voltage and current recorded
  public static byte[] readMaxBaseX2(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0120, 2);
  }

  public static Hashtable<String, Integer> decodeMaxBaseX2(byte[] data){
    return Registers.words(data, false, "VMAX", "IMAX");
  }

  // highest voltage THD, current THD (tenths of a percent) and temperature (degrees C) recorded
  public static byte[] readMaxExtX2(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0130, 3);
  }

  public static Hashtable<String, Integer> decodeMaxExtX2(byte[] data){
    return Registers.words(data, false, "THDVMAX", "THDIMAX", "TMAX");
  }

  // highest voltage, current, voltage THD, current THD and temperature recorded
  public static byte[] readMaxExt8(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0050, 5);
  }

  public static Hashtable<String, Integer> decodeMaxExt8(byte[] data){
    return Registers.words(data, false, "VMAX", "IMAX", "THDVMAX", "THDIMAX", "TMAX");
  }

  /**
   * Three blocks of one word per step, room for 16 steps each: states at 0x0200, switchings at
   * 0x0210, hours in service at 0x0220.
   */
  public static byte[] readSteps3252(String gateway, int unitid, int steps){
    if (steps < 1 || steps > 16) return new byte[0];
    return Registers.join(Registers.holding(gateway, unitid, 0x0200, steps),
        Registers.holding(gateway, unitid, 0x0210, steps), Registers.holding(gateway, unitid, 0x0220, steps));
  }

  // the step count follows from the length: three words per step
  public static Hashtable<String, Integer[]> decodeSteps3252(byte[] data){
    int n = data.length / 6;
    return steps(data, n, 1, 0, n, 2 * n);
  }

  // 8 steps from 0x0300, three words each: state, switchings, hours in service
  public static byte[] readSteps82(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0300, 24);
  }

  public static Hashtable<String, Integer[]> decodeSteps82(byte[] data){
    return steps(data, 8, 3, 0, 1, 2);
  }

  // 8 steps from 0x0060: 8 switchings, 8 hours in service, 8 states
  public static byte[] readSteps8(String gateway, int unitid){
    return Registers.holding(gateway, unitid, 0x0060, 24);
  }

  public static Hashtable<String, Integer[]> decodeSteps8(byte[] data){
    return steps(data, 8, 1, 16, 0, 8);
  }

  /**
   * Step i's state, switchings and hours are the words at sr, sn and st plus i * stride. Empty
   * when data is shorter than n steps of three words.
   */
  private static Hashtable<String, Integer[]> steps(byte[] data, int n, int stride, int sr, int sn, int st){
    Hashtable<String, Integer[]> values = new Hashtable<String, Integer[]>();
    if (n < 1 || data.length < n * 6) return values;
    Integer[] r = new Integer[n], c = new Integer[n], t = new Integer[n];
    for (int i = 0; i < n; i++){
      r[i] = DPX3.toInteger(data, 2 * (sr + i * stride));
      c[i] = DPX3.toInteger(data, 2 * (sn + i * stride));
      t[i] = DPX3.toInteger(data, 2 * (st + i * stride));
    }
    values.put("SR", r);
    values.put("SN", c);
    values.put("ST", t);
    return values;
  }
}
