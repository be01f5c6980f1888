/*
 * Holds one sensor's settings, passed in through the constructor, together with the state that
 * polling changes; every new sensor starts with no baseline, no breaker state and no error.
 */
package plugins.wsmeasure;

/**
 * Settings of one sensor plus its poll state. meter is the energy baseline, -1 until the first
 * reading; groupid holds the five group ids, a negative id meaning none.
 */
class SensorCache {
  int sensorid;
  int gatewayid;
  String gatewayname;
  String gatewayaddress;
  String name;
  int address;
  int interfaceaddress;
  /**
   * For model 21, a trailing "#inv" makes readSensor ask DPX3 for inverted power readings.
   */
  String subaddress;
  double scale;
  String unit;
  int modelid;
  int loadid;
  /**
   * Always five entries, in the order group1id to group5id.
   */
  int[] groupid;
  boolean enabled;
  boolean nototals;
  boolean noalerts;
  boolean priority;
  long meter;
  long metertime;
  /**
   * Boxed so that null can mean a state not read yet.
   */
  Integer breakerstate;
  int error;

  public SensorCache(int sensorid, int gatewayid, String gatewayname, String gatewayaddress, String name, int address,
                 int interfaceaddress, String subaddress, double scale, String unit, int modelid, int loadid,
                 int group1id, int group2id, int group3id, int group4id, int group5id,
                 boolean enabled, boolean nototals, boolean noalerts, boolean priority){
    this.sensorid = sensorid;
    this.gatewayid = gatewayid;
    this.gatewayname = gatewayname;
    this.gatewayaddress = gatewayaddress;
    this.name = name;
    this.address = address;
    this.interfaceaddress = interfaceaddress;
    this.subaddress = subaddress;
    this.scale = scale;
    this.unit = unit;
    this.modelid = modelid;
    this.loadid = loadid;
    this.groupid = new int[]{group1id, group2id, group3id, group4id, group5id};
    this.enabled = enabled;
    this.nototals = nototals;
    this.noalerts = noalerts;
    this.priority = priority;
    this.meter = -1;
    this.metertime = 0;
    this.breakerstate = null;
    this.error = 0;
  }
}
