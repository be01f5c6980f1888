package plugins.wsmeasure;

/**
 * A chart value past its threshold, waiting to be sent.
 */
class Notification {
  int chartid;
  SensorCache sensor;
  double value;
  long timestampmillis;

  public Notification(int chartid, SensorCache sensor, double value, long timestampmillis){
    this.chartid = chartid;
    this.sensor = sensor;
    this.value = value;
    this.timestampmillis = timestampmillis;
  }
}
