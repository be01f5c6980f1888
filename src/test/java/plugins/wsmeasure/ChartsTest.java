/*
 * Exercises chart sampling, the JSON data requests, consolidation, and the administration and
 * live-sensor requests against a plant with one gateway and four sensors. Setup starts unit 1 with
 * energy and live registers and removes the scheduled data polling. Each test therefore samples
 * only when it fires the "data"/"polling" event itself. Tests create charts and their rows
 * directly in SQL, then send "chartsreload" so the plug-in picks the charts up before polling. The
 * database is shared across tests, so each test uses its own chart ids.
 */
package plugins.wsmeasure;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChartsTest {

  @BeforeAll
  static void start() throws Exception {
    // Only unit 1 gets registers, so sensor 11 at address 2 has nothing to read.
    Plant.start(Plant.dpx3(1, 100, 2) + Plant.live(1));
    // 11: DPX3 on a unit without registers, 12: a model without live reads, 13: DPX3 inverted
    Plant.gatewayWithSensors("10:1:21:-1:-1", "11:2:21:-1:-1", "12:1:20:-1:-1", "13:1:21:-1:-1");
    // The "#inv" suffix on sensor 13's subaddress is what readSensorInvertedPowerFlipsSign relies
    // on to see P and Q negated.
    Plant.sql("update sensors set subaddress = '1:1#inv' where sensorid = 13");
    // With the periodic data polling gone, rows appear only on explicit poll() calls, so counts
    // per interval can be asserted.
    user.schedulerRemove("data", "polling");
    user.schedulerEvent("poll_gw_1", "status");
    poll();
  }

  @Test
  void samplesAfterReloadOncePerIntervalAndRejectsOutOfRangeOrFailedReads() throws Exception {
    // Columns follow the chart helper: chart 1 reads I1 of sensor 10 every 10 s in range 0..100.
    // Chart 2 reads I2 with an upper range of 10.5. Chart 3 uses the register-less sensor 11, and
    // chart 4 uses the model-20 sensor 12.
    chart("1, 10, 'I1', 10, 1, true, 0, 100");
    chart("2, 10, 'I2', 10, 1, true, 0, 10.5");
    chart("3, 11, 'I1', 10, 1, true, null, null");
    chart("4, 12, 'I1', 10, 1, true, null, null");
    // Charts inserted after the last reload are not sampled yet: nothing is stored, and
    // chartstatus answers -1 until "chartsreload".
    poll();
    assertNull(Plant.row("select * from chartsdata where chartid = 1"));
    assertEquals("-1", req("chartstatus", "1"));
    req("chartsreload", "");
    // Two polls back to back fall inside one 10 s interval, so exactly one row is expected.
    poll();
    poll();
    assertArrayEquals(new String[]{"10.0E0", "1"}, Plant.row("select max(value), count(*) from chartsdata where chartid = 1"));
    assertEquals("0", req("chartstatus", "1"));
    // Charts 2, 3 and 4 store nothing and report status 2, covering a value above chart 2's 10.5
    // limit and failed reads from sensors 11 and 12.
    assertNull(Plant.row("select * from chartsdata where chartid in (2, 3, 4)"));
    for (String id : new String[]{"2", "3", "4"}) assertEquals("2", req("chartstatus", id), id);
  }

  @Test
  void latePollsMarkChartSlow() throws Exception {
    chart("5, 10, 'I3', 1, 1, true, null, null");
    req("chartsreload", "");
    // The first poll is immediate and the next three come 1.4 s apart, each longer than the 1 s
    // interval. Every poll therefore stores a row (4 in all), and the chart's status turns to 1.
    for (int i = 0; i < 4; i++){
      if (i > 0) Thread.sleep(1400);
      poll();
    }
    assertEquals("4", Plant.row("select count(*) from chartsdata where chartid = 5")[0]);
    assertEquals("1", req("chartstatus", "5"));
  }

  @Test
  void liveJsonFillsPresentAndPastSlots() throws Exception {
    // Chart 6 has a 3600 s interval, an 800-day lifetime and enabled set false, and its rows are
    // all inserted by hand below.
    chart("6, 10, 'I1', 3600, 800, false, null, null");
    long now = System.currentTimeMillis(), hourAgo = now - 3600000, dayAgo = now - 86400000;
    // Going back the current day-of-month plus one day lands in the previous month; on the 15th it
    // moves 16 days back.
    long monthAgo = now - 86400000L * (at(now, Calendar.DAY_OF_MONTH) + 1);
    Calendar c = Calendar.getInstance();
    c.add(Calendar.YEAR, -1);
    // The two rows from the last milliseconds share the present minute and average (20+30)/2 = 25.
    // The others each land in one past slot.
    long[] t = {now - 1, now - 2, hourAgo, dayAgo, monthAgo, c.getTimeInMillis()};
    int[] v = {20, 30, 10, 40, 60, 50};
    for (int i = 0; i < t.length; i++) row(6, t[i], v[i]);
    reloadAndPoll();
    JSONObject j = new JSONObject(req("datalive", "0,6"));
    // Slot indexes differ per series. Hour uses the minute, day uses HOUR_OF_DAY / 2 (a row at
    // 17:xx is slot 8), month uses the day minus one, and year uses the zero-based Calendar.MONTH.
    assertEquals("25", slot(j, "hour", "present", at(now, Calendar.MINUTE)));
    assertEquals("10", slot(j, "hour", "past", at(hourAgo, Calendar.MINUTE)));
    assertEquals("40", slot(j, "day", "past", at(dayAgo, Calendar.HOUR_OF_DAY) / 2));
    assertEquals("60", slot(j, "month", "past", at(monthAgo, Calendar.DAY_OF_MONTH) - 1));
    assertEquals("50", slot(j, "year", "past", at(now, Calendar.MONTH)));
    // The reply's timestamp is the newest row's time, now - 1.
    assertEquals(now - 1, j.getLong("timestamp"));
    // Passing that newest timestamp back as the first parameter yields a datalogger of the text
    // "null".
    assertTrue(req("datalive", (now - 1) + ",6").contains("\"datalogger\":\"null\""));
  }

  @Test
  void browserJsonAveragesPerSlotAtEachResolution() throws Exception {
    // The 36500-day lifetime keeps the 2024 rows, and range 0..100 comes back as rangemin and
    // rangemax.
    chart("7, 10, 'I1', 86400, 36500, false, 0, 100");
    String[] t = {"2024-03-15 10:25:30", "2024-03-15 10:25:40", "2024-03-15 13:00:00", "2025-01-01 00:00:00"};
    int[] v = {5, 7, 9, 1};
    for (int i = 0; i < t.length; i++) row(7, Timestamp.valueOf(t[i]).getTime(), v[i]);
    reloadAndPoll();
    // In the minute view from 10:00, slot 25 averages the two 10:25 rows: (5+7)/2 = 6.
    assertEquals("6", browser("minute,20240315,1000", 25));
    // In the hour view from midnight, slot 10 holds the same 6 and slot 13 holds the 13:00 value
    // 9.
    assertEquals("6", browser("hour,20240315,0000", 10));
    assertEquals("9", browser("hour,20240315,0000", 13));
    // In the day view, slot 14 is the 15th and averages all three March rows: (5+7+9)/3 = 7. The
    // month view puts March in slot 2.
    assertEquals("7", browser("day,20240315,0000", 14));
    assertEquals("7", browser("month,20240315,0000", 2));
    // The year view from 2024 puts 2024 in slot 0 and 2025, with its single value 1, in slot 1.
    assertEquals("7", browser("year,20240101,0000", 0));
    assertEquals("1", browser("year,20240101,0000", 1));
    JSONObject j = new JSONObject(req("databrowser", "day,20240315,0000,7"));
    JSONObject d = j.getJSONObject("datalogger").getJSONObject("browser").getJSONObject("avg").getJSONObject("data");
    // start is the first stored row's time as yyyyMMddHHmmss, not the requested midnight.
    assertEquals("20240315102530 0 100", j.getString("start") + " " + d.getString("rangemin") + " " + d.getString("rangemax"));
  }

  @Test
  void consolidateDeletesRowsPastEachChartsLifetime() throws Exception {
    // Lifetimes of 2 and 5 days: chart 8 must lose its 3-day-old row and keep the 1-day-old one,
    // while chart 9 keeps its 3-day-old row.
    chart("8, 10, 'I1', 3600, 2, false, null, null");
    chart("9, 10, 'I1', 3600, 5, false, null, null");
    long now = System.currentTimeMillis();
    row(8, now - 3 * 86400000L, 1);
    row(8, now - 86400000L, 2);
    row(9, now - 3 * 86400000L, 3);
    reloadAndPoll();
    user.schedulerEvent("data", "consolidate");
    assertArrayEquals(new String[]{"2.0E0", "1"}, Plant.row("select max(value), count(*) from chartsdata where chartid = 8"));
    assertEquals("1", Plant.row("select count(*) from chartsdata where chartid = 9")[0]);
  }

  @Test
  void administrationRequests() throws Exception {
    chart("30, 10, 'P', 10, 300, false, null, null"); // 2592000 rows of the 5000000 budget
    reloadAndPoll();
    assertEquals("-1", req("chartstatus", "999"));
    // 2592000 of 5000000 rows is 51.84%, reported rounded as 52.
    assertEquals("52", req("chartstorage", "30"));
    assertEquals("null", req("chartstorage", "999"));
    // The parameters are chartid, interval and lifetime. A new chart at 10 s for 365 days adds
    // 3153600 rows, which together with chart 30's 2592000 exceeds 5000000. At 30 days it adds
    // only 259200.
    assertEquals("true", req("chartoverflow", ",10,365"));
    assertEquals("false", req("chartoverflow", ",10,30"));
    assertEquals("false", req("chartoverflow", "30,,"));
    // For chart 30 itself, 365 days at 10 s fits, but at 1 s it needs 31536000 rows. A chart id
    // with an empty lifetime throws.
    assertEquals("false", req("chartoverflow", "30,10,365"));
    assertEquals("true", req("chartoverflow", "30,1,365"));
    assertThrows(IllegalArgumentException.class, () -> req("chartoverflow", "30,10,"));
    assertEquals("pow", req("datapointgroup", "P"));
    assertNull(req("datapointgroup", "X"));
    String dp = req("datapoints", "");
    // datapoints is a space-separated list of name:unit pairs, and PF has an empty unit.
    assertTrue(dp.startsWith("V1:V V2:V") && dp.contains(" I1:A ") && dp.contains(" PF: ") && dp.endsWith("THDIn:%"), dp);
  }

  @Test
  void readSensorAnswersDPX3GroupsOnly() throws Exception {
    assertEquals("10.0 24.0 0.59", sensor("10,vif", "I1") + " " + sensor("10,vif", "V1") + " " + sensor("10,vif", "F"));
    assertEquals("52.0 53.0 0.57", sensor("10,pow", "P") + " " + sensor("10,pow", "Q") + " " + sensor("10,pow", "PF"));
    assertEquals("42.0 51.0", sensor("10,thd", "THDI1") + " " + sensor("10,thd", "THDU23"));
    // A model without live reads, an unknown group and an unknown sensor all answer an empty
    // sensor object.
    for (String p : new String[]{"12,vif", "10,xyz", "99,vif"}) assertEquals("JSON:{\"sensor\":{}}", req("readsensor", p), p);
  }

  @Test
  void readSensorInvertedPowerFlipsSign() throws Exception {
    assertEquals("-52.0 -53.0 0.57", sensor("13,pow", "P") + " " + sensor("13,pow", "Q") + " " + sensor("13,pow", "PF"));
  }

  private static String req(String name, String param) throws Exception {
    return user.userRequest(null, name, param);
  }

  private static void poll(){
    user.schedulerEvent("data", "polling");
  }

  private static void reloadAndPoll() throws Exception {
    req("chartsreload", "");
    poll();
  }

  /** chartid, sensorid, datapoint, sampleintervalseconds, lifetimedays, enabled, rangelow, rangehigh */
  private static void chart(String values) throws Exception {
    // The values are spliced into the SQL text as given; the name is always 'c'.
    Plant.sql("insert into charts (name, chartid, sensorid, datapoint, sampleintervalseconds, lifetimedays, enabled, rangelow, rangehigh) values ('c', " + values + ")");
  }

  private static void row(int chart, long time, double value) throws Exception {
    Plant.sql("insert into chartsdata (chartid, ltime, value) values (?, ?, ?)", chart, new Timestamp(time), value);
  }

  /**
   * Reads one field in the JVM's default time zone, matching the local-time slots asserted above.
   */
  private static int at(long time, int field){
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(time);
    return c.get(field);
  }

  private static String slot(JSONObject j, String series, String when, int i){
    JSONObject s = j.getJSONObject("datalogger").getJSONObject(series).getJSONObject("avg").getJSONObject(when);
    // The -1 limit keeps trailing empty slots, so indexes stay aligned with slot positions.
    return s.getString("values").split(",", -1)[i];
  }

  private static String browser(String param, int i) throws Exception {
    // Every browser query is for chart 7.
    JSONObject j = new JSONObject(req("databrowser", param + ",7"));
    return j.getJSONObject("datalogger").getJSONObject("browser").getJSONObject("avg").getJSONObject("data").getString("values").split(",", -1)[i];
  }

  private static String sensor(String param, String key) throws Exception {
    String r = req("readsensor", param);
    assertTrue(r.startsWith("JSON:"), r);
    // Drops the five-character "JSON:" prefix and reads the key under the group named after the
    // comma.
    return new JSONObject(r.substring(5)).getJSONObject("sensor").getJSONObject(param.split(",")[1]).getString(key);
  }
}
