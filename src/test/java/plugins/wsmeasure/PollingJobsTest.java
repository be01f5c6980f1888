/*
 * Drives each poll_gw_1 job by hand — std, thd, status, eq, pf, syncframeinterval and meter — and
 * checks what it stores or publishes, then the cache lookups and gateway requests. Setup restarts
 * gateway 1 with 20 as its fifth argument and removes every scheduled job of the gateway, so only
 * fired events run. Tests are ordered: regs rewrites the registers, later tests rely on device and
 * cache state from earlier ones, and the last deletes the gateway.
 */
package plugins.wsmeasure;

import static org.junit.jupiter.api.Assertions.*;

import com.hsyco.Configuration;
import devices.ModbusDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PollingJobsTest {

  @BeforeAll
  static void start() throws Exception {
    Plant.start(regs(2, 9));
    user.statusPollTime = 3600;
    // 20 DPX3 (also the eq sensor), 21 M7TIC, 22 ALPTEC 3.2
    Plant.gatewayWithSensors("20:1:21:-1:-1", "21:2:90:-1:-1", "22:3:124:-1:-1");
    Polling.gatewayStart(1, "gw1", Plant.gateway, 0, 20, true);
    // no background polls: each test fires its own events
    for (String n : new String[]{"meter", "std", "thd", "status", "pf", "eq", "syncframeinterval"}) user.schedulerRemove("poll_gw_1", n);
  }

  /** DPX3 unit 1 with breaker bits and THD registers 1..10 but THDU31 (0x5028) as given, M7TIC unit 2, ALPTEC unit 3, the gateway's unit 247. */
  static String regs(int bits, int thdu31){
    // Unit 4 at 1 kWh with breaker bits 1 serves sensor 23, which test 8 adds.
    StringBuilder b = new StringBuilder(Plant.dpx3(1, 100, bits) + Plant.dpx3(4, 1, 1));
    // These pairs hold 3 and 4 as 32-bit values. With 100 kWh and the 7 at 0x503A/B, std stores
    // the words 100, 7, 3, 4.
    b.append("1 input 0x5036 0\n1 input 0x5037 3\n1 input 0x503C 0\n1 input 0x503D 4\n");
    // Index 8 is 0x5028, the THDU31 register the eq test varies.
    for (int i = 0; i < 10; i++) b.append("1 input " + (0x5020 + i) + " " + (i == 8 ? thdu31 : i + 1) + "\n");
    // M7TIC unit 2 gets every third discrete input set, coil 1 set, and inputs 40000 to 40003.
    for (int i = 0; i < 24; i++) b.append("2 discrete " + i + " " + (i % 3 == 0 ? 1 : 0) + "\n");
    for (int i = 0; i < 6; i++) b.append("2 coil " + i + " " + (i == 1 ? 1 : 0) + "\n");
    for (int i = 0; i < 4; i++) b.append("2 input " + i + " " + (40000 + i) + "\n");
    for (int a : new int[]{0x120, 0x121, 0x130, 0x131, 0x132, 0x200, 0x201, 0x202, 0x210, 0x211, 0x212, 0x220, 0x221, 0x222}) b.append("3 holding " + a + " 1\n");
    return b + "3 holding 0x0110 0x805F\n3 holding 0x0100 12\n3 holding 0x0101 34\n247 holding 0x0010 100\n";
  }

  static void event(String name){
    user.schedulerEvent("poll_gw_1", name);
  }

  static String one(String sql) throws Exception {
    String[] r = Plant.row(sql);
    return r == null ? null : r[0];
  }

  @Test @Order(1)
  void standardDataAndThd() throws Exception {
    event("std");
    event("thd");
    // The raw column is the registers' hex: 00000064 is 100.
    assertEquals("00000064000000070000000300000004", one("select raw from stdata where sensorid = 20"));
    assertNull(one("select raw from stdata where sensorid = 21"));
    assertEquals("000100020003000400050006000700080009000a", one("select raw from thdata where sensorid = 20"));

    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setOut(new PrintStream(log, true));
    Configuration.eventsLog = true;
    // Restored in finally so a failing event cannot leave stdout captured or events logging on.
    try { event("std"); } finally { Configuration.eventsLog = false; System.setOut(out); }
    String line = log.toString().lines().filter(l -> l.contains("LOGGER [gw1/1] -- ")).findFirst().orElse("");
    // 100 kWh logs as Ea=100000, and the 3 at 0x5036/37 logs as Ea-=3000.
    assertTrue(line.contains("Ea=100000 ") && line.contains("Ea-=3000 "), log.toString());
  }

  @Test @Order(2)
  void breakerAndM7ticStatus() throws Exception {
    // Bits map to breaker state: 2 gives "1", 1 gives "0", 6 gives "fault", and 0 gives "" and
    // raises the error flag. The error flag stays unset until that error and is cleared again by
    // the final valid read.
    int[] bits = {2, 1, 6, 0, 2};
    String[] want = {"1", "0", "fault", "", "1"};
    for (int i = 0; i < bits.length; i++){
      Plant.registers(regs(bits[i], 9));
      event("status");
      assertEquals(want[i], user.varGet("$xbreaker.s.20"));
      assertEquals(want[i], user.uiGet("xbreaker.s20", "value"));
      assertEquals(i == 3 ? "true" : i == 4 ? "false" : null, user.uiGet("xerr.s20", "flag"));
    }
    // Names are 1-based. din.22 is discrete 21, which is set because 21 % 3 == 0; dout.2 is coil
    // 1; ain.4 is input 3, so 40003.
    String[] names = {"din.1", "din.2", "din.22", "din.24", "dout.1", "dout.2", "ain.1", "ain.4"};
    String[] values = {"1", "0", "1", "0", "0", "1", "40000", "40003"};
    for (int i = 0; i < names.length; i++) assertEquals(values[i], user.varGet("$state.s.21." + names[i]), names[i]);
  }

  @Test @Order(3)
  void powerQualityThdError() throws Exception {
    // 79 at THDU31 stores thderror FALSE, while 80 stores a row with it true.
    Plant.registers(regs(2, 79));
    event("eq");
    assertEquals("FALSE", one("select thderror from eqdata where sensorid = 20"));
    Plant.registers(regs(2, 80));
    event("eq");
    assertEquals("1", one("select count(*) from eqdata where thderror"));
  }

  @Test @Order(4)
  void powerFactor() throws Exception {
    event("pf");
    event("pf");
    // Two pf polls on sensor 22 add up to -190 over 2 samples, and $pf.22 shows the mean -95.
    assertArrayEquals(new String[]{"-190", "2"}, Plant.row("select meterhr, samples from pfsdata where sensorid = 22"));
    assertTrue(user.varGet("$pf.22").contains("\"pf\":\"-95\""));
  }

  static int frameInterval(){
    byte[] r = user.modbusReadHoldingRegisters(Plant.gateway, 247, 0x0010, 1);
    return DPX3.toInteger(r, 2);
  }

  @Test @Order(5)
  void frameIntervalSync() throws Exception {
    // The setting is still unset, so the gateway's 100 stays. After setting 250, the next due sync
    // writes it.
    tenMinutesPass();
    event("syncframeinterval");
    assertEquals(100, frameInterval());
    user.varSet("modbusgwframeinterval!", "250");
    tenMinutesPass();
    event("syncframeinterval");
    assertEquals(250, frameInterval());
    user.varSet("modbusgwframeinterval!", "300");
    // Without ten minutes passing, the changed 300 is not written until the next due sync.
    event("syncframeinterval");
    assertEquals(250, frameInterval());
    tenMinutesPass();
    event("syncframeinterval");
    assertEquals(300, frameInterval());
  }

  /** The plug-in's timers, as "group/name" keys. */
  static String schedules() throws Exception {
    Field f = user.class.getDeclaredField("schedules");
    f.setAccessible(true);
    return ((Map<?, ?>) f.get(null)).keySet().toString();
  }

  /** Moves the gateway's last frame-interval check ten minutes back, whatever the machine's uptime. */
  static void tenMinutesPass(){
    // The check time is on the nanoTime clock, so it is moved 601 s back from now rather than set
    // to a fixed value.
    Polling.searchGatewayCache(Plant.gateway).syncframeintervalts = System.nanoTime() - 601 * 1000000000L;
  }

  @Test @Order(6)
  void errorFlags() throws Exception {
    // Stopping the device makes the meter and pf polls fail so the gateway and sensor error flags
    // rise; a new device on the same port clears them.
    Plant.device.stop();
    // the listening socket closes asynchronously: wait until it refuses
    for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50))
      try (Socket s = new Socket("127.0.0.1", Plant.device.getPort())) { } catch (IOException e) { break; }
    event("meter");
    event("pf");
    assertEquals("true", user.uiGet("xerr.g1", "flag"));
    assertEquals("true", user.uiGet("xerr.s22", "flag"));
    Plant.device = new ModbusDevice(Plant.device.getPort(), Plant.REGISTERS);
    Plant.device.start();
    event("meter");
    event("pf");
    assertEquals("false", user.uiGet("xerr.g1", "flag"));
    assertEquals("false", user.uiGet("xerr.s22", "flag"));

    assertNull(user.uiGet("xerr.datalogger", "flag"));
    // Sensor 20 already has a thdata row from test 1, so the unique constraint makes the next thd
    // write fail and raises the datalogger error flag.
    Plant.sql("alter table thdata add constraint nowrite unique (sensorid)");
    event("thd");
    Plant.sql("alter table thdata drop constraint nowrite");
    assertEquals("true", user.uiGet("xerr.datalogger", "flag"));
  }

  @Test @Order(7)
  void publicLookups(){
    // Sensors are looked up by gateway address and unit: unit 3 is sensor 22, and unknown units or
    // addresses give null.
    assertEquals(22, Polling.searchSensorCache(Plant.gateway, 3).sensorid);
    assertNull(Polling.searchSensorCache(Plant.gateway, 9));
    assertEquals(1, Polling.searchGatewayCache(Plant.gateway).gatewayid);
    assertNull(Polling.searchGatewayCache("127.0.0.1:1"));
    SensorCache s = Polling.sensorGet(22);
    assertEquals(124, s.modelid);
    assertEquals(3, s.address);
    assertNull(Polling.sensorGet(99));
  }

  @Test @Order(8)
  void gatewayAdministration() throws Exception {
    // A sensor added only to the table is ignored by status polls until "gatewaysensorsupdate"
    // reloads the gateway's sensors.
    Plant.sql("insert into sensors (sensorid, gatewayid, name, address, modelid) values (23, 1, 's23', 4, 21)");
    event("status");
    assertNull(user.varGet("$xbreaker.s.23"));
    assertEquals("ok", user.userRequest(null, "gatewaysensorsupdate", "1"));
    event("status");
    assertEquals("0", user.varGet("$xbreaker.s.23"));

    // started with a 1 s status schedule, the breaker is polled in the background until stopped
    user.statusPollTime = 1;
    // The "x" marker shows when a background status poll has run; the wait is capped at 5 s.
    user.varSet("$xbreaker.s.20", "x");
    user.userRequest(null, "gatewaystart", "1");
    for (long end = System.currentTimeMillis() + 5000; "x".equals(user.varGet("$xbreaker.s.20")) && System.currentTimeMillis() < end;) Thread.sleep(100);
    assertEquals("1", user.varGet("$xbreaker.s.20"));
    user.userRequest(null, "gatewaystop", "1");
    assertFalse(schedules().contains("poll_gw_1/"), schedules());
    // Breaker bits 1 would publish "0". After stopping and waiting 2.5 s, the value is still "1",
    // so no poll ran.
    Plant.registers(regs(1, 9));
    Thread.sleep(2500);
    assertEquals("1", user.varGet("$xbreaker.s.20"));

    // Deleting the gateway also drops it from the cache.
    user.userRequest(null, "gatewaydelete", "1");
    assertNull(Polling.searchGatewayCache(Plant.gateway));
  }
}
