/*
 * Holds one chart's settings and polling state for a single datapoint, plus a static table giving
 * each datapoint's group and unit. The constructor takes the group from that table and starts with
 * no poll timestamp and STATUS_UNDEF. slow(boolean) moves slowcounter up or down, and slow() turns
 * it into a flag that only changes after several polls in a row.
 */
package plugins.wsmeasure;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

class ChartsCache {
  //--- Constants ---------------------------------------------------------------  
  public static final int STATUS_UNDEF      =   -1;
  public static final int STATUS_SUCCESS    =    0;
  public static final int STATUS_SLOW       =    1;
  public static final int STATUS_ERROR      =    2;
  //--- Data members ------------------------------------------------------------
  // entries are "datapoint:group:unit"
  private static final String[] datapointMap = new String[]{
            "V1:vif:V" , "V2:vif:V"  , "V3:vif:V"  , "U12:vif:V",  "U23:vif:V" , "U31:vif:V",
            "I1:vif:A" , "I2:vif:A"  , "I3:vif:A"  , "In:vif:A" ,  "Ig:vif:mA" , "F:vif:Hz" ,
            "P:pow:kW" , "P1:pow:kW" , "P2:pow:kW" , "P3:pow:kW",             
             "Q:pow:kvar", "Q1:pow:kvar", "Q2:pow:kvar", "Q3:pow:kvar",
            "PF:pow:", "PF1:pow:", "PF2:pow:", "PF3:pow:",   
            "S:pow:kVA", "S1:pow:kVA", "S2:pow:kVA", "S3:pow:kVA",             
           "THDU12:thd:%" , "THDU23:thd:%" , "THDU31:thd:%", "THDV1:thd:%", "THDV2:thd:%", "THDV3:thd:%",
	   "THDI1:thd:%"  , "THDI2:thd:%"  , "THDI3:thd:%" , "THDIn:thd:%"};
  
  int chartid;
  int sensorid;
  boolean enabled;
  String name;
  String datapoint;
  String group;
  int sampleintervalmillis;
  Double thresholdlow;
  Double thresholdhigh;
  Integer thresholdnotifications;
  long thresholdltime;
  Double rangelow;
  Double rangehigh;  
  Integer lifetimedays;  
  long polltimestampmillis;    
  int pollstatus;
  int slowcounter;

  public ChartsCache(int chartid, boolean enabled , String name, int sensorid, String datapoint, int sampleintervalmillis,   
                 Double thresholdlow, Double thresholdhigh, Double rangelow, Double rangehigh, Integer lifetimedays,
                 Integer thresholdnotifications, long thresholdltime ) throws Exception{                     
    this.chartid = chartid;
    this.enabled = enabled; 
    this.name = name;
    this.sensorid = sensorid;
    this.datapoint = new String(datapoint);
    // A datapoint missing from the table makes getDataPointGroup throw, so no object is built for
    // it.
    this.group = getDataPointGroup(datapoint);    
    this.sampleintervalmillis = sampleintervalmillis;
    this.thresholdlow = thresholdlow;
    this.thresholdhigh = thresholdhigh;
    this.rangelow = rangelow;
    this.rangehigh = rangehigh;
    this.lifetimedays = lifetimedays;
    this.thresholdnotifications = thresholdnotifications;
    this.thresholdltime = thresholdltime;
    this.polltimestampmillis = 0;
    this.pollstatus = STATUS_UNDEF; 
    this.slowcounter = 0;
  }
  
  /**
   * The first entry whose first field matches wins; for example "THDIn" gives "thd".
   */
  static String getDataPointGroup(String datapoint) throws Exception {     
     for (int i=0; i<datapointMap.length; i++){
       String[] parts = datapointMap[i].split(":", 3);
       if (parts[0].equals(datapoint)) return parts[1];       
     }
     throw new InvalidParameterException("Undefined group for: " + datapoint);
  }
  
  /**
   * Pairs are {datapoint, unit} in table order, with the group dropped; for example "Ig:vif:mA"
   * becomes {"Ig", "mA"}.
   */
  static List<String[]> getDatapointsList(){
    ArrayList<String[]> list = new ArrayList<String[]>();
    for (int i=0; i<datapointMap.length; i++){
       String[] parts = datapointMap[i].split(":", 3);
       String[] pair = new String[2];
       pair[0] = parts[0];
       pair[1] = parts[2];
       list.add(pair);       
     }
     return list;
  }

  boolean slow(){
      // Slow only above 3, so starting from zero it takes four more slow updates than non-slow
      // ones before this returns true.
      if (slowcounter > 3) return true;
      else  return false;
  }

  void slow(boolean isSlow){
    if (isSlow){   
       // The counter is bounded to 0..9, so from the cap six non-slow updates bring it down to 3,
       // where slow() turns false.
       if (slowcounter < 9) slowcounter++;       
    } else {
      if (slowcounter > 0) slowcounter--;              
    }
  }
  
}
