package plugins.wsmeasure;

/**
 * The saved frame-interval settings (ms) for the Modbus gateways: "modbusgwframeinterval!" for
 * all, and "modbusgwframeintervalgreenup!" for a gateway with a GreenUp meter.
 */
public class ModbusGatewaySettings{

  public static boolean isSyncFrameIntervalEnabled(){
    return setting("modbusgwframeinterval!") != null;
  }

  // the greenup value when asked and set, else the common one (unboxing throws when that is unset)
  public static int getFrameIntervalForGateways(boolean hasGreenUp){
    Integer interval = hasGreenUp ? setting("modbusgwframeintervalgreenup!") : null;
    return interval != null ? interval : setting("modbusgwframeinterval!");
  }

  // null when unset or not a number
  private static Integer setting(String name){
    try{
      return Integer.valueOf(user.varGet(name).trim());
    } catch (Exception ex) { return null; }
  }
}
