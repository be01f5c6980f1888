package plugins.wsmeasure;

/**
 * Settings of one gateway plus its poll state. sensors is null until loaded, and set back to null
 * to have the next event reload it; eqsensormodel is -1 while unknown.
 */
class GatewayCache {
  int gatewayid;
  String name;
  String address;
  int rackid;
  int eqsensorid;
  boolean enabled;
  SensorCache[] sensors;
  int eqsensormodel;
  long syncframeintervalts;
  int error;

  public GatewayCache(int gatewayid, String name, String address, int rackid, int eqsensorid, boolean enabled){
    this.gatewayid = gatewayid;
    this.name = name;
    this.address = address;
    this.rackid = rackid;
    this.eqsensorid = eqsensorid;
    this.enabled = enabled;
    this.sensors = null;
    this.eqsensormodel = -1;
    this.syncframeintervalts = 0;
    this.error = 0;
  }
}
