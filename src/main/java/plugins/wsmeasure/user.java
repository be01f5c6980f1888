package plugins.wsmeasure;

import com.hsyco.HsycoFile;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The plug-in's entry point and shared state: the server calls startup() once, userRequest() and
 * userSubmit() for its web UI; the timers of schedulerRegister() hand their events on to Polling,
 * DataAndChart and Connector.
 */
public class user extends com.hsyco.ServerApi {
	public static Connection databaseConnection;
	/**
	 * Indexed by model id; columns 4 to 11 are non-empty where the model has the THD, THD
	 * statistics, positive energy, negative energy, max base, max extended, average extended and
	 * harmonics reads.
	 */
	public static Vector<String[]> Models= new Vector<String[]>();
	public static int dataConsolidationIntervalMinutes= 15;
	public static int statusPollTime= 5;
	public static boolean smallDisk= false;
	public static boolean printSettings= false;
	public static long dataErrorTimestamp= 0;

	private static final String RESOURCES= "plugins/wsmeasure/resources/";
	private static final ScheduledExecutorService scheduler= new ScheduledThreadPoolExecutor(4);
	private static final Hashtable<String, ScheduledFuture<?>> schedules= new Hashtable<String, ScheduledFuture<?>>();

	/**
	 * Opens the database, creating it from the schema on the first start, loads the models and
	 * starts Data&Chart, the gateways, the connector and the periodic housekeeping.
	 */
	public static void startup() throws Exception {
		databaseConnection= DriverManager.getConnection("jdbc:hsqldb:file:database/wsmeasure;hsqldb.write_delay=false", "SA", "");
		ResultSet rs= databaseConnection.getMetaData().getTables(null, null, "GATEWAYS", null);
		if (!rs.next()) {
			Statement stmt= databaseConnection.createStatement();
			for (String sql : new String(new HsycoFile(RESOURCES, "schema.sql").getBytes(), "UTF-8").split(";")) if (sql.trim().length()>0) stmt.execute(sql);
			stmt.close();
			messageLog("DATABASE CREATED");
		}
		rs.close();

		for (String line : new String(new HsycoFile(RESOURCES, "models.txt").getBytes(), "UTF-8").split("\r?\n")) {
			if (line.length()==0 || line.startsWith("#")) continue;
			String[] row= Arrays.copyOf(line.split(";", -1), 12);
			for (int i= 0; i<row.length; i++) if (row[i]==null) row[i]= "";
			int modelid= Integer.parseInt(row[0]);
			while (Models.size()<=modelid) Models.add(new String[]{"", "", "", "", "", "", "", "", "", "", "", ""});
			Models.set(modelid, row);
		}

		DataAndChart.init();
		Polling.gatewayStartAll();
		Connector.init();
		// The connector checks its own day and hour on each hourly call.
		schedulerRegister("connector", "trigger", 3600000);
		schedulerRegister("import", "csv", 60000);
		schedulerRegister("data", "consolidate", 3600000);
		schedulerRegister("checkpoint", "plain", 600000);
		schedulerRegister("checkpoint", "defrag", 86400000);
	}

	static void schedulerRegister(String group, String name, long millis) {
		schedulerRemove(group, name);
		schedules.put(group+"/"+name, scheduler.scheduleAtFixedRate(() -> schedulerEvent(group, name), millis, millis, TimeUnit.MILLISECONDS));
	}

	static void schedulerRemove(String group, String name) {
		ScheduledFuture<?> f= schedules.remove(group+"/"+name);
		if (f!=null) f.cancel(false);
	}

	static void schedulerEvent(String group, String name) {
		try {
			if (group.startsWith("poll_gw_")) Polling.pollingEvent(group, name);
			else if (group.equals("data") && name.equals("polling")) DataAndChart.polling();
			else if (group.equals("data")) DataAndChart.consolidate();
			else if (group.equals("datanotifications")) DataAndChart.notifications();
			else if (group.equals("connector")) Connector.trigger(false);
			else if (group.equals("import")) Polling.csvFileEnergyImport();
			else if (group.equals("checkpoint")) Polling.checkPoint(name.equals("defrag"));
		} catch (Exception e) {
			errorLog("SCHEDULER: EVENT EXCEPTION ["+group+"/"+name+"]: "+e);
		}
	}

