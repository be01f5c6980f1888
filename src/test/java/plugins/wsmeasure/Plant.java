package plugins.wsmeasure;

import devices.ModbusDevice;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The tests' plant: the plug-in started by its own startup on a fresh database in the test's
 * folder, and the Modbus device stand-in serving registers.txt as the gateway.
 */
class Plant {
  static final File REGISTERS = new File("registers.txt");
  static ModbusDevice device;
  static String gateway;
  private static long registersTime = System.currentTimeMillis();

  static void start(String registerLines) throws Exception {
    new File("vars.properties").delete();
    for (String dir : new String[]{"database", "userdata", ".tmp"}) user.delete(new File(dir));
    registers(registerLines);
    device = new ModbusDevice(0, REGISTERS);
    device.start();
    gateway = "127.0.0.1:" + device.getPort();
    user.startup();
  }

  /** Rewrites the device's registers; the device sees the change by the file's time. */
  static void registers(String lines) throws Exception {
    Files.writeString(REGISTERS.toPath(), lines);
    REGISTERS.setLastModified(registersTime += 2000);
  }

  /** A gateway with id 1 on the device, and its sensors as "sensorid:address:modelid:loadid:group1id" */
  static void gatewayWithSensors(String... sensors) throws Exception {
    sql("insert into gateways (gatewayid, name, address) values (1, 'gw1', ?)", gateway);
    for (String s : sensors){
      String[] f = s.split(":");
      sql("insert into sensors (sensorid, gatewayid, name, address, modelid, loadid, group1id) values (?, 1, ?, ?, ?, ?, ?)",
          Integer.parseInt(f[0]), "s" + f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]));
    }
    Polling.gatewayStart(1, "gw1", gateway, 0, -1, true);
  }

  /** DPX3 registers of one unit: breaker inputs and the energy counters in kWh. */
  static String dpx3(int unit, int eaKwh, int breakerBits){
    return unit + " input 0x5034 " + (eaKwh >> 16) + "\n" + unit + " input 0x5035 " + (eaKwh & 0xFFFF) + "\n"
        + unit + " input 0x503A 0\n" + unit + " input 0x503B 7\n"
        + unit + " discrete 0x4000 " + (breakerBits & 1) + "\n" + unit + " discrete 0x4001 " + (breakerBits >> 1 & 1) + "\n"
        + unit + " discrete 0x4002 " + (breakerBits >> 2 & 1) + "\n";
  }

  /** DPX3 live registers of one unit (vif, pow, thd: input 0x5000-0x5033), each its offset + 10. */
  static String live(int unit){
    StringBuilder sb = new StringBuilder();
    for (int a = 0; a < 0x34; a++) sb.append(unit + " input " + (0x5000 + a) + " " + (a + 10) + "\n");
    return sb.toString();
  }

  static void sql(String sql, Object... params) throws Exception {
    PreparedStatement stmt = prepare(sql, params);
    stmt.execute();
    stmt.close();
  }

  /** The first row's columns as text, or null when there is no row. */
  static String[] row(String sql, Object... params) throws Exception {
    PreparedStatement stmt = prepare(sql, params);
    ResultSet rs = stmt.executeQuery();
    String[] row = null;
    if (rs.next()){
      row = new String[rs.getMetaData().getColumnCount()];
      for (int i = 0; i < row.length; i++) row[i] = rs.getString(i + 1);
    }
    stmt.close();
    return row;
  }

  private static PreparedStatement prepare(String sql, Object... params) throws Exception {
    PreparedStatement stmt = user.databaseConnection.prepareStatement(sql);
    for (int i = 0; i < params.length; i++) stmt.setObject(i + 1, params[i]);
    return stmt;
  }
}
