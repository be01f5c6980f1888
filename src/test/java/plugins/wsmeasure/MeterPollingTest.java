/*
 * Checks how meter polls book energy deltas into per-sensor tables and group totals, how an
 * uploaded CSV is imported, and that checkpoints write the database script. Tests run in order on
 * one database and on Polling's sensor cache. Test 1 sets the baselines test 2 builds on, and test
 * 3 adds 2024 rows. Registers are written in kWh while bookings read back in Wh. Scheduled CSV
 * import is removed, so it runs only when test 3 fires it.
 */
package plugins.wsmeasure;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MeterPollingTest {

  @BeforeAll
  static void start() throws Exception {
    Plant.start(regs(100, 200));
    // 10 plain, 11 water, 12 gas, 13 load -7, 14 nototals in group 5
    Plant.gatewayWithSensors("10:1:21:-1:5", "11:2:21:-3:-1", "12:3:21:-4:-1", "13:4:21:-7:-1", "14:5:21:-1:5");
    // Sensor 14 still books its own row, but group 5's total later equals only sensor 10's 2000
    // Wh, not 2000 + 3000.
    Plant.sql("update sensors set nototals = true where sensorid = 14");
    user.schedulerRemove("import", "csv");
  }

  /** Sensor 10 (unit 1) at a kWh, the others (units 2-5) at b kWh. */
  static String regs(int a, int b){
    String s = Plant.dpx3(1, a, 2);
    for (int u = 2; u <= 5; u++) s += Plant.dpx3(u, b, 2);
    return s;
  }

  static long booked() throws Exception {
    // Sums every row of sensor 10, so test 2 measures each booking as a difference.
    return Long.parseLong(Plant.row("select sum(meterhr) from ensdata where sensorid = 10")[0]);
  }

  @Test @Order(1)
  void startOnFreshDatabaseBooksDPX3MeterDelta() throws Exception {
    // The first meter poll sets the baseline, and the second books the rise. Unit 1 rises 102 -
    // 100 = 2 kWh, so 2000 Wh; the others rise 203 - 200, so 3000 Wh.
    user.schedulerEvent("poll_gw_1", "meter");
    Plant.registers(regs(102, 203));
    user.schedulerEvent("poll_gw_1", "meter");

    assertEquals("2000", Plant.row("select meterhr from ensdata where sensorid = 10")[0]);
    assertEquals("2000", Plant.row("select meterhr from endata where groupid = -2 and loadid = -1")[0]);
    assertEquals("2000", Plant.row("select meterhr from endata where groupid = 5")[0]);
    assertTrue(user.varGet("$energy.10").contains("\"delta\":\"2000\",\"meter\":\"102000\""));
    // Load -3 books into ensdatawater, load -4 into ensdatagas, and load -7 into an endata total
    // under groupid -7.
    assertEquals("3000", Plant.row("select meterhr from ensdatawater where sensorid = 11")[0]);
    assertEquals("3000", Plant.row("select meterhr from ensdatagas where sensorid = 12")[0]);
    assertEquals("3000", Plant.row("select meterhr from endata where groupid = -7 and loadid = -7")[0]);
    assertEquals("3000", Plant.row("select meterhr from ensdata where sensorid = 14")[0]);
  }

  @Test @Order(2)
  void sameBucketAddsAndBaselineResets() throws Exception {
    // kWh read, then Wh booked; -1 sets the last reading's time 20 minutes back
    long[][] steps = {{103, 1000}, {50, 0}, {51, 1000}, {0, 0}, {52, 1000}, {10052, 10000000}, {20053, 0},
        {20054, 1000}, {-1}, {20054, 0}, {-1}, {20055, 1000}, {-1}, {-1}, {20056, 0}, {20057, 1000}};
    // Observed rules: 103 → 51 books 0, because a drop resets the baseline. A 0 reading is
    // skipped, so 51 → 52 still books 1000. A jump of 10000 kWh is booked but one of 10001 is not.
    // One 20-minute gap still books the 1 kWh rise, while after 40 minutes 20055 → 20056 books 0
    // and only the next rise counts.
    for (long[] s : steps){
      // metertime is the cached time of the last reading in milliseconds; subtracting 1200000 ages
      // it by 20 minutes.
      if (s[0] < 0){ Polling.sensorCache.get(10).metertime -= 1200000; continue; }
      long before = booked();
      Plant.registers(regs((int)s[0], 203));
      user.schedulerEvent("poll_gw_1", "meter");
      assertEquals(s[1], booked() - before, "at " + s[0] + " kWh");
      // Both readings so far fall in one time bucket, so the second adds to the existing row
      // instead of inserting another.
      if (s[0] == 103) assertEquals("1", Plant.row("select count(*) from ensdata where sensorid = 10")[0]);
    }
  }

  @Test @Order(3)
  void csvImportThenCheckpoints() throws Exception {
    File up = new File("userdata/upload");
    up.mkdirs();
    // Accepted rows use "yyyy-MM-dd HH:mm" with ';' or ',' and a whole number. Rejected rows have
    // seconds, slashes, a decimal value or an extra column.
    String[] ok = {"2024-03-05 10:37;500", "2024-03-05 10:44,250"};
    String[] err = {"2024-03-05 10:37:00;5", "2024/03/05 10:37;5", "2024-03-05 10:50;1.5", "2024-03-05 10:50;5;6"};
    Files.writeString(new File(up, "10_energy.csv").toPath(), String.join("\n", "time;energy", ok[0], err[0], err[1], ok[1], err[2], err[3]) + "\n");
    user.schedulerEvent("import", "csv");

    // Good and bad rows go to separate files under the same header with CRLF endings, and the
    // upload is deleted.
    assertEquals("time;energy\r\n" + String.join("\r\n", ok), Files.readString(new File(up, "10_energy_ok.csv").toPath()));
    assertEquals("time;energy\r\n" + String.join("\r\n", err), Files.readString(new File(up, "10_energy_err.csv").toPath()));
    assertFalse(new File(up, "10_energy.csv").exists());
    // 10:37 and 10:44 fall into the 10:30 bucket: 500 + 250 = 750 Wh.
    assertEquals("750", Plant.row("select meterhr from ensdata where sensorid = 10 and lyear = 2024 and lmonth = 3 and lday = 5 and lhour = 10 and lmin = 30")[0]);
    // 1500 matches the two totals test 1 showed for sensor 10 (groupid -2 and group 5), 750 each.
    assertEquals("1500", Plant.row("select sum(meterhr) from endata where lyear = 2024")[0]);

    Path script = Path.of("database/wsmeasure.script");
    // Imported rows reach the script only after a checkpoint; the defrag checkpoint below is
    // checked the same way with a fresh thdata row.
    assertFalse(Files.readString(script).contains("INSERT INTO ENSDATA VALUES(10,2024"));
    user.schedulerEvent("checkpoint", "plain");
    assertTrue(Files.readString(script).contains("INSERT INTO ENSDATA VALUES(10,2024,3,5,10,30,"));
    Plant.sql("insert into thdata (sensorid, ltime) values (77, current_timestamp)");
    user.schedulerEvent("checkpoint", "defrag");
    assertTrue(Files.readString(script).contains("INSERT INTO THDATA VALUES(77,"));
  }
}
