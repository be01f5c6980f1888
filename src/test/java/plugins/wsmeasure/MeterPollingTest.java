package plugins.wsmeasure;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MeterPollingTest {

  @Test
  void startOnFreshDatabaseBooksDPX3MeterDelta() throws Exception {
    Plant.start(Plant.dpx3(1, 100, 2));
    Plant.gatewayWithSensors("10:1:21:-1:5");

    user.schedulerEvent("poll_gw_1", "meter");
    Plant.registers(Plant.dpx3(1, 102, 2));
    user.schedulerEvent("poll_gw_1", "meter");

    assertEquals("2000", Plant.row("select meterhr from ensdata where sensorid = 10")[0]);
    assertEquals("2000", Plant.row("select meterhr from endata where groupid = -2 and loadid = -1")[0]);
    assertEquals("2000", Plant.row("select meterhr from endata where groupid = 5")[0]);
    assertTrue(user.varGet("$energy.10").contains("\"delta\":\"2000\",\"meter\":\"102000\""));
  }
}
