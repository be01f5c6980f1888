/*
 * Holds one double reading together with its poll and read times in milliseconds, all set by the
 * constructor.
 */
package plugins.wsmeasure;

class DataCache {
  double value;
  long polltimestampmillis;
  long readtimestampmillis;
  
  public DataCache(double value, long polltimestampmillis, long readtimestampmillis){     
    this.value = value;
    this.polltimestampmillis = polltimestampmillis;
    this.readtimestampmillis = readtimestampmillis;
  }
}