	/**
	 * The models whose energy Polling reads through GreenUpMeasure.
	 */
	static boolean isGreenUpModel(int modelid) {
		return modelid==96 || modelid==98 || modelid==99 || modelid==105;
	}

	/**
	 * param is "sensorid,group". The answer is "JSON:" and {"sensor":{"group":{"datapoint":"value",...}}};
	 * the group is left out when the sensor's model has no live read for it.
	 */
	static String readSensor(String session, String param) {
		String[] p= param.split(",");
		SensorCache sensor= Polling.sensorCache.get(Integer.parseInt(p[0].trim()));
		String group= p[1].trim();
		Hashtable<String, String> values= new Hashtable<String, String>();
		if (sensor!=null && sensor.modelid==21) {
			if (group.equals("vif")) values= DPX3.displayVIF(DPX3.readVIF(sensor.gatewayaddress, sensor.address));
			else if (group.equals("pow")) values= DPX3.displayPower(DPX3.readPower(sensor.gatewayaddress, sensor.address, sensor.subaddress!=null && sensor.subaddress.endsWith("#inv")));
			else if (group.equals("thd")) values= DPX3.displayTHD(DPX3.readTHD(sensor.gatewayaddress, sensor.address));
		}
		StringBuffer sb= new StringBuffer("JSON:{\"sensor\":{");
		if (!values.isEmpty()) {
			sb.append('"').append(group).append("\":{");
			for (String k : values.keySet()) sb.append('"').append(k).append("\":\"").append(values.get(k)).append("\",");
			sb.setCharAt(sb.length()-1, '}');
		}
		return sb.append("}}").toString();
	}

	/**
	 * A form of the web UI was submitted.
	 */
	public static void userSubmit(String session, String uid, HashMap<String, String> fields) {
		Connector.userSubmit(session, uid, fields);
	}

	/**
	 * A request of the web UI: the name picks the call, param holds its comma-separated arguments.
	 */
	public static String userRequest(String session, String name, String param) throws Exception {
		String[] p= param.split(",", -1);
		switch (name) {
		case "readsensor": return readSensor(session, param);
		case "datalive": return DataAndChart.dataLoggerLiveJSON(Long.parseLong(p[0].trim()), Integer.parseInt(p[1].trim()));
		case "databrowser": return DataAndChart.dataLoggerBrowserJSON(p[0].trim(), p[1].trim(), p[2].trim(), Integer.parseInt(p[3].trim()));
		case "chartstatus": return Integer.toString(DataAndChart.getStatus(Integer.parseInt(param.trim())));
		case "chartstorage": return String.valueOf(DataAndChart.getStorage(Integer.parseInt(param.trim())));
		case "chartoverflow": return Boolean.toString(DataAndChart.dataOverflowCheck(integer(p[0]), integer(p[1]), integer(p[2])));
		case "datapointgroup": return DataAndChart.getDataPointGroup(param.trim());
		case "datapoints": {
			StringBuffer sb= new StringBuffer();
			List<String[]> list= DataAndChart.getDatapointsList();
			for (String[] pair : list) sb.append(pair[0]).append(':').append(pair[1]).append(' ');
			return sb.toString().trim();
		}
		case "chartsreload": DataAndChart.initialize(); return "ok";
		case "gatewaystart": Polling.gatewayStart(Integer.parseInt(param.trim())); return "ok";
		case "gatewaystop": Polling.gatewayStop(Integer.parseInt(param.trim())); return "ok";
		case "gatewaydelete": Polling.gatewayDelete(Integer.parseInt(param.trim())); return "ok";
		case "gatewaysensorsupdate": Polling.gatewaySensorsUpdate(Integer.parseInt(param.trim())); return "ok";
		case "connectorinit": Connector.init(); return "ok";
		case "connectornow": Connector.trigger(true); return "ok";
		}
		return "unknown request: "+name;
	}

	private static Integer integer(String s) {
		return s==null || s.trim().length()==0 ? null : Integer.valueOf(s.trim());
	}
}
