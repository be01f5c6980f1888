/*
 * Polls energy meters and breaker devices behind network gateways on scheduled events and records
 * their readings in database tables. gatewayStartAll loads every gateway row and calls
 * gatewayStart, which registers schedules under the group "poll_gw_<id>"; it then prepares the
 * shared insert and update statements. The scheduler calls pollingEvent with that group and a
 * schedule name such as meter, std, thd, eq, status, pf or syncframeinterval. Each event loads the
 * gateway's sensor list on first use, reads each device through the helper class chosen by
 * sensor.modelid, and passes the raw bytes or decoded counters to the save methods. Gateway and
 * sensor state live in the static gatewayCache and sensorCache tables; configurationSemaphore
 * guards schedule changes and sensor-array swaps, and each prepared statement is locked on itself
 * while it is used.
 */
package plugins.wsmeasure;

import com.hsyco.Configuration;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Scanner;
import java.util.Vector;

public class Polling {
	/**
	 * Sensors keyed by sensor id; gatewaySensorsReload puts every sensor it loads here, and the eq
	 * schedule and searchSensorCache look sensors up here.
	 */
	public static Hashtable<Integer, SensorCache> sensorCache= new Hashtable<Integer, SensorCache>();
	/**
	 * One entry per gateway keyed by gateway id, created by gatewayStart and removed by
	 * gatewayDelete; gatewayStop leaves the entry in place with enabled cleared, so
	 * gatewayStart(id) can restart it later.
	 */
	public static Hashtable<Integer, GatewayCache> gatewayCache= new Hashtable<Integer, GatewayCache>();
	/**
	 * Lock held while a gateway's schedules are registered or removed and while its sensor array
	 * and eq model are replaced, so these configuration changes do not interleave with each other.
	 */
	public static Object configurationSemaphore= new Object();
	/**
	 * Wall-clock milliseconds at the end of the last meter event, stamped even when the gateway
	 * had no sensor list; 0 until the first meter event has run.
	 */
	public static long meterPollingEventTime= 0;

	/**
	 * Prepared once in gatewayStartAll and reused. Each save method synchronizes on the statement
	 * it binds, because binding the parameters and executing must not interleave between polling
	 * threads that share one statement object.
	 */
	private static PreparedStatement ststmt;
	private static PreparedStatement thstmt;
	private static PreparedStatement eqstmt;
	/**
	 * Each insert/update pair forms an upsert: the insert is tried first and, on a duplicate-key
	 * SQL state, the matching update adds the value to the existing row. The update runs while the
	 * insert statement's lock is held.
	 */
	private static PreparedStatement eninsertstmt, enupdatestmt;
	private static PreparedStatement ensinsertstmt, ensupdatestmt;
	private static PreparedStatement enswinsertstmt, enswupdatestmt;
	private static PreparedStatement ensginsertstmt, ensgupdatestmt;
	private static PreparedStatement pfsinsertstmt, pfsupdatestmt;
	/**
	 * Plain CHECKPOINT statement used by checkPoint when no defrag is requested; the defrag
	 * variant is prepared on each call instead.
	 */
	private static PreparedStatement checkpoint;
	/**
	 * Set while checkPoint runs, so a call arriving during a checkpoint returns at once instead of
	 * issuing a second one.
	 */
	private static boolean checkpointSemaphore= false;

	/**
	 * Starts every gateway in gatewayid order, then prepares the statements that all save methods
	 * lock on and execute, so saves fail until this has completed. Any exception, whether from the
	 * gateway query or any prepare, is handled as fatal below.
	 */
	public static void gatewayStartAll() {
		try {
			PreparedStatement pstmt= user.databaseConnection.prepareStatement("select gatewayid, name, address, rackid, eqsensorid, enabled from gateways "+
					"order by gatewayid");
			ResultSet rs= pstmt.executeQuery();
			// Columns are passed positionally to gatewayStart: id, name, address, rack id, eq
			// sensor id and the enabled flag.
			while (rs.next()) gatewayStart(
					rs.getInt(1),
					rs.getString(2),
					rs.getString(3),
					rs.getInt(4),
					rs.getInt(5),
					rs.getBoolean(6)
					);
			rs.close();
			pstmt.close();
			// stdata, thdata and eqdata rows are plain appends: one timestamped raw blob per
			// reading, with ltime taken from the clock by the save method.
			ststmt= user.databaseConnection.prepareStatement(
					"insert into stdata (sensorid, ltime, meter, raw) values (?, ?, ?, ?)");
			thstmt= user.databaseConnection.prepareStatement(
					"insert into thdata (sensorid, ltime, raw) values (?, ?, ?)");
			eqstmt= user.databaseConnection.prepareStatement(
					"insert into eqdata (sensorid, ltime, raw, thderror, herror) values (?, ?, ?, ?, ?)");
			// endata rows are keyed by group, load and the year, month, day, hour and
			// rounded-minute slot; the update adds the new energy to meterhr rather than replacing
			// it.
			eninsertstmt= user.databaseConnection.prepareStatement(
					"insert into endata (groupid, loadid, lyear, lmonth, lday, lhour, lmin, ltime, meterhr) values "+
							"(?, ?, ?, ?, ?, ?, ?, ?, ?)");
			enupdatestmt= user.databaseConnection.prepareStatement(
					"update endata set meterhr = meterhr + ?, ltime = ? where groupid = ? and loadid = ? and "+
							"lyear = ? and lmonth = ? and lday = ? and lhour = ? and lmin = ?");
			// Per-sensor slot totals; ensdataUpdate picks the gas table for loadid -4, the water
			// table for loadid -3 and this default table for any other loadid.
			ensinsertstmt= user.databaseConnection.prepareStatement(
					"insert into ensdata (sensorid, lyear, lmonth, lday, lhour, lmin, ltime, meterhr) values "+
							"(?, ?, ?, ?, ?, ?, ?, ?)");
			ensupdatestmt= user.databaseConnection.prepareStatement(
					"update ensdata set meterhr = meterhr + ?, ltime = ? where sensorid = ? and "+
							"lyear = ? and lmonth = ? and lday = ? and lhour = ? and lmin = ?");
			enswinsertstmt= user.databaseConnection.prepareStatement(
					"insert into ensdatawater (sensorid, lyear, lmonth, lday, lhour, lmin, ltime, meterhr) values "+
							"(?, ?, ?, ?, ?, ?, ?, ?)");
			enswupdatestmt= user.databaseConnection.prepareStatement(
					"update ensdatawater set meterhr = meterhr + ?, ltime = ? where sensorid = ? and "+
							"lyear = ? and lmonth = ? and lday = ? and lhour = ? and lmin = ?");
			ensginsertstmt= user.databaseConnection.prepareStatement(
					"insert into ensdatagas (sensorid, lyear, lmonth, lday, lhour, lmin, ltime, meterhr) values "+
							"(?, ?, ?, ?, ?, ?, ?, ?)");
			ensgupdatestmt= user.databaseConnection.prepareStatement(
					"update ensdatagas set meterhr = meterhr + ?, ltime = ? where sensorid = ? and "+
							"lyear = ? and lmonth = ? and lday = ? and lhour = ? and lmin = ?");
			// pfsdata keeps a running sum in meterhr and a sample count: a new slot row starts
			// with samples 1, and each later reading in the same slot adds to both.
			pfsinsertstmt= user.databaseConnection.prepareStatement(
					"insert into pfsdata (sensorid, lyear, lmonth, lday, lhour, lmin, ltime, meterhr, samples) "+
							"values (?, ?, ?, ?, ?, ?, ?, ?, 1)");
			pfsupdatestmt= user.databaseConnection.prepareStatement(
					"update pfsdata set meterhr = meterhr + ?, samples = samples + 1, ltime = ? "+
							"where sensorid = ? and lyear = ? and lmonth = ? and "+
							"lday = ? and lhour = ? and lmin = ?");
			checkpoint= user.databaseConnection.prepareStatement("checkpoint");

		} catch (Exception e) {
			// Without these statements no reading could be stored, so after logging and a 5 second
			// pause the process exits with status 2.
			user.errorLog("POLLING: INITIALIZATION ERROR - SYSTEM RESTARTING NOW");
			user.sleep(5000);
			System.exit(2);
		}
	}

	/**
	 * Restarts a gateway from its cached name, address, rack and eq sensor, forcing enabled to
	 * true. The id must already be in gatewayCache, because each lookup result is dereferenced
	 * directly.
	 */
	public static void gatewayStart(int id) {
		gatewayStart(id, 
				gatewayCache.get(id).name,
				gatewayCache.get(id).address,
				gatewayCache.get(id).rackid,
				gatewayCache.get(id).eqsensorid,
				true);
	}

	/**
	 * Replaces the cache entry with a new GatewayCache and registers the gateway's schedules. A
	 * disabled gateway still gets a cache entry, but returns before any schedule is registered.
	 */
	public static void gatewayStart(int id, String name, String address, int rackid, int eqsensorid, boolean enabled) {
		user.messageLog("POLLING: GATEWAY START ["+name+"]");
		synchronized(configurationSemaphore) {
			gatewayCache.put(id, new GatewayCache(id, name, address, rackid, eqsensorid, enabled));

			if (!enabled) return;

			// All schedules share the group "poll_gw_<id>", which pollingEvent parses back into
			// the id. Intervals are in milliseconds: meter every 90 s, thd every 10 min, pf and
			// syncframeinterval every minute, eq every 10 s; std uses the consolidation interval
			// in minutes (15 would give 900000) and status the status poll time in seconds.
			user.schedulerRegister("poll_gw_"+id, "meter", 90000);
			user.schedulerRegister("poll_gw_"+id, "std", user.dataConsolidationIntervalMinutes*60000);
			user.schedulerRegister("poll_gw_"+id, "thd", 600000);
			user.schedulerRegister("poll_gw_"+id, "status", user.statusPollTime*1000);
			user.schedulerRegister("poll_gw_"+id, "pf", 60000);
			// The eq schedule exists only when the gateway has an eq sensor id of 0 or above;
			// otherwise any earlier eq schedule is removed, so restarting a gateway whose eq
			// sensor was cleared stops eq polling.
			if (eqsensorid>=0) user.schedulerRegister("poll_gw_"+id, "eq", 10000);
			else user.schedulerRemove("poll_gw_"+id, "eq");
			user.schedulerRegister("poll_gw_"+id, "syncframeinterval", 60000);
		}
	}

	/**
	 * Invalidates the loaded sensor list so the next polling event reloads it from the database,
	 * and resets the cached eq sensor model and the timestamp that throttles the frame-interval
	 * sync.
	 */
	public static void gatewaySensorsUpdate(int id) {
		synchronized(configurationSemaphore) {
			GatewayCache gateway= gatewayCache.get(id);
			gateway.sensors=null;
			gateway.eqsensormodel=-1;
			gateway.syncframeintervalts= 0;
		}
	}

	/**
	 * Removes all seven schedules but keeps the cache entry, marked disabled, so the cached
	 * settings stay available for a later restart.
	 */
	public static void gatewayStop(int id) {
		user.messageLog("POLLING: GATEWAY STOP ["+gatewayCache.get(id).name+"]");
		synchronized(configurationSemaphore) {
			user.schedulerRemove("poll_gw_"+id, "meter");
			user.schedulerRemove("poll_gw_"+id, "std");
			user.schedulerRemove("poll_gw_"+id, "thd");
			user.schedulerRemove("poll_gw_"+id, "status");
			user.schedulerRemove("poll_gw_"+id, "pf");
			user.schedulerRemove("poll_gw_"+id, "eq");
			user.schedulerRemove("poll_gw_"+id, "syncframeinterval");

			gatewayCache.get(id).enabled= false;
		}
	}

	/**
	 * Removes the same seven schedules and drops the cache entry entirely; printSettings is raised
	 * afterwards, as after a sensor reload.
	 */
	public static void gatewayDelete(int id) {
		user.messageLog("POLLING: GATEWAY DELETE ["+gatewayCache.get(id).name+"]");
		synchronized(configurationSemaphore) {
			user.schedulerRemove("poll_gw_"+id, "meter");
			user.schedulerRemove("poll_gw_"+id, "std");
			user.schedulerRemove("poll_gw_"+id, "thd");
			user.schedulerRemove("poll_gw_"+id, "status");
			user.schedulerRemove("poll_gw_"+id, "pf");
			user.schedulerRemove("poll_gw_"+id, "eq");
			user.schedulerRemove("poll_gw_"+id, "syncframeinterval");
			gatewayCache.remove(id);

			user.printSettings= true;
		}
	}

	/**
	 * Scheduler callback for every schedule registered in gatewayStart. The schedule name selects
	 * one branch; the branches that loop over sensors wrap each sensor in its own try, so one
	 * failing device raises only that sensor's error flag and the loop continues with the next.
	 */
	public static void pollingEvent(String groupname, String schedulename) {
		// Last sensor touched; declared here so the outer catch can flag whichever sensor was
		// being processed when an exception escaped a branch that has no per-sensor try.
		SensorCache sensor= null;
		// Raw reply buffers; each stays null when no read applies to the sensor's model, and the
		// save methods skip null buffers when building the stored blob.
		byte[] energypos= null;
		byte[] energyneg= null;
		byte[] avgext= null;
		byte[] maxext= null;
		byte[] maxbase= null;
		byte[] thdstat= null;
		byte[] steps= null;
		byte[] thd= null;
		byte[] hi= null;
		byte[] hu= null;
		byte[] hv= null;
		boolean[] booleanvalues= null;
		int[] intvalues= null;
		int gatewayid;
		int i, j;

		try {
			// The group name is "poll_gw_" followed by the id, so substring(8) of "poll_gw_12"
			// gives 12. A malformed name or an id absent from gatewayCache throws here and is
			// reported by the outer catch.
			gatewayid= Integer.parseInt(groupname.substring(8));
			GatewayCache gateway= gatewayCache.get(gatewayid);
			String gatewayAddress= gateway.address;
			// A null sensor array means never loaded, invalidated by gatewaySensorsUpdate, or
			// failed last time; a successful load with no sensors stores an empty array, so the
			// database is not queried again on every event.
			if (gateway.sensors==null) gatewaySensorsReload(gatewayid);
			if (schedulename.equals("status")) {
				// The null check is repeated on every iteration, so if gatewaySensorsUpdate clears
				// the array during the loop, the loop stops.
				for (i= 0; gateway.sensors!=null &&  i<gateway.sensors.length; i++) try {
					sensor= gateway.sensors[i];
					// Disabled sensors are skipped without touching their error flag or published
					// state.
					if (!sensor.enabled) continue;
					switch (sensor.modelid) {
					// Breaker state codes as handled here: null means the read failed, -1 is
					// published as "fault", and 1 and 0 as "1" and "0". The variable and UI widget
					// are written only when the state changes, with sensor.breakerstate holding
					// the last published value.
					case 20: { 
						Integer status= DMX3.readBreakerState(gatewayAddress, sensor.address);
						// On a failed read the published state is blanked once, and the thrown
						// exception sends control to the per-sensor catch, which raises the
						// sensor's error flag.
						if (status==null) {
							if (sensor.breakerstate!=null) {
								sensor.breakerstate= null;
								user.varSet("$xbreaker.s."+sensor.sensorid, "");
								user.uiSet("xbreaker.s"+sensor.sensorid, "value", "");
							}
							throw new Exception("readBreakerState failed");
						}
						// A code other than -1, 1 or 0 leaves both the published state and the
						// error flag as they were.
						if (status==-1) {
							if (sensor.breakerstate==null || sensor.breakerstate!=-1) {
								sensor.breakerstate=status;
								user.varSet("$xbreaker.s."+sensor.sensorid, "fault");
								user.uiSet("xbreaker.s"+sensor.sensorid, "value", "fault");
							}
							sensorErrorFlag(sensor, false);
						} else if (status==1) {
							if (sensor.breakerstate==null || sensor.breakerstate!=1) {
								sensor.breakerstate=status;
								user.varSet("$xbreaker.s."+sensor.sensorid, "1");
								user.uiSet("xbreaker.s"+sensor.sensorid, "value", "1");
							}
							sensorErrorFlag(sensor, false);
						} else if (status==0) {
							if (sensor.breakerstate==null || sensor.breakerstate!=0) {
								sensor.breakerstate=status;
								user.varSet("$xbreaker.s."+sensor.sensorid, "0");
								user.uiSet("xbreaker.s"+sensor.sensorid, "value", "0");
							}
							sensorErrorFlag(sensor, false);
						}
						break;
					}

					// Same state handling as the previous case, through the DPX3 reader.
					case 21: { 
						Integer status= DPX3.readBreakerState(gatewayAddress, sensor.address);
						if (status==null) {
							if (sensor.breakerstate!=null) {
								sensor.breakerstate= null;
								user.varSet("$xbreaker.s."+sensor.sensorid, "");
								user.uiSet("xbreaker.s"+sensor.sensorid, "value", "");
							}
							throw new Exception("readBreakerState failed");
						}
						if (status==-1) {
							if (sensor.breakerstate==null || sensor.breakerstate!=-1) {
								sensor.breakerstate=status;
								user.varSet("$xbreaker.s."+sensor.sensorid, "fault");
								user.uiSet("xbreaker.s"+sensor.sensorid, "value", "fault");
							}
							sensorErrorFlag(sensor, false);
						} else if (status==1) {
							if (sensor.breakerstate==null || sensor.breakerstate!=1) {
								sensor.breakerstate=status;
								user.varSet("$xbreaker.s."+sensor.sensorid, "1");
								user.uiSet("xbreaker.s"+sensor.sensorid, "value", "1");
							}
							sensorErrorFlag(sensor, false);
						} else if (status==0) {
							if (sensor.breakerstate==null || sensor.breakerstate!=0) {
								sensor.breakerstate=status;
								user.varSet("$xbreaker.s."+sensor.sensorid, "0");
								user.uiSet("xbreaker.s"+sensor.sensorid, "value", "0");
							}
							sensorErrorFlag(sensor, false);
						}
						break;
					}

					// Handled like the previous cases except that -1 is not mapped, so a fault
					// code leaves the published state and the error flag as they were.
					case 42: { 
						Integer status= DX3.readBreakerState(gatewayAddress, sensor.address);
						if (status==null) {
							if (sensor.breakerstate!=null) {
								sensor.breakerstate= null;
								user.varSet("$xbreaker.s."+sensor.sensorid, "");
								user.uiSet("xbreaker.s"+sensor.sensorid, "value", "");
							}
							throw new Exception("readBreakerState failed");
						}
						if (status==1) {
							if (sensor.breakerstate==null || sensor.breakerstate!=1) {
								sensor.breakerstate=status;
								user.varSet("$xbreaker.s."+sensor.sensorid, "1");
								user.uiSet("xbreaker.s"+sensor.sensorid, "value", "1");
							}
							sensorErrorFlag(sensor, false);
						} else if (status==0) {
							if (sensor.breakerstate==null || sensor.breakerstate!=0) {
								sensor.breakerstate=status;
								user.varSet("$xbreaker.s."+sensor.sensorid, "0");
								user.uiSet("xbreaker.s"+sensor.sensorid, "value", "0");
							}
							sensorErrorFlag(sensor, false);
						}
						break;
					}

					// For this model both null and -2 blank the state without throwing, and the
					// error flag is neither set nor cleared in this case; after the state update,
					// link discovery runs and the link widget shows 1 or 0 from EMS.isLinked.
					case 62: { 
						Integer status= EMS.readBreakerState(gatewayAddress, sensor.address);
						if (status==null
								|| status==-2) {
							if (sensor.breakerstate!=null) {
								sensor.breakerstate= null;
								user.varSet("$xbreaker.s."+sensor.sensorid, "");
								user.uiSet("xbreaker.s"+sensor.sensorid, "value", "");
							}
						} else if (status==-1) {
							if (sensor.breakerstate==null || sensor.breakerstate!=-1) {
								sensor.breakerstate=status;
								user.varSet("$xbreaker.s."+sensor.sensorid, "fault");
								user.uiSet("xbreaker.s"+sensor.sensorid, "value", "fault");
							}
						} else if (status==1) {
							if (sensor.breakerstate==null || sensor.breakerstate!=1) {
								sensor.breakerstate=status;
								user.varSet("$xbreaker.s."+sensor.sensorid, "1");
								user.uiSet("xbreaker.s"+sensor.sensorid, "value", "1");
							}
						} else if (status==0) {
							if (sensor.breakerstate==null || sensor.breakerstate!=0) {
								sensor.breakerstate=status;
								user.varSet("$xbreaker.s."+sensor.sensorid, "0");
								user.uiSet("xbreaker.s"+sensor.sensorid, "value", "0");
							}
						}
						EMS.discoveryLink(gatewayAddress, sensor.address, 1);
						user.uiSet("xlink.s"+sensor.sensorid, "value", EMS.isLinked(gatewayAddress, sensor.address) ? "1" : "0");
						break;
					}

					case 90:
						// Publishes 24 digital inputs, 6 digital outputs and 4 analog inputs as
						// $state.s.<id>.din.N, .dout.N and .ain.N with N counted from 1; a null
						// decode skips only that group, and the loops rely on the decoded arrays
						// holding at least those many entries.
						booleanvalues= M7TIC.readDecodeDigitalInputsState(gatewayAddress, sensor.address);
						if (booleanvalues!=null) for (j= 0; j<24; j++) user.varSet("$state.s."+sensor.sensorid+".din."+(j+1), booleanvalues[j] ? "1" : "0");

						booleanvalues= M7TIC.readDecodeDigitalOutputsState(gatewayAddress, sensor.address);
						if (booleanvalues!=null) for (j= 0; j<6; j++) user.varSet("$state.s."+sensor.sensorid+".dout."+(j+1), booleanvalues[j] ? "1" : "0");

						intvalues= M7TIC.readDecodeAnalogInputsState(gatewayAddress, sensor.address);
						if (intvalues!=null) for (j= 0; j<4; j++) user.varSet("$state.s."+sensor.sensorid+".ain."+(j+1), Integer.toString(intvalues[j]));
						break;

					case 91:
						// Only the 6 digital outputs are published for this model.
						booleanvalues= M7TIC.readDecodeDigitalOutputsState(gatewayAddress, sensor.address);
						if (booleanvalues!=null) for (j= 0; j<6; j++) user.varSet("$state.s."+sensor.sensorid+".dout."+(j+1), booleanvalues[j] ? "1" : "0");
						break;

					/* CB & link STATE */
					case 188: case 189: case 190: {
						// Combined reader for these three models; state handling matches the DMX3
						// case, and after a successful read the link widget is refreshed through
						// EMS.isLinked.
						Integer status= DMX3DPX3EMS.readBreakerState(gatewayAddress, sensor.address);
						if (status==null) {
							if (sensor.breakerstate!=null) {
								sensor.breakerstate= null;
								user.varSet("$xbreaker.s."+sensor.sensorid, "");
								user.uiSet("xbreaker.s"+sensor.sensorid, "value", "");
							}
							throw new Exception("readBreakerState failed");
						}
						if (status==-1) {
							if (sensor.breakerstate==null || sensor.breakerstate!=-1) {
								sensor.breakerstate=status;
								user.varSet("$xbreaker.s."+sensor.sensorid, "fault");
								user.uiSet("xbreaker.s"+sensor.sensorid, "value", "fault");
							}
							sensorErrorFlag(sensor, false);
						} else if (status==1) {
							if (sensor.breakerstate==null || sensor.breakerstate!=1) {
								sensor.breakerstate=status;
								user.varSet("$xbreaker.s."+sensor.sensorid, "1");
								user.uiSet("xbreaker.s"+sensor.sensorid, "value", "1");
							}
							sensorErrorFlag(sensor, false);
						} else if (status==0) {
							if (sensor.breakerstate==null || sensor.breakerstate!=0) {
								sensor.breakerstate=status;
								user.varSet("$xbreaker.s."+sensor.sensorid, "0");
								user.uiSet("xbreaker.s"+sensor.sensorid, "value", "0");
							}
							sensorErrorFlag(sensor, false);
						}
						user.uiSet("xlink.s"+sensor.sensorid, "value", EMS.isLinked(gatewayAddress, sensor.address) ? "1" : "0");
						break;
					}
					}
				} catch (Exception e) {
					// sensor is still null only when the failure happened before any sensor of
					// this event was assigned; the log then shows "?" as the sensor id.
					if (sensor!=null) {
						sensorErrorFlag(sensor, true);
						user.errorLog("POLLING: EVENT EXCEPTION ["+groupname+"/"+schedulename+"] SENSOR: "+sensor.sensorid);
					} else user.errorLog("POLLING: EVENT EXCEPTION ["+groupname+"/"+schedulename+"] SENSOR: ?");
				}
			} else if (schedulename.equals("eq")) {
				// This branch has no per-sensor try: any exception, including a null lookup when
				// the eq sensor id is not in sensorCache, reaches the outer catch, which flags the
				// sensor (if found) and logs a generic event exception.
				if (gateway.eqsensorid>=0) {
					sensor= sensorCache.get(gateway.eqsensorid);
					if (sensor.enabled) {
						// Each reading is requested only when the model's entry in user.Models has
						// a non-empty value at the index used: 10 for avgext, 4 for thd and 11 for
						// the harmonic buffers. Models outside a switch's cases leave that buffer
						// null.
						if (user.Models.elementAt(sensor.modelid)[10].length()>0) switch (sensor.modelid) {
						case 0: case 1: case 2: case 3: avgext= EMDX3.readAvgExt(gatewayAddress, sensor.address); break;
						case 41: avgext= CONTREL.readAvgExt(gatewayAddress, sensor.address); break;
						case 44: case 45: case 46: case 92: case 93: avgext= F4.readAvgExtN200(gatewayAddress, sensor.address); break;
						case 48: case 49: avgext= ENTES.readAvgExtMPR46S(gatewayAddress, sensor.address); break;
						case 152: avgext= IME.readAvgExtCE4DF(gatewayAddress, sensor.address); break;
						}

						if (user.Models.elementAt(sensor.modelid)[4].length()>0) switch (sensor.modelid) {
						case 0: case 1: case 2: case 3: thd= EMDX3.readTHD(gatewayAddress, sensor.address); break;
						case 21: thd= DPX3.readTHD(gatewayAddress, sensor.address); break;
						case 41: thd= CONTREL.readTHD(gatewayAddress, sensor.address); break;
						case 42: thd= DX3.readTHD(gatewayAddress, sensor.address); break;
						case 44: case 92: thd= F4.readTHDN200(gatewayAddress, sensor.address); break;
						case 45: case 46: case 93: thd= F4.readTHDN300(gatewayAddress, sensor.address); break;
						case 48: case 49: thd= ENTES.readTHDMPR46S(gatewayAddress, sensor.address); break;
						case 62: thd= EMS.readTHD(gatewayAddress, sensor.address); break;
						case 124: case 125: case 126: thd= ALPTEC.readTHDX2(gatewayAddress, sensor.address); break;
						case 127: thd= ALPTEC.readTHD8(gatewayAddress, sensor.address); break;
						case 152: thd= IME.readTHDCE4DF(gatewayAddress, sensor.address); break;
						/* THD */
						case 188: case 189: case 190: thd= DMX3DPX3EMS.readTHD(gatewayAddress, sensor.address); break;
						}

						if (user.Models.elementAt(sensor.modelid)[11].length()>0) switch (sensor.modelid) {
						case 0: case 1: case 2: case 3: 
							hi= EMDX3.readHarmonicI(gatewayAddress, sensor.address); 
							hu= EMDX3.readHarmonicU(gatewayAddress, sensor.address); 
							hv= EMDX3.readHarmonicV(gatewayAddress, sensor.address); 
							break;
						case 44: 
							hi= F4.readHarmonicIN200(gatewayAddress, sensor.address); 
							hu= F4.readHarmonicUN200(gatewayAddress, sensor.address); 
							hv= F4.readHarmonicVN200(gatewayAddress, sensor.address); 
							break;
						case 45: 
							hi= F4.readHarmonicIN200(gatewayAddress, sensor.address); 
							hu= F4.readHarmonicUN300(gatewayAddress, sensor.address); 
							hv= F4.readHarmonicVN300(gatewayAddress, sensor.address); 
							break;
						case 46: 
							hi= F4.readHarmonicIN400(gatewayAddress, sensor.address); 
							hu= F4.readHarmonicUN400(gatewayAddress, sensor.address); 
							hv= F4.readHarmonicVN400(gatewayAddress, sensor.address);
							break;
						// Model 49 reads only hi and hv, leaving hu null; model 48 gets no
						// harmonic reads because it is not listed in this switch.
						case 49: 
							hi= ENTES.readHarmonicIMPR47S(gatewayAddress, sensor.address);
							hv= ENTES.readHarmonicVMPR47S(gatewayAddress, sensor.address);
							break;
						case 62: 
							hi= EMS.readHarmonicI(gatewayAddress, sensor.address);
							hv= EMS.readHarmonicV(gatewayAddress, sensor.address);
							break;
						}

						// Saved even when every buffer is null, producing an empty blob; the error
						// flag is cleared afterwards because eqdataSave reports its own failures
						// instead of throwing.
						eqdataSave(sensor, avgext, thd, hi, hu, hv);
						sensorErrorFlag(sensor, false);
					}
				}
			} else if (schedulename.equals("thd")) {
				for (i= 0; gateway.sensors!=null &&  i<gateway.sensors.length; i++) try {
					sensor= gateway.sensors[i];
					if (!sensor.enabled) continue;
					// Each case saves the THD reply and clears the error flag. For models 21 and
					// 62 an empty reply is not saved, and for 62 the flag is then left as it was.
					if (user.Models.elementAt(sensor.modelid)[4].length()>0) {
						switch (sensor.modelid) {
						case 0: case 1: case 2: case 3:
							thd= EMDX3.readTHD(gatewayAddress, sensor.address);
							thdataSave(sensor, thd);
							sensorErrorFlag(sensor, false);
							break;

						case 21:
							thd= DPX3.readTHD(gatewayAddress, sensor.address);
							if (thd.length!=0) thdataSave(sensor, thd);
							sensorErrorFlag(sensor, false);
							break;

						case 41:
							thd= CONTREL.readTHD(gatewayAddress, sensor.address);
							thdataSave(sensor, thd);
							sensorErrorFlag(sensor, false);
							break;

						case 42:
							thd= DX3.readTHD(gatewayAddress, sensor.address);
							thdataSave(sensor, thd);
							sensorErrorFlag(sensor, false);
							break;

						case 44: case 92:
							thd= F4.readTHDN200(gatewayAddress, sensor.address);
							thdataSave(sensor, thd);
							sensorErrorFlag(sensor, false);
							break;

						case 45: case 46: case 93:
							thd= F4.readTHDN300(gatewayAddress, sensor.address);
							thdataSave(sensor, thd);
							sensorErrorFlag(sensor, false);
							break;

						case 48: case 49:
							thd= ENTES.readTHDMPR46S(gatewayAddress, sensor.address);
							thdataSave(sensor, thd);
							sensorErrorFlag(sensor, false);
							break;

						case 62:
							thd= EMS.readTHD(gatewayAddress, sensor.address);
							if (thd.length!=0) {
								thdataSave(sensor, thd);
								sensorErrorFlag(sensor, false);
							}
							break;

						case 124: case 125: case 126:
							thd= ALPTEC.readTHDX2(gatewayAddress, sensor.address);
							thdataSave(sensor, thd);
							sensorErrorFlag(sensor, false);
							break;

						case 127:
							thd= ALPTEC.readTHD8(gatewayAddress, sensor.address);
							thdataSave(sensor, thd);
							sensorErrorFlag(sensor, false);
							break;

						case 152:
							thd= IME.readTHDCE4DF(gatewayAddress, sensor.address);
							thdataSave(sensor, thd);
							sensorErrorFlag(sensor, false);
							break;

						/* THD */
						case 188: case 189: case 190:
							// These models store THD only when DMX3DPX3EMS.isValid accepts the
							// buffer with the arguments 0 and 2, and their error flag is not
							// cleared on success here.
							thd= DMX3DPX3EMS.readTHD(gatewayAddress, sensor.address);
							if (DMX3DPX3EMS.isValid(thd, 0, 2)) thdataSave(sensor, thd);
						}
					}
				} catch (Exception e) {
					if (sensor!=null) {
						sensorErrorFlag(sensor, true);
						user.errorLog("POLLING: EVENT EXCEPTION ["+groupname+"/"+schedulename+"] SENSOR: "+sensor.sensorid);
					} else user.errorLog("POLLING: EVENT EXCEPTION ["+groupname+"/"+schedulename+"] SENSOR: ?");
				}
			} else if (schedulename.equals("meter")) {
				// The gateway connectivity check runs before the meter reads on every meter tick
				// and maintains the gateway's own error flag, independently of the sensors.
				gatewayTest(gateway);

				for (i= 0; gateway.sensors!=null &&  i<gateway.sensors.length; i++) try {
					sensor= gateway.sensors[i];
					if (!sensor.enabled) continue;

					// Index 6 of the model entry gates counter polling. Each case takes the "Ea"
					// entry from the decoded map and passes it to meterSave; a missing entry
					// unboxes a null Long and throws, which raises the sensor's error flag through
					// the catch.
					if (user.Models.elementAt(sensor.modelid)[6].length()>0) {
						switch (sensor.modelid) {
						case 0: case 1: case 2: case 3: {
							energypos= EMDX3.readPartialEnergyPos(gatewayAddress, sensor.address);
							Long meter= EMDX3.decodePartialEnergyPos(energypos).get("Ea");
							meterSave(sensor, meter);
							sensorErrorFlag(sensor, false);
						} break;

						case 4: case 5: {
							energypos= IME.readEnergyPos467x(gatewayAddress, sensor.address);
							Long meter= IME.decodeEnergyPos467x(energypos).get("Ea");
							meterSave(sensor, meter);
							sensorErrorFlag(sensor, false);
						} break;

						case 6: case 7: {
							energypos= IME.readEnergyPos4680(gatewayAddress, sensor.address);
							Long meter= IME.decodeEnergyPos4680(energypos).get("Ea");
							meterSave(sensor, meter);
							sensorErrorFlag(sensor, false);
						} break;

						case 8: case 18: case 19: {
							energypos= IME.readEnergyPos4684(gatewayAddress, sensor.address);
							Long meter= IME.decodeEnergyPos468x(energypos).get("Ea");
							meterSave(sensor, meter);
							sensorErrorFlag(sensor, false);
						} break;

						case 9: {
							energypos= IME.readEnergyPos4686(gatewayAddress, sensor.address);
							Long meter= IME.decodeEnergyPos468x(energypos).get("Ea");
							meterSave(sensor, meter);
							sensorErrorFlag(sensor, false);
						} break;

						case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 61: case 64: 
							// For these models the subaddress prefix selects the reader family: 0
							// uses EMDX3, 1 and 2 use F4 variants, 3 uses EMS, and 4 to 6 use IME.
							// Any other prefix reads nothing and leaves the error flag unchanged;
							// a null subaddress throws into the catch.
							if (sensor.subaddress.startsWith("0:")) { 
								energypos= EMDX3.readTotalEnergyCounter(gatewayAddress, sensor.address, sensor.subaddress);
								Long meter= EMDX3.decodeTotalEnergyCounter(energypos).get("Ea");
								meterSave(sensor, meter);
								sensorErrorFlag(sensor, false);

							} else if (sensor.subaddress.startsWith("1:")) {
								energypos= F4.readTotalCounter(gatewayAddress, sensor.address, sensor.subaddress);
								Long meter= F4.decodeTotalEnergyCounter(energypos).get("Ea");
								meterSave(sensor, meter);
								sensorErrorFlag(sensor, false);

							} else if (sensor.subaddress.startsWith("2:")) {
								energypos= F4.readTotalCounter12(gatewayAddress, sensor.address, sensor.subaddress);
								Long meter= F4.decodeTotalEnergyCounter12(energypos).get("Ea");
								meterSave(sensor, meter);
								sensorErrorFlag(sensor, false);

							} else if (sensor.subaddress.startsWith("3:")) { 
								energypos= EMS.readTotalCounter(gatewayAddress, sensor.address, sensor.subaddress);
								Long meter= EMS.decodeTotalEnergyCounter(energypos).get("Ea");
								meterSave(sensor, meter);
								sensorErrorFlag(sensor, false);

							} else if (sensor.subaddress.startsWith("4:") || sensor.subaddress.startsWith("5:") || sensor.subaddress.startsWith("6:")) {
								energypos= IME.readTotalCounter(gatewayAddress, sensor.address, sensor.subaddress);
								Long meter= IME.decodeTotalEnergyCounter(energypos).get("Ea");
								meterSave(sensor, meter);
								sensorErrorFlag(sensor, false);
							}
							break; 

						case 20: {
							// A subaddress ending in "#inv" is passed to the reader as a true
							// flag. Replies of one byte or less are not decoded, and this case
							// does not clear the error flag on success.
							energypos= DMX3.readEnergyPos(gatewayAddress, sensor.address, sensor.subaddress!=null && sensor.subaddress.endsWith("#inv"));
							if (energypos.length>1) {
								Long meter= DMX3.decodeEnergyPos(energypos).get("Ea");
								meterSave(sensor, meter);
							}
						} break;

						case 21: {
							energypos= DPX3.readEnergyPos(gatewayAddress, sensor.address, sensor.subaddress!=null && sensor.subaddress.endsWith("#inv"));
							if (energypos.length>1) {
								Long meter= DPX3.decodeEnergyPos(energypos).get("Ea");
								meterSave(sensor, meter);
							}
						} break;

						case 39: case 40: 
							if (sensor.subaddress.startsWith("0:")) { 
								energypos= EMDX3.readTotalM3Counter(gatewayAddress, sensor.address, sensor.subaddress);
								Long meter= EMDX3.decodeTotalM3Counter(energypos).get("Ea");
								meterSave(sensor, meter);
								sensorErrorFlag(sensor, false);

							} else if (sensor.subaddress.startsWith("1:")) {
								energypos= F4.readTotalCounter(gatewayAddress, sensor.address, sensor.subaddress);
								Long meter= F4.decodeTotalM3Counter(energypos).get("Ea");
								meterSave(sensor, meter);
								sensorErrorFlag(sensor, false);

							} else if (sensor.subaddress.startsWith("2:")) {
								energypos= F4.readTotalCounter12(gatewayAddress, sensor.address, sensor.subaddress);
								Long meter= F4.decodeTotalM3Counter12(energypos).get("Ea");
								meterSave(sensor, meter);
								sensorErrorFlag(sensor, false);

							} else if (sensor.subaddress.startsWith("3:")) { 
								energypos= EMS.readTotalCounter(gatewayAddress, sensor.address, sensor.subaddress);
								Long meter= EMS.decodeTotalM3Counter(energypos).get("Ea");
								meterSave(sensor, meter);
								sensorErrorFlag(sensor, false);

							} else if (sensor.subaddress.startsWith("4:") || sensor.subaddress.startsWith("5:") || sensor.subaddress.startsWith("6:")) {
								energypos= IME.readTotalCounter(gatewayAddress, sensor.address, sensor.subaddress);
								Long meter= IME.decodeTotalM3Counter(energypos).get("Ea");
								meterSave(sensor, meter);
								sensorErrorFlag(sensor, false);
							}

							break; 

						case 41: {
							energypos= CONTREL.readPartialEnergyPos(gatewayAddress, sensor.address);
							Long meter= CONTREL.decodePartialEnergyPos(energypos).get("Ea");
							meterSave(sensor, meter);
							sensorErrorFlag(sensor, false);
						} break;

						case 42: {
							energypos= DX3.readEnergyPos(gatewayAddress, sensor.address, sensor.subaddress!=null && sensor.subaddress.endsWith("#inv"));
							// A one-byte reply is skipped; a reply of any other length is decoded
							// and saved.
							if (energypos.length!=1) {
								Long meter= DX3.decodeEnergyPos(energypos).get("Ea");
								meterSave(sensor, meter);
							}
						} break;

						case 43: {
							energypos= GENERIC.readTotalEnergy(gatewayAddress, sensor.address, sensor.subaddress);
							Long meter= GENERIC.decodeTotalEnergy(energypos).get("Ea");
							meterSave(sensor, meter);
							sensorErrorFlag(sensor, false);
						} break;


						case 44: case 92: {
							energypos= F4.readEnergyPosN200(gatewayAddress, sensor.address);
							// The second argument to decodeEnergyPosN200 depends on the model: 100
							// for 44 and 92, 10 for 45, 46 and 93. stdataSave uses the same split
							// when it logs these replies.
							Long meter= F4.decodeEnergyPosN200(energypos, 100).get("Ea");
							meterSave(sensor, meter);
							sensorErrorFlag(sensor, false);
						} break;

						case 45: case 46: case 93: {
							energypos= F4.readEnergyPosN200(gatewayAddress, sensor.address);
							Long meter= F4.decodeEnergyPosN200(energypos, 10).get("Ea");
							meterSave(sensor, meter);
							sensorErrorFlag(sensor, false);
						} break;

						case 48: case 49: {
							energypos= ENTES.readEnergyPosMPR46S(gatewayAddress, sensor.address);
							Long meter= ENTES.decodeEnergyPosMPR46S(energypos).get("Ea");
							meterSave(sensor, meter);
							sensorErrorFlag(sensor, false);
						} break;

						case 62: {
							energypos= EMS.readEnergyPos(gatewayAddress, sensor.address, sensor.subaddress!=null && sensor.subaddress.endsWith("#inv"));
							// Unlike the similar breaker models, an empty reply here throws, so
							// the catch raises the error flag.
							if (energypos.length!=0) {
								Long meter= EMS.decodeEnergyPos(energypos).get("Ea");
								meterSave(sensor, meter);
								sensorErrorFlag(sensor, false);
							} else throw new Exception("readEnergyPos failed");
						} break;

						case 63: {
							energypos= IME.readEnergyPos412068(gatewayAddress, sensor.address);
							Long meter= IME.decodeEnergyPos412068(energypos).get("Ea");
							meterSave(sensor, meter);
							sensorErrorFlag(sensor, false);
						} break;

						case 94: {
							// checkAndProbeNewVersionD94 selects the register layout: 0 uses the
							// 412074 reader, 1 the CE6D reader, and any other result reads
							// nothing. The same probe also decides the readers in the std branch
							// and the decoders in stdataSave.
							switch (IME.checkAndProbeNewVersionD94(gatewayAddress, sensor.address, false)) {
							case 0: {
								energypos= IME.readEnergyPos412074(gatewayAddress, sensor.address);
								Long meter= IME.decodeEnergyPos412074(energypos).get("Ea");
								meterSave(sensor, meter);
								sensorErrorFlag(sensor, false);
								break;
							}
							case 1: {
								energypos= IME.readEnergyPosCE6D(gatewayAddress, sensor.address);
								Long meter= IME.decodeEnergyPosCE6D(energypos).get("Ea");
								meterSave(sensor, meter);
								sensorErrorFlag(sensor, false);
								break;
							}
							}
						} break;

						case 96: case 98: case 99: case 105: {
							energypos= GreenUpMeasure.readEnergyPos(gatewayAddress, sensor.address);
							Long meter= GreenUpMeasure.decodeEnergyPos(energypos).get("Ea");
							meterSave(sensor, meter);
							sensorErrorFlag(sensor, false);
						} break;

						case 136: {
							energypos= IME.readEnergyPosD4DC(gatewayAddress, sensor.address);
							Long meter= IME.decodeEnergyPosD4DC(energypos).get("Ea");
							meterSave(sensor, meter);
							sensorErrorFlag(sensor, false);
						} break;

						case 141: {
							energypos= IME.readEnergyPosCE2DF(gatewayAddress, sensor.address);
							Long meter= IME.decodeEnergyPosCE2DF(energypos).get("Ea");
							meterSave(sensor, meter);
							sensorErrorFlag(sensor, false);
						} break;

						case 145: case 152: {
							energypos= IME.readEnergyPosCE4DF(gatewayAddress, sensor.address);
							Long meter= IME.decodeEnergyPosCE4DF(energypos).get("Ea");
							meterSave(sensor, meter);
							sensorErrorFlag(sensor, false);
						} break;

						/* ENERGY */
						case 188: case 189: case 190: {
							// Saved only when the reply is non-empty and decodes to an Ea value;
							// the error flag is not cleared on success here.
							energypos= DMX3DPX3EMS.readEnergyPos(gatewayAddress, sensor.address, sensor.subaddress!=null && sensor.subaddress.endsWith("#inv"));
							if (energypos.length!=0) {
								Long meter= DMX3DPX3EMS.decodeEnergyPos(energypos).get("Ea");
								if (meter!=null) meterSave(sensor, meter);
							}
						} break;

						case 193: {
							energypos= IME.readEnergyPos700043(gatewayAddress, sensor.address);
							Long meter= IME.decodeEnergyPos700043(energypos).get("Ea");
							meterSave(sensor, meter);
							sensorErrorFlag(sensor, false);
						} break;
						}
					}
				} catch (Exception e) {
					if (sensor!=null) {
						sensorErrorFlag(sensor, true);
						user.errorLog("POLLING: EVENT EXCEPTION ["+groupname+"/"+schedulename+"] SENSOR: "+sensor.sensorid);
					} else user.errorLog("POLLING: EVENT EXCEPTION ["+groupname+"/"+schedulename+"] SENSOR: ?");
				}

				// Stamped after all sensors have been handled, including when the gateway has no
				// sensor list.
				meterPollingEventTime= System.currentTimeMillis();

			} else if (schedulename.equals("std")) {
				// skip stays true unless at least one reading applies to the model, so a sensor
				// with nothing to record produces no stdata row. For models 188 to 190 a read
				// counts only when isValid accepts its buffer.
				boolean skip;

				for (i= 0; gateway.sensors!=null &&  i<gateway.sensors.length; i++) try {
					sensor= gateway.sensors[i];
					if (!sensor.enabled) continue;

					skip= true;
					// Buffers are cleared for each sensor, so replies from a previous sensor in
					// this loop cannot be saved under this one.
					energypos=energyneg=avgext=maxext=maxbase=thdstat=steps= null;

					if (user.Models.elementAt(sensor.modelid)[6].length()>0) {
						switch (sensor.modelid) {
						case 0: case 1: case 2: case 3:
							skip= false;
							energypos= EMDX3.readPartialEnergyPos(gatewayAddress, sensor.address);
							break;

						case 4: case 5:
							skip= false;
							energypos= IME.readEnergyPos467x(gatewayAddress, sensor.address); 
							break;

						case 6: case 7:
							skip= false;
							energypos= IME.readEnergyPos4680(gatewayAddress, sensor.address); 
							break;

						case 8: case 18: case 19:
							skip= false;
							energypos= IME.readEnergyPos4684(gatewayAddress, sensor.address); 
							break;

						case 9:
							skip= false;
							energypos= IME.readEnergyPos4686(gatewayAddress, sensor.address); 
							break;

						case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 61: case 64: 
							if (sensor.subaddress.startsWith("0:")) {
								skip= false;
								energypos= EMDX3.readTotalEnergyCounter(gatewayAddress, sensor.address, sensor.subaddress);
							} else if (sensor.subaddress.startsWith("1:")) {
								skip= false;
								energypos= F4.readTotalCounter(gatewayAddress, sensor.address, sensor.subaddress);
							} else if (sensor.subaddress.startsWith("2:")) {
								skip= false;
								energypos= F4.readTotalCounter12(gatewayAddress, sensor.address, sensor.subaddress);
							} else if (sensor.subaddress.startsWith("3:")) {
								skip= false;
								energypos= EMS.readTotalCounter(gatewayAddress, sensor.address, sensor.subaddress);
							} else if (sensor.subaddress.startsWith("4:") || sensor.subaddress.startsWith("5:") || sensor.subaddress.startsWith("6:")) {
								skip= false;
								energypos= IME.readTotalCounter(gatewayAddress, sensor.address, sensor.subaddress);
							}
							break; 

						case 20:
							skip= false;
							energypos= DMX3.readEnergyPos(gatewayAddress, sensor.address, sensor.subaddress!=null && sensor.subaddress.endsWith("#inv"));
							break;

						case 21:
							skip= false;
							energypos= DPX3.readEnergyPos(gatewayAddress, sensor.address, sensor.subaddress!=null && sensor.subaddress.endsWith("#inv"));
							break;

						case 39: case 40:
							if (sensor.subaddress.startsWith("0:")) {
								skip= false;
								energypos= EMDX3.readTotalM3Counter(gatewayAddress, sensor.address, sensor.subaddress);
							} else if (sensor.subaddress.startsWith("1:")) {
								skip= false;
								energypos= F4.readTotalCounter(gatewayAddress, sensor.address, sensor.subaddress);
							} else if (sensor.subaddress.startsWith("2:")) {
								skip= false;
								energypos= F4.readTotalCounter12(gatewayAddress, sensor.address, sensor.subaddress);
							} else if (sensor.subaddress.startsWith("3:")) {
								skip= false;
								energypos= EMS.readTotalCounter(gatewayAddress, sensor.address, sensor.subaddress);
							} else if (sensor.subaddress.startsWith("4:") || sensor.subaddress.startsWith("5:") || sensor.subaddress.startsWith("6:")) {
								skip= false;
								energypos= IME.readTotalCounter(gatewayAddress, sensor.address, sensor.subaddress);
							}
							break; 

						case 41:
							skip= false;
							energypos= CONTREL.readPartialEnergyPos(gatewayAddress, sensor.address);
							break;

						case 42:
							skip= false;
							energypos= DX3.readEnergyPos(gatewayAddress, sensor.address, sensor.subaddress!=null && sensor.subaddress.endsWith("#inv"));
							break;

						case 43:
							skip= false;
							energypos= GENERIC.readTotalEnergy(gatewayAddress, sensor.address, sensor.subaddress);
							break;

						case 44: case 45: case 46: case 92: case 93: 
							skip= false;
							energypos= F4.readEnergyPosN200(gatewayAddress, sensor.address);
							break;

						case 48: case 49:
							skip= false;
							energypos= ENTES.readEnergyPosMPR46S(gatewayAddress, sensor.address);
							break;

						case 62: 
							skip= false;
							energypos= EMS.readEnergyPos(gatewayAddress, sensor.address, sensor.subaddress!=null && sensor.subaddress.endsWith("#inv"));
							break;

						case 63: 
							skip= false;
							energypos= IME.readEnergyPos412068(gatewayAddress, sensor.address);
							break;

						case 94: 
							skip= false;
							switch (IME.checkAndProbeNewVersionD94(gatewayAddress, sensor.address, false)) {
							case 0:
								energypos= IME.readEnergyPos412074(gatewayAddress, sensor.address);
								break;
							case 1:
								energypos= IME.readEnergyPosCE6D(gatewayAddress, sensor.address);
								break;
							}
							break;

						case 96: case 98: case 99: case 105: 
							skip= false;
							energypos= GreenUpMeasure.readEnergyPos(gatewayAddress, sensor.address);
							break;

						case 136: 
							skip= false;
							energypos= IME.readEnergyPosD4DC(gatewayAddress, sensor.address); 
							break;

						case 141: 
							skip= false;
							energypos= IME.readEnergyPosCE2DF(gatewayAddress, sensor.address); 
							break;

						case 145: case 152: 
							skip= false;
							energypos= IME.readEnergyPosCE4DF(gatewayAddress, sensor.address); 
							break;

						/* ENERGY */
						case 188: case 189: case 190:
							energypos= DMX3DPX3EMS.readEnergyPos(gatewayAddress, sensor.address, sensor.subaddress!=null && sensor.subaddress.endsWith("#inv"));
							if (DMX3DPX3EMS.isValid(energypos, 0, 4)) skip= false;
							break;

						case 193: 
							skip= false;
							energypos= IME.readEnergyPos700043(gatewayAddress, sensor.address); 
							break;
						}
					}

					// Index 7 gates the energyneg read, and in the blocks below index 10 gates
					// avgext, 9 gates maxext and 8 gates maxbase; each read fills only its own
					// buffer.
					if (user.Models.elementAt(sensor.modelid)[7].length()>0) switch (sensor.modelid) {
					case 2: case 3:
						skip= false;
						energyneg= EMDX3.readPartialEnergyNeg(gatewayAddress, sensor.address);
						break;

					case 20:
						skip= false;
						energyneg= DMX3.readEnergyNeg(gatewayAddress, sensor.address, sensor.subaddress!=null && sensor.subaddress.endsWith("#inv"));
						break;

					case 21:
						skip= false;
						energyneg= DPX3.readEnergyNeg(gatewayAddress, sensor.address, sensor.subaddress!=null && sensor.subaddress.endsWith("#inv"));
						break;

					case 41:
						skip= false;
						energyneg= CONTREL.readPartialEnergyNeg(gatewayAddress, sensor.address);
						break;

					case 42:
						skip= false;
						energyneg= DX3.readEnergyNeg(gatewayAddress, sensor.address, sensor.subaddress!=null && sensor.subaddress.endsWith("#inv"));
						break;

					case 44: case 45: case 46: case 92: case 93: 
						skip= false;
						energyneg= F4.readEnergyNegN200(gatewayAddress, sensor.address);
						break;

					case 48: case 49:
						skip= false;
						energyneg= ENTES.readEnergyNegMPR46S(gatewayAddress, sensor.address);
						break;

					case 62: 
						skip= false;
						energyneg= EMS.readEnergyNeg(gatewayAddress, sensor.address, sensor.subaddress!=null && sensor.subaddress.endsWith("#inv"));
						break;

					case 136: 
						skip= false;
						energyneg= IME.readEnergyNegD4DC(gatewayAddress, sensor.address); 
						break;

					case 141: 
						skip= false;
						energyneg= IME.readEnergyNegCE2DF(gatewayAddress, sensor.address); 
						break;

					case 145: case 152: 
						skip= false;
						energyneg= IME.readEnergyNegCE4DF(gatewayAddress, sensor.address); 
						break;

					/* ENERGY */
					case 188: case 189: case 190:
						energyneg= DMX3DPX3EMS.readEnergyNeg(gatewayAddress, sensor.address, sensor.subaddress!=null && sensor.subaddress.endsWith("#inv"));
						if (DMX3DPX3EMS.isValid(energyneg, 0, 4)) skip= false;
						break;

					case 193: 
						skip= false;
						energyneg= IME.readEnergyNeg700043(gatewayAddress, sensor.address); 
						break;
					}

					if (user.Models.elementAt(sensor.modelid)[10].length()>0) switch (sensor.modelid) {
					case 0: case 1: case 2: case 3:
						skip= false;
						avgext= EMDX3.readAvgExt(gatewayAddress, sensor.address);
						break;

					case 6: case 7:
						skip= false;
						avgext= IME.readAvgExt4680(gatewayAddress, sensor.address); 
						break;

					case 8: case 9: case 18: 
						skip= false;
						avgext= IME.readAvgExt4686(gatewayAddress, sensor.address); 
						break;

					case 41:
						skip= false;
						avgext= CONTREL.readAvgExt(gatewayAddress, sensor.address);
						break;

					case 44: case 45: case 46: case 92: case 93: 
						skip= false;
						avgext= F4.readAvgExtN200(gatewayAddress, sensor.address);
						break;

					case 48: case 49:
						skip= false;
						avgext= ENTES.readAvgExtMPR46S(gatewayAddress, sensor.address);
						break;

					case 94: 
						skip= false;
						// The probe result picks the 4680 or the 700043 reader for avgext,
						// matching the layout chosen for energypos above.
						switch (IME.checkAndProbeNewVersionD94(gatewayAddress, sensor.address, false)) {
						case 0:
							avgext= IME.readAvgExt4680(gatewayAddress, sensor.address);
							break;
						case 1:
							avgext= IME.readAvgExt700043(gatewayAddress, sensor.address);
							break;
						}
						break;

					case 136: 
						skip= false;
						avgext= IME.readAvgExtD4DC(gatewayAddress, sensor.address); 
						break;

					case 152: 
						skip= false;
						avgext= IME.readAvgExtCE4DF(gatewayAddress, sensor.address); 
						break;
					}

					if (user.Models.elementAt(sensor.modelid)[9].length()>0) switch (sensor.modelid) {
					case 2: case 3: 
						skip= false;
						maxext= EMDX3.readMaxExt(gatewayAddress, sensor.address);
						break;

					case 44: case 92:
						skip= false;
						maxext= F4.readMaxExtN200(gatewayAddress, sensor.address);
						break;

					case 45: case 46: case 93:
						skip= false;
						maxext= F4.readMaxExtN300(gatewayAddress, sensor.address);
						break;

					case 48: case 49:
						skip= false;
						maxext= ENTES.readMaxExtMPR46S(gatewayAddress, sensor.address);
						break;

					case 124: case 125: case 126:
						skip= false;
						maxext= ALPTEC.readMaxExtX2(gatewayAddress, sensor.address);
						break;

					case 127:
						skip= false;
						maxext= ALPTEC.readMaxExt8(gatewayAddress, sensor.address);
						break;

					case 152: 
						skip= false;
						maxext= IME.readMaxExtCE4DF(gatewayAddress, sensor.address); 
						break;
					}

					if (user.Models.elementAt(sensor.modelid)[8].length()>0) switch (sensor.modelid) {
					case 0: case 1: case 2: case 3:
						skip= false;
						maxbase= EMDX3.readMaxBase(gatewayAddress, sensor.address);
						break;

					case 6: case 7:
						skip= false;
						maxbase= IME.readMaxBase4680(gatewayAddress, sensor.address); 
						break;

					case 8: case 9: case 18: case 19:
						skip= false;
						maxbase= IME.readMaxBase4686(gatewayAddress, sensor.address); 
						break;

					case 41:
						skip= false;
						maxbase= CONTREL.readMaxBase(gatewayAddress, sensor.address);
						break;

					case 44: case 45: case 46: case 92: case 93: 
						skip= false;
						maxbase= F4.readMaxBaseN200(gatewayAddress, sensor.address);
						break;

					case 48: case 49:
						skip= false;
						maxbase= ENTES.readMaxBaseMPR46S(gatewayAddress, sensor.address);
						break;

					case 94: 
						skip= false;
						// Here the probe result only chooses the boolean passed to
						// readMaxBaseCE6D.
						switch (IME.checkAndProbeNewVersionD94(gatewayAddress, sensor.address, false)) {
						case 0:
							maxbase= IME.readMaxBaseCE6D(gatewayAddress, sensor.address, false);
							break;
						case 1:
							maxbase= IME.readMaxBaseCE6D(gatewayAddress, sensor.address, true);
							break;
						}
						break;

					case 124: case 125: case 126:
						skip= false;
						maxbase= ALPTEC.readMaxBaseX2(gatewayAddress, sensor.address);
						break;

					case 136: 
						skip= false;
						maxbase= IME.readMaxBaseD4DC(gatewayAddress, sensor.address); 
						break;

					case 152: 
						skip= false;
						maxbase= IME.readMaxBaseCE4DF(gatewayAddress, sensor.address); 
						break;
					}

					// Index 5 triggers an EMDX3 thdstat read for any model whose entry has that
					// index set.
					if (user.Models.elementAt(sensor.modelid)[5].length()>0) {
						skip= false;
						thdstat= EMDX3.readTHDStat(gatewayAddress, sensor.address);
					}

					// Step reads depend on the model id alone, not on any model entry; 124 and 125
					// pass their step count from getNumberOfStepsByModel.
					switch (sensor.modelid) {
					case 124: case 125:
						skip= false;
						steps= ALPTEC.readSteps3252(gatewayAddress, sensor.address, ALPTEC.getNumberOfStepsByModel(sensor.modelid));
						break;

					case 126:
						skip= false;
						steps= ALPTEC.readSteps82(gatewayAddress, sensor.address);
						break;

					case 127:
						skip= false;
						steps= ALPTEC.readSteps8(gatewayAddress, sensor.address);
						break;
					}

					// For models 20, 21, 42 and 62 the row is stored only when the energypos reply
					// is longer than one byte; every other model stores a row whenever skip has
					// been cleared.
					if (!skip 
							&& ((sensor.modelid!=20 
							&& sensor.modelid!=21
							&& sensor.modelid!=42
							&& sensor.modelid!=62) || energypos.length>1)) {
						stdataSave(sensor, energypos, energyneg, avgext, maxext, maxbase, thdstat, steps);
						sensorErrorFlag(sensor, false);
					}

				} catch (Exception e) {
					if (sensor!=null) {
						sensorErrorFlag(sensor, true);
						user.errorLog("POLLING: EVENT EXCEPTION ["+groupname+"/"+schedulename+"] SENSOR: "+sensor.sensorid);
					} else user.errorLog("POLLING: EVENT EXCEPTION ["+groupname+"/"+schedulename+"] SENSOR: ?");
				}

			} else if (schedulename.equals("pf")) {
				for (i= 0; gateway.sensors!=null &&  i<gateway.sensors.length; i++) try {
					sensor= gateway.sensors[i];
					if (!sensor.enabled) continue;

					// Only models 124 to 127 are read on this schedule; the decoded "PF" entry is
					// truncated to an int and recorded by pfSave.
					switch (sensor.modelid) {
					case 124: case 125: case 126:
						pfSave(sensor, ALPTEC.decodePowerX2(ALPTEC.readPowerX2(gatewayAddress, sensor.address)).get("PF").intValue());
						sensorErrorFlag(sensor, false);
						break;

					case 127:
						pfSave(sensor, ALPTEC.decodePower8(ALPTEC.readPower8(gatewayAddress, sensor.address)).get("PF").intValue());
						sensorErrorFlag(sensor, false);
						break;
					}
				} catch (Exception e) {
					if (sensor!=null) {
						sensorErrorFlag(sensor, true);
						user.errorLog("POLLING: EVENT EXCEPTION ["+groupname+"/"+schedulename+"] SENSOR: "+sensor.sensorid);
					} else user.errorLog("POLLING: EVENT EXCEPTION ["+groupname+"/"+schedulename+"] SENSOR: ?");
				}

			} else if (schedulename.equals("syncframeinterval")) {
				// Runs only when the feature is enabled globally and the gateway is enabled, and
				// at most once per 600 s of System.nanoTime (600*1000000000 ns), so most of the 60
				// s ticks return here without doing anything.
				if (ModbusGatewaySettings.isSyncFrameIntervalEnabled() && gateway.enabled) {
					long now= System.nanoTime();
					if (now > gateway.syncframeintervalts + 600*1000000000l) {
						gateway.syncframeintervalts= now;

						boolean hasGreenUp= false;
						// The loop stops at the first GreenUp model; the result chooses which
						// frame interval the gateway settings return.
						for (i= 0; gateway.sensors!=null && !hasGreenUp && i<gateway.sensors.length; i++) 
							if (user.isGreenUpModel(gateway.sensors[i].modelid)) hasGreenUp= true;

						int frameInterval= ModbusGatewaySettings.getFrameIntervalForGateways(hasGreenUp);

						if (gateway.address.equals("127.0.0.1")) user.ioSet("modbusgate.frameinterval", Integer.toString(frameInterval));
						else {
							Integer currentFrameInterval= MODBUSGW.readFrameInterval(gatewayAddress);
							if (currentFrameInterval!=null && currentFrameInterval!=frameInterval) {
								boolean r= MODBUSGW.writeFrameInterval(gatewayAddress, frameInterval);
								// A failed write is logged only with verbose logging on; the
								// timestamp was already advanced, so the next attempt waits for
								// the next 10-minute window.
								if (!r && Configuration.verboseLog) user.errorLog("POLLING: FRAME INTERVAL WRITE FAILED ["+gatewayAddress+"]");
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Catches failures outside the per-sensor trys: a bad group name, a missing gateway,
			// anything in the eq branch and anything in the syncframeinterval branch.
			if (sensor!=null) sensorErrorFlag(sensor, true);
			user.errorLog("POLLING: EVENT/GENERIC EXCEPTION ["+groupname+"/"+schedulename+"]");
		}
	}	

	/**
	 * Scans userdata/upload and imports each regular, writable file; names not ending in
	 * "_energy.csv" are ignored by the per-file method. A missing directory makes listFiles return
	 * null, and the resulting exception, like any other here, is swallowed.
	 */
	public static void csvFileEnergyImport() {
		File importDirectory= new File("userdata/upload");
		try {
			File[] files= importDirectory.listFiles();
			for (int i= 0; i<files.length; i++) {
				File f= files[i];
				if (!f.isFile() || !f.canWrite()) continue;
				csvFileEnergyImport(f);
			}
		} catch (Exception e) { }
	}

	/**
	 * Imports a file named "<sensorid>_energy.csv". Accepted rows are copied to "<name>_ok.csv"
	 * and rejected rows to "<name>_err.csv"; those names no longer end in "_energy.csv", so they
	 * are not imported again. The source is deleted once processed, also when the sensor is
	 * unknown, but not when an exception escapes first.
	 */
	private static void csvFileEnergyImport(File f) {
		BufferedInputStream bin= null;
		OutputStreamWriter okout= null;
		OutputStreamWriter errout= null;
		Scanner s= null;
		String line;
		String[] sa;
		String[] sb;
		String header= null;
		String filename= null;
		short lyear, lmonth, lday, lhour, lminp;
		int energy;
		int sensorid;
		int g;
		int i=0;

		try {
			filename= f.getName();
			File path= f.getParentFile();

			if (filename.endsWith("_energy.csv")) {
				File csvImportedFile= new File(path, filename.substring(0, filename.length()-4)+"_ok.csv");
				File csvRejectedFile= new File(path, filename.substring(0, filename.length()-4)+"_err.csv");

				// "123_energy.csv" is 14 characters; cutting the 11-character suffix leaves 123. A
				// non-numeric prefix throws, which is logged and leaves the file in place.
				sensorid= Integer.parseInt(filename.substring(0, filename.length()-11));
				// Loaded fresh from the database, so the sensor does not need to belong to a
				// started gateway.
				SensorCache sensor= sensorGet(sensorid);
				if (sensor!=null) {

					bin= new BufferedInputStream(new FileInputStream(f));
					s= new Scanner(bin, "UTF-8");
					// Splitting on runs of CR and LF treats both line endings alike and drops
					// blank lines.
					s.useDelimiter("[\r\n]+");
					while (s.hasNext()) {
						line= s.next();
						i++;
						// The first line is kept as the header and copied at the top of whichever
						// output file is opened; it is never imported.
						if (i==1) header= line;
						else {
							boolean error= true;
							// A row must have exactly two fields separated by ';' or ',': a
							// timestamp and an integer energy amount.
							sa= line.split("[;,]");
							if (sa.length==2) {
								try {
									// The timestamp must split on '-', ':' and spaces into exactly
									// five parts: year, month, day, hour and minute. A timestamp
									// that also carries seconds gives six parts and the row is
									// rejected.
									sb= sa[0].split("[-: ]+", 6);
									if (sb.length==5) {
										lyear= Short.parseShort(sb[0]);
										lmonth= Short.parseShort(sb[1]);
										lday= Short.parseShort(sb[2]);
										lhour= Short.parseShort(sb[3]);
										// Minutes are floored to the consolidation slot, so
										// imported energy lands in the same slot rows as live
										// meter data.
										lminp= roundMinutes(Short.parseShort(sb[4]));
										energy= Integer.parseInt(sa[1]);

										Calendar now= Calendar.getInstance();
										now.set(Calendar.MILLISECOND, 0);
										// Calendar months are zero-based, hence lmonth-1; seconds
										// and milliseconds are zeroed so the timestamp falls
										// exactly on the slot start.
										now.set(lyear, lmonth-1, lday, lhour, lminp, 0);
										Timestamp ts= new Timestamp(now.getTimeInMillis());

										// Same bookkeeping as meterSave: the sensor's slot total,
										// then, unless nototals is set, the load total and each
										// assigned group's total. If any of these writes fails the
										// row goes to the reject file, even when earlier writes
										// for that row succeeded.
										ensdataUpdate(sensor, lyear, lmonth, lday, lhour, lminp, ts, energy);

										if (!sensor.nototals) {
											// The load total uses the loadid itself as group id
											// when it is below -1 (for example -3 or -4), and -2
											// otherwise; group ids below 0 are skipped.
											endataUpdate(sensor.loadid < -1 ? sensor.loadid : -2, sensor.loadid, lyear, lmonth, lday, lhour, lminp, ts, energy);
											for (g= 0; g<sensor.groupid.length; g++) 
												if (sensor.groupid[g]>=0) endataUpdate(sensor.groupid[g], sensor.loadid, lyear, lmonth, lday, lhour, lminp, ts, energy);
										}

										error= false;
									}
								} catch (Exception exc) {
									error=true;
								}
							}

							// Each output file is created on the first row of its kind and
							// truncated if it already exists; every row is preceded by CRLF, so
							// the files end without a trailing line break.
							if (error) {
								if (errout==null) {
									errout= new OutputStreamWriter(new FileOutputStream(csvRejectedFile, false), "UTF-8");
									errout.write(header);
								}
								errout.write("\r\n");
								errout.write(line);
							} else {
								if (okout==null) {
									okout= new OutputStreamWriter(new FileOutputStream(csvImportedFile, false), "UTF-8");
									okout.write(header);
								}
								okout.write("\r\n");
								okout.write(line);
							}
						}
					}
				} else user.errorLog("IMPORT: SENSOR ENERGY ["+filename+"]: SENSOR ["+sensorid+"] NOT DEFINED");

				f.delete();
			}
		} catch (Exception e) {
			user.errorLog("IMPORT: SENSOR ENERGY ["+filename+"]: EXCEPTION");
		} finally {
			// Each close is guarded separately, so a failure closing one stream does not skip
			// closing the others.
			try { bin.close(); } catch (Exception ee) { };
			try { if (okout!=null) okout.close(); } catch (Exception ee) { };
			try { if (errout!=null) errout.close(); } catch (Exception ee) { };
			try { s.close(); } catch (Exception ee) { };
		}
	}

	/**
	 * Rebuilds a gateway's sensor array from the sensors table and puts each sensor into the
	 * global sensorCache. The query runs outside configurationSemaphore; only the final swap of
	 * the array and eq model is locked, so pollers see either the old list or the new one. On any
	 * error the array becomes null and the eq model -1, so the next polling event tries again.
	 */
	private static void gatewaySensorsReload(int id) {
		Vector<SensorCache> buffer= new Vector<SensorCache>();
		SensorCache[] sensors;
		int sensorid;
		int eqSensorModel= -1;
		GatewayCache gateway= gatewayCache.get(id);
		PreparedStatement pstmt= null;

		try {
			pstmt= user.databaseConnection.prepareStatement("select sensorid, name, address, interfaceaddress, subaddress, scale, unit, modelid, loadid, "+
					"group1id, group2id, group3id, group4id, group5id, enabled, nototals, noalerts, priority "+
					"from sensors where gatewayid = ?");
			pstmt.setInt(1, id);
			ResultSet rs= pstmt.executeQuery();

			while (rs.next()) {
				sensorid= rs.getInt(1);
				// Gateway name and address are copied from the cache entry; the remaining
				// arguments follow the query's column order.
				SensorCache sensor= new SensorCache(
						sensorid,
						id,
						gateway.name,
						gateway.address,
						rs.getString(2), 
						rs.getInt(3), 
						rs.getInt(4), 
						rs.getString(5), 
						rs.getDouble(6), 
						rs.getString(7), 
						rs.getInt(8), 
						rs.getInt(9), 
						rs.getInt(10), 
						rs.getInt(11),
						rs.getInt(12), 
						rs.getInt(13), 
						rs.getInt(14),
						rs.getBoolean(15),
						rs.getBoolean(16),
						rs.getBoolean(17),
						rs.getBoolean(18)
						);
				buffer.add(sensor);
				sensorCache.put(sensorid, sensor);
				// Records the eq sensor's model only when that sensor belongs to this gateway;
				// otherwise eqsensormodel stays -1.
				if (sensorid==gateway.eqsensorid) eqSensorModel= rs.getInt(8);
			}
			rs.close();

			if (buffer.size()>0) {
				sensors= buffer.toArray(new SensorCache[buffer.size()]);
				user.messageLog("POLLING: SENSORS UPDATE ["+gateway.name+"]");
			} else sensors= new SensorCache[0];
		} catch (Exception e) {
			user.errorLog("POLLING: SENSORS UPDATE ERROR ["+gateway.name+"]");
			sensors= null;
			eqSensorModel= -1;
		} finally {
			// Closing the statement closes its result set too.
			try { pstmt.close(); } catch (Exception e) { };
		}

		synchronized(configurationSemaphore) {
			gateway.sensors=sensors;
			gateway.eqsensormodel=eqSensorModel;
		}
		// Raised after every reload, whether it succeeded or failed.
		user.printSettings= true;
	}

	/**
	 * Turns an absolute counter reading into a delta for the current slot and keeps the sensor's
	 * baseline in meter and metertime. Readings of zero or less are ignored. When a rise is
	 * recorded, $energy.<id> receives a JSON object with timestamp, delta and meter. Database
	 * failures are logged and raise the data-logger alert.
	 */
	private static void meterSave(SensorCache sensor, long meter) {
		long delta= 0;
		short lyear, lmonth, lday, lhour, lmin;
		long nowmillis= System.currentTimeMillis();

		try {
			if (meter>0) {
				// -1 marks that no baseline exists yet, so the first positive reading only sets
				// it.
				if (sensor.meter==-1) {
					sensor.meter=meter;
					sensor.metertime=nowmillis;
				} else if (sensor.meter>meter || meter-sensor.meter>10000000) {
					user.messageLog("POLLING: PARTIAL ENERGY RESET ["+sensor.sensorid+"] "+meter+" .. "+sensor.meter);
					sensor.meter=meter;
					sensor.metertime=nowmillis;
				} else { 
					// metertime is the last time the counter was seen, refreshed also by an
					// unchanged reading below, so a steady counter does not time out; only a gap
					// of more than 30 minutes resets the baseline.
					if (sensor.metertime<nowmillis-1800000) {		//TIMEOUT 30 MINS
						user.messageLog("POLLING: PARTIAL ENERGY RESET ["+sensor.sensorid+"] timeout: "+(nowmillis-sensor.metertime)+" msec.");
						sensor.meter=meter;
						sensor.metertime=nowmillis;
					} else 
						if (sensor.meter<meter) {	//METER CHANGED
							Calendar now= Calendar.getInstance();
							Timestamp ts= new Timestamp(now.getTimeInMillis());
							lyear= (short)now.get(Calendar.YEAR);
							lmonth= (short)(now.get(Calendar.MONTH)+1);
							lday= (short)now.get(Calendar.DAY_OF_MONTH);
							lhour= (short)now.get(Calendar.HOUR_OF_DAY);
							// With a 15-minute consolidation interval a reading taken at minute 37
							// is stored under minute 30.
							lmin= roundMinutes((short)now.get(Calendar.MINUTE));
							// A baseline of 1000 and a reading of 1250 give a delta of 250, added
							// to the sensor, load and group rows of this slot.
							delta= meter-sensor.meter;
							sensor.meter=meter;
							sensor.metertime=nowmillis;

							ensdataUpdate(sensor, lyear, lmonth, lday, lhour, lmin, ts, delta);
							user.varSet("$energy."+sensor.sensorid, "{\"timestamp\":\""+(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(now.getTime())+"\",\"delta\":\""+delta+"\",\"meter\":\""+meter+"\"}");

							if (!sensor.nototals) {
								endataUpdate(sensor.loadid < -1 ? sensor.loadid : -2, sensor.loadid, lyear, lmonth, lday, lhour, lmin, ts, delta);
								for (int i= 0; i<sensor.groupid.length; i++) if (sensor.groupid[i]>=0) endataUpdate(sensor.groupid[i], sensor.loadid, lyear, lmonth, lday, lhour, lmin, ts, delta);
							}
						} else if (sensor.meter==meter) sensor.metertime=nowmillis;
				}
			}
		} catch (Exception e) {
			user.errorLog("POLLING: ENDATA WRITE ERROR ["+sensor.sensorid+"]");
			dataErrorAlert(true);
		}
	}

	/**
	 * Records a power-factor reading: stores it in the sensor's meter fields, adds it to the
	 * pfsdata slot row (sum plus sample count) and publishes $pf.<id> as JSON with timestamp and
	 * pf. Failures are logged and raise the data-logger alert.
	 */
	private static void pfSave(SensorCache sensor, long meter) {
		try {
			Calendar now= Calendar.getInstance();
			long nowts= now.getTimeInMillis();
			Timestamp ts= new Timestamp(nowts);
			short lyear= (short)now.get(Calendar.YEAR);
			short lmonth= (short)(now.get(Calendar.MONTH)+1);
			short lday= (short)now.get(Calendar.DAY_OF_MONTH);
			short lhour= (short)now.get(Calendar.HOUR_OF_DAY);
			short lmin= roundMinutes((short)now.get(Calendar.MINUTE));

			sensor.meter= meter;
			sensor.metertime= nowts;
			pfsdataUpdate(sensor, lyear, lmonth, lday, lhour, lmin, ts, meter);
			user.varSet("$pf."+sensor.sensorid, "{\"timestamp\":\""+(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(now.getTime())+"\",\"pf\":\""+meter+"\"}");

		} catch (Exception e) {
			user.errorLog("POLLING: PFSATA WRITE ERROR ["+sensor.sensorid+"]");
			dataErrorAlert(true);
		}
	}

	/**
	 * Stores one stdata row per std tick. The first block only decodes the buffers for the events
	 * log when eventsLog is on. The second block concatenates the non-null buffers in a fixed
	 * order (energypos, energyneg, avgext, maxext, maxbase, thdstat, steps) into the raw column,
	 * so anything splitting raw must know each buffer's length for the model.
	 */
	private static void stdataSave(SensorCache sensor, byte[] energypos, byte[] energyneg, byte[] avgext, byte[] maxext, byte[] maxbase, byte[] thdstat, byte[] steps) {
		int delta= 0;
		ByteArrayOutputStream bb= new ByteArrayOutputStream();

		try {
			if (Configuration.eventsLog) {
				StringBuffer buffer= new StringBuffer();
				StringBuffer log= new StringBuffer("POLLING: LOGGER [");

				switch (sensor.modelid) {
				case 0: case 1: case 2: case 3: 
					buffer.append(hashLongToStringBuffer(EMDX3.decodePartialEnergyPos(energypos)));
					buffer.append(hashLongToStringBuffer(EMDX3.decodePartialEnergyNeg(energyneg)));
					buffer.append(hashToStringBuffer(EMDX3.decodeAvgExt(avgext)));
					buffer.append(hashToStringBuffer(EMDX3.decodeMaxExt(maxext)));
					buffer.append(hashToStringBuffer(EMDX3.decodeMaxBase(maxbase)));
					buffer.append(hashToStringBuffer(EMDX3.decodeTHDStat(thdstat)));
					break;

				case 4: case 5:
					buffer.append(hashLongToStringBuffer(IME.decodeEnergyPos467x(energypos)));
					break;

				case 6: case 7: 
					buffer.append(hashLongToStringBuffer(IME.decodeEnergyPos4680(energypos)));
					buffer.append(hashToStringBuffer(IME.decodeAvgExt4680(avgext)));
					buffer.append(hashToStringBuffer(IME.decodeMaxBase4680(maxbase)));
					break;

				case 8: case 9: case 18: case 19: 
					buffer.append(hashLongToStringBuffer(IME.decodeEnergyPos468x(energypos)));
					buffer.append(hashToStringBuffer(IME.decodeAvgExt4686(avgext)));
					buffer.append(hashToStringBuffer(IME.decodeMaxBase4686(maxbase)));
					break;

				case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 61: case 64: 
					if (sensor.subaddress.startsWith("0:")) {
						buffer.append(hashLongToStringBuffer(EMDX3.decodeTotalEnergyCounter(energypos)));
					} else if (sensor.subaddress.startsWith("1:")) {
						buffer.append(hashLongToStringBuffer(F4.decodeTotalEnergyCounter(energypos)));
					} else if (sensor.subaddress.startsWith("2:")) {
						buffer.append(hashLongToStringBuffer(F4.decodeTotalEnergyCounter12(energypos)));
					} else if (sensor.subaddress.startsWith("3:")) {
						buffer.append(hashLongToStringBuffer(EMS.decodeTotalEnergyCounter(energypos)));
					} else if (sensor.subaddress.startsWith("4:") || sensor.subaddress.startsWith("5:") || sensor.subaddress.startsWith("6:")) {
						buffer.append(hashLongToStringBuffer(IME.decodeTotalEnergyCounter(energypos)));
					}
					break;

				case 20: 
					buffer.append(hashLongToStringBuffer(DMX3.decodeEnergyPos(energypos)));
					buffer.append(hashLongToStringBuffer(DMX3.decodeEnergyNeg(energyneg)));
					break;

				case 21: 
					buffer.append(hashLongToStringBuffer(DPX3.decodeEnergyPos(energypos)));
					buffer.append(hashLongToStringBuffer(DPX3.decodeEnergyNeg(energyneg)));
					break;

				case 39: case 40:
					if (sensor.subaddress.startsWith("0:")) {
						buffer.append(hashLongToStringBuffer(EMDX3.decodeTotalM3Counter(energypos)));
					} else if (sensor.subaddress.startsWith("1:")) {
						buffer.append(hashLongToStringBuffer(F4.decodeTotalM3Counter(energypos)));
					} else if (sensor.subaddress.startsWith("2:")) {
						buffer.append(hashLongToStringBuffer(F4.decodeTotalM3Counter12(energypos)));
					} else if (sensor.subaddress.startsWith("3:")) {
						buffer.append(hashLongToStringBuffer(EMS.decodeTotalM3Counter(energypos)));
					} else if (sensor.subaddress.startsWith("4:") || sensor.subaddress.startsWith("5:") || sensor.subaddress.startsWith("6:")) {
						buffer.append(hashLongToStringBuffer(IME.decodeTotalM3Counter(energypos)));
					}
					break;

				case 41: 
					buffer.append(hashLongToStringBuffer(CONTREL.decodePartialEnergyPos(energypos)));
					buffer.append(hashLongToStringBuffer(CONTREL.decodePartialEnergyNeg(energyneg)));
					buffer.append(hashToStringBuffer(CONTREL.decodeAvgExt(avgext)));
					buffer.append(hashToStringBuffer(CONTREL.decodeMaxBase(maxbase)));
					break;

				case 42: 
					buffer.append(hashLongToStringBuffer(DX3.decodeEnergyPos(energypos)));
					buffer.append(hashLongToStringBuffer(DX3.decodeEnergyNeg(energyneg)));
					break;

				case 43:  
					buffer.append(hashLongToStringBuffer(GENERIC.decodeTotalEnergy(energypos)));
					break;

				case 44: case 92: 
					buffer.append(hashLongToStringBuffer(F4.decodeEnergyPosN200(energypos, 100)));
					buffer.append(hashLongToStringBuffer(F4.decodeEnergyNegN200(energyneg, 100)));
					buffer.append(hashToStringBuffer(F4.decodeAvgExtN200(avgext, 100)));
					buffer.append(hashToStringBuffer(F4.decodeMaxExtN200(maxext)));
					buffer.append(hashToStringBuffer(F4.decodeMaxBaseN200(maxbase, 100)));
					break;

				case 45: case 46: case 93: 
					buffer.append(hashLongToStringBuffer(F4.decodeEnergyPosN200(energypos, 10)));
					buffer.append(hashLongToStringBuffer(F4.decodeEnergyNegN200(energyneg, 10)));
					buffer.append(hashToStringBuffer(F4.decodeAvgExtN200(avgext, 10)));
					buffer.append(hashToStringBuffer(F4.decodeMaxExtN200(maxext)));
					buffer.append(hashToStringBuffer(F4.decodeMaxBaseN200(maxbase, 10)));
					break;

				case 48: case 49: 
					buffer.append(hashLongToStringBuffer(ENTES.decodeEnergyPosMPR46S(energypos)));
					buffer.append(hashLongToStringBuffer(ENTES.decodeEnergyNegMPR46S(energyneg)));
					buffer.append(hashToStringBuffer(ENTES.decodeAvgExtMPR46S(avgext)));
					buffer.append(hashToStringBuffer(ENTES.decodeMaxExtMPR46S(maxext)));
					buffer.append(hashToStringBuffer(ENTES.decodeMaxBaseMPR46S(maxbase)));
					break;

				case 62: 
					buffer.append(hashLongToStringBuffer(EMS.decodeEnergyPos(energypos)));
					buffer.append(hashLongToStringBuffer(EMS.decodeEnergyNeg(energyneg)));
					break;

				case 63: 
					buffer.append(hashLongToStringBuffer(IME.decodeEnergyPos412068(energypos)));
					break;

				case 94: 
					// The device is probed again at log time, using the gateway address kept on
					// the sensor, so the decoder matches the layout that was read.
					switch (IME.checkAndProbeNewVersionD94(sensor.gatewayaddress, sensor.address, false)) {
					case 0:
						buffer.append(hashLongToStringBuffer(IME.decodeEnergyPos4680(energypos)));
						buffer.append(hashToStringBuffer(IME.decodeAvgExt4680(avgext)));
						buffer.append(hashToStringBuffer(IME.decodeMaxBase4680(maxbase)));
						break;
					case 1:
						buffer.append(hashLongToStringBuffer(IME.decodeEnergyPosCE6D(energypos)));
						buffer.append(hashToStringBuffer(IME.decodeAvgExt700043(avgext)));
						buffer.append(hashToStringBuffer(IME.decodeMaxBaseCE6D(maxbase)));
						break;
					}
					break;

				case 96: case 98: case 99: case 105: 
					buffer.append(hashLongToStringBuffer(GreenUpMeasure.decodeEnergyPos(energypos)));
					break;

				case 124: case 125: case 126: case 127:
					// Models 124 to 127 log the SR, SN and ST arrays as R<n>=, N<n>= and T<n>= for
					// each step up to the model's step count, so the decoded arrays must hold at
					// least that many entries.
					Hashtable<String, Integer[]> stepsvalues;
					if (sensor.modelid==126) {
						buffer.append(hashToStringBuffer(ALPTEC.decodeMaxExtX2(maxext)));
						buffer.append(hashToStringBuffer(ALPTEC.decodeMaxBaseX2(maxbase)));
						stepsvalues= ALPTEC.decodeSteps82(steps);
					} else if (sensor.modelid==127) {
						buffer.append(hashToStringBuffer(ALPTEC.decodeMaxExt8(maxext)));
						stepsvalues= ALPTEC.decodeSteps8(steps);
					} else { 
						buffer.append(hashToStringBuffer(ALPTEC.decodeMaxExtX2(maxext)));
						buffer.append(hashToStringBuffer(ALPTEC.decodeMaxBaseX2(maxbase)));
						stepsvalues= ALPTEC.decodeSteps3252(steps);
					}
					Integer [] sr= stepsvalues.get("SR");
					Integer [] sn= stepsvalues.get("SN");
					Integer [] st= stepsvalues.get("ST");
					for (int i= 0; i<ALPTEC.getNumberOfStepsByModel(sensor.modelid); i++) {
						buffer.append('R');
						buffer.append(i+1);
						buffer.append('=');
						buffer.append(sr[i]);
						buffer.append(' ');
						buffer.append('N');
						buffer.append(i+1);
						buffer.append('=');
						buffer.append(sn[i]);
						buffer.append(' ');
						buffer.append('T');
						buffer.append(i+1);
						buffer.append('=');
						buffer.append(st[i]);
						buffer.append(' ');
					}
					break;

				case 136: 
					buffer.append(hashLongToStringBuffer(IME.decodeEnergyPosD4DC(energypos)));
					buffer.append(hashLongToStringBuffer(IME.decodeEnergyNegD4DC(energyneg)));
					buffer.append(hashToStringBuffer(IME.decodeAvgExtD4DC(avgext)));
					buffer.append(hashToStringBuffer(IME.decodeMaxBaseD4DC(maxbase)));
					break;

				case 141: 
					buffer.append(hashLongToStringBuffer(IME.decodeEnergyPosCE2DF(energypos)));
					buffer.append(hashLongToStringBuffer(IME.decodeEnergyNegCE2DF(energyneg)));
					break;

				case 145: case 152: 
					buffer.append(hashLongToStringBuffer(IME.decodeEnergyPosCE4DF(energypos)));
					buffer.append(hashLongToStringBuffer(IME.decodeEnergyNegCE4DF(energyneg)));
					buffer.append(hashToStringBuffer(IME.decodeAvgExtCE4DF(avgext)));
					buffer.append(hashToStringBuffer(IME.decodeMaxExtCE4DF(maxext)));
					buffer.append(hashToStringBuffer(IME.decodeMaxBaseCE4DF(maxbase)));
					break;

				/* ENERGY */
				case 188: case 189: case 190:
					buffer.append(hashLongToStringBuffer(DMX3DPX3EMS.decodeEnergyPos(energypos)));
					buffer.append(hashLongToStringBuffer(DMX3DPX3EMS.decodeEnergyNeg(energyneg)));
					break;

				case 193: 
					buffer.append(hashLongToStringBuffer(IME.decodeEnergyPos700043(energypos)));
					buffer.append(hashLongToStringBuffer(IME.decodeEnergyNeg700043(energyneg)));
					break;
				}

				log.append(sensor.gatewayname);
				log.append('/');
				log.append(sensor.address);
				// The subaddress is added only when non-empty, giving gateway/address/subaddress
				// in the log prefix.
				if (sensor.subaddress!=null && sensor.subaddress.length()>0) {
					log.append('/');
					log.append(sensor.subaddress);
				}
				log.append("] -- ");
				// An empty buffer, from a model with no case here or from decodes that all
				// returned null, is logged as a READ ERROR line instead.
				if (buffer.length()>0) {
					log.append(buffer);
					user.messageLog(log.toString());
				} else {
					log.append("READ ERROR");
					user.errorLog(log.toString());
				}
			}
		} catch (Exception e) {
			// A decode failure while logging lands here, but the raw row below is still written
			// because it is in a separate try.
			user.errorLog("POLLING: STDATA WRITE ERROR ["+sensor.sensorid+"]");
			dataErrorAlert(true);
		}

		try {
			if (energypos!=null) bb.write(energypos);
			if (energyneg!=null) bb.write(energyneg);
			if (avgext!=null) bb.write(avgext);
			if (maxext!=null) bb.write(maxext);
			if (maxbase!=null) bb.write(maxbase);
			if (thdstat!=null) bb.write(thdstat);
			if (steps!=null) bb.write(steps);
			// Locking the statement keeps another thread from overwriting the parameters bound
			// here before execute runs.
			synchronized(ststmt) {
				ststmt.setInt(1, sensor.sensorid);
				ststmt.setTimestamp(2, new Timestamp((new Date()).getTime()));
				ststmt.setInt(3, delta);
				ststmt.setBytes(4, bb.toByteArray());
				ststmt.execute();
			}
		} catch (Exception e) {
			user.errorLog("POLLING: STDATA WRITE ERROR ["+sensor.sensorid+"]");
			dataErrorAlert(true);
		}
	}

	/**
	 * Upsert into endata: a new slot row is inserted, and SQL state 23505 (unique constraint
	 * violation) switches to adding meter to the existing row. Any other SQL error is rethrown to
	 * the caller. The update statement is used under the insert statement's lock, so both must
	 * only be used through this method.
	 */
	private static void endataUpdate(int groupid, int loadid, short lyear, short lmonth, short lday, short lhour, short lmin, Timestamp ltime, long meter) throws Exception {
		synchronized(eninsertstmt) {
			eninsertstmt.setInt(1, groupid);
			eninsertstmt.setInt(2, loadid);
			eninsertstmt.setShort(3, lyear);
			eninsertstmt.setShort(4, lmonth);
			eninsertstmt.setShort(5, lday);
			eninsertstmt.setShort(6, lhour);
			eninsertstmt.setShort(7, lmin);
			eninsertstmt.setTimestamp(8, ltime);
			eninsertstmt.setLong(9, meter);
			try {
				eninsertstmt.execute();
			} catch (SQLException e) {
				if (e.getSQLState().equals("23505")) {
					enupdatestmt.setLong(1, meter);
					enupdatestmt.setTimestamp(2, ltime);
					enupdatestmt.setInt(3, groupid);
					enupdatestmt.setInt(4, loadid);
					enupdatestmt.setShort(5, lyear);
					enupdatestmt.setShort(6, lmonth);
					enupdatestmt.setShort(7, lday);
					enupdatestmt.setShort(8, lhour);
					enupdatestmt.setShort(9, lmin);
					enupdatestmt.execute();
				} else throw e;
			}
		}
	}

	private static void ensdataUpdate(SensorCache sensor, short lyear, short lmonth, short lday, short lhour, short lmin, Timestamp ltime, long meter) throws Exception {
		// The sensor's loadid picks the table: -4 ensdatagas, -3 ensdatawater, any other value
		// ensdata. Each branch upserts the same way as endataUpdate, locking its own insert
		// statement.
		switch (sensor.loadid) {
		case -4:
			synchronized(ensginsertstmt) {
				ensginsertstmt.setInt(1, sensor.sensorid);
				ensginsertstmt.setShort(2, lyear);
				ensginsertstmt.setShort(3, lmonth);
				ensginsertstmt.setShort(4, lday);
				ensginsertstmt.setShort(5, lhour);
				ensginsertstmt.setShort(6, lmin);
				ensginsertstmt.setTimestamp(7, ltime);
				ensginsertstmt.setLong(8, meter);
				try { ensginsertstmt.execute(); } catch (SQLException e) {
					if (e.getSQLState().equals("23505")) {
						ensgupdatestmt.setLong(1, meter);
						ensgupdatestmt.setTimestamp(2, ltime);
						ensgupdatestmt.setInt(3, sensor.sensorid);
						ensgupdatestmt.setShort(4, lyear);
						ensgupdatestmt.setShort(5, lmonth);
						ensgupdatestmt.setShort(6, lday);
						ensgupdatestmt.setShort(7, lhour);
						ensgupdatestmt.setShort(8, lmin);
						ensgupdatestmt.execute();
					} else throw e;
				}
			} break;

		case -3:
			synchronized(enswinsertstmt) {
				enswinsertstmt.setInt(1, sensor.sensorid);
				enswinsertstmt.setShort(2, lyear);
				enswinsertstmt.setShort(3, lmonth);
				enswinsertstmt.setShort(4, lday);
				enswinsertstmt.setShort(5, lhour);
				enswinsertstmt.setShort(6, lmin);
				enswinsertstmt.setTimestamp(7, ltime);
				enswinsertstmt.setLong(8, meter);
				try { enswinsertstmt.execute(); } catch (SQLException e) {
					if (e.getSQLState().equals("23505")) {
						enswupdatestmt.setLong(1, meter);
						enswupdatestmt.setTimestamp(2, ltime);
						enswupdatestmt.setInt(3, sensor.sensorid);
						enswupdatestmt.setShort(4, lyear);
						enswupdatestmt.setShort(5, lmonth);
						enswupdatestmt.setShort(6, lday);
						enswupdatestmt.setShort(7, lhour);
						enswupdatestmt.setShort(8, lmin);
						enswupdatestmt.execute();
					} else throw e;
				}
			} break;

		default:
			synchronized(ensinsertstmt) {
				ensinsertstmt.setInt(1, sensor.sensorid);
				ensinsertstmt.setShort(2, lyear);
				ensinsertstmt.setShort(3, lmonth);
				ensinsertstmt.setShort(4, lday);
				ensinsertstmt.setShort(5, lhour);
				ensinsertstmt.setShort(6, lmin);
				ensinsertstmt.setTimestamp(7, ltime);
				ensinsertstmt.setLong(8, meter);
				try { ensinsertstmt.execute(); } catch (SQLException e) {
					if (e.getSQLState().equals("23505")) {
						ensupdatestmt.setLong(1, meter);
						ensupdatestmt.setTimestamp(2, ltime);
						ensupdatestmt.setInt(3, sensor.sensorid);
						ensupdatestmt.setShort(4, lyear);
						ensupdatestmt.setShort(5, lmonth);
						ensupdatestmt.setShort(6, lday);
						ensupdatestmt.setShort(7, lhour);
						ensupdatestmt.setShort(8, lmin);
						ensupdatestmt.execute();
					} else throw e;
				}
			} break;
		}
	}

	/**
	 * Upsert that adds meter to meterhr and increments samples when the slot row already exists; a
	 * new row starts with samples 1.
	 */
	private static void pfsdataUpdate(SensorCache sensor, short lyear, short lmonth, short lday, short lhour, short lmin, Timestamp ltime, long meter) throws Exception {
		synchronized(pfsinsertstmt) {
			pfsinsertstmt.setInt(1, sensor.sensorid);
			pfsinsertstmt.setShort(2, lyear);
			pfsinsertstmt.setShort(3, lmonth);
			pfsinsertstmt.setShort(4, lday);
			pfsinsertstmt.setShort(5, lhour);
			pfsinsertstmt.setShort(6, lmin);
			pfsinsertstmt.setTimestamp(7, ltime);
			pfsinsertstmt.setLong(8, meter);
			try { pfsinsertstmt.execute(); } catch (SQLException e) {
				if (e.getSQLState().equals("23505")) {
					pfsupdatestmt.setLong(1, meter);
					pfsupdatestmt.setTimestamp(2, ltime);
					pfsupdatestmt.setInt(3, sensor.sensorid);
					pfsupdatestmt.setShort(4, lyear);
					pfsupdatestmt.setShort(5, lmonth);
					pfsupdatestmt.setShort(6, lday);
					pfsupdatestmt.setShort(7, lhour);
					pfsupdatestmt.setShort(8, lmin);
					pfsupdatestmt.execute();
				} else throw e;
			}
		}
	}

	/**
	 * Floors a minute to the start of its consolidation slot by integer division; with an interval
	 * of 10, minute 59 becomes 50. An interval of 0 throws ArithmeticException.
	 */
	private static short roundMinutes(short min) {
		return (short)((min/user.dataConsolidationIntervalMinutes)*user.dataConsolidationIntervalMinutes);
	}

	/**
	 * Stores the THD reply as a timestamped thdata row, then, with eventsLog on, decodes it for
	 * the log. Any failure is logged and raises the data-logger alert.
	 */
	private static void thdataSave(SensorCache sensor, byte[] thd) {
		try {
			synchronized(thstmt) {
				thstmt.setInt(1, sensor.sensorid);
				thstmt.setTimestamp(2, new Timestamp((new Date()).getTime()));
				thstmt.setBytes(3, thd);
				thstmt.execute();
			}

			// The row is written before logging, so a decode failure while logging still raises
			// the alert but the stored row is kept.
			if (Configuration.eventsLog) {
				StringBuffer buffer= new StringBuffer();
				StringBuffer log= new StringBuffer("POLLING: LOGGER [");

				switch (sensor.modelid) {
				case 0: case 1: case 2: case 3: 
					buffer.append(hashToStringBuffer(EMDX3.decodeTHD(thd)));
					break;

				case 21:
					buffer.append(hashToStringBuffer(DPX3.decodeTHD(thd)));
					break;

				case 41: 
					buffer.append(hashToStringBuffer(CONTREL.decodeTHD(thd)));
					break;

				case 42: 
					buffer.append(hashToStringBuffer(DX3.decodeTHD(thd)));
					break;

				case 44: case 45: case 46: case 92: case 93: 
					buffer.append(hashToStringBuffer(F4.decodeTHDN200(thd)));
					break;

				case 48: case 49: 
					buffer.append(hashToStringBuffer(ENTES.decodeTHDMPR46S(thd)));
					break;

				case 62: 
					buffer.append(hashToStringBuffer(EMS.decodeTHD(thd)));
					break;

				case 124: case 125: case 126:
					buffer.append(hashToStringBuffer(ALPTEC.decodeTHDX2(thd)));
					break;

				case 127:
					buffer.append(hashToStringBuffer(ALPTEC.decodeTHD8(thd)));
					break;
				
				case 152: 
					buffer.append(hashToStringBuffer(IME.decodeTHDCE4DF(thd)));
					break;

				/* THD */
				case 188: case 189: case 190:
					buffer.append(hashToStringBuffer(DMX3DPX3EMS.decodeTHD(thd)));
					break;
				}

				log.append(sensor.gatewayname);
				log.append('/');
				log.append(sensor.address);
				log.append("] -- ");
				if (buffer.length()>0) {
					log.append(buffer);
					user.messageLog(log.toString());
				} else {
					log.append("READ ERROR");
					user.errorLog(log.toString());
				}
			}
		} catch (Exception e) {
			user.errorLog("POLLING: THDATA WRITE ERROR ["+sensor.sensorid+"]");
			dataErrorAlert(true);
		}
	}

	/**
	 * Stores one eqdata row: the non-null buffers concatenated in the order avgext, thd, hi, hu,
	 * hv, plus the thderror and herror flags from the model's check methods. Models 41, 44 to 46,
	 * 92 and 93 store false for both, and only models 0 to 3 compute herror, from hu.
	 */
	private static void eqdataSave(SensorCache sensor, byte[] avgext, byte[] thd, byte[] hi, byte[] hu, byte[] hv) {
		ByteArrayOutputStream bb= new ByteArrayOutputStream();

		try {
			if (avgext!=null) bb.write(avgext);
			if (thd!=null) bb.write(thd);
			if (hi!=null) bb.write(hi);
			if (hu!=null) bb.write(hu);
			if (hv!=null) bb.write(hv);

			synchronized(eqstmt) {
				eqstmt.setInt(1, sensor.sensorid);
				eqstmt.setTimestamp(2, new Timestamp((new Date()).getTime()));
				eqstmt.setBytes(3, bb.toByteArray());

				// Parameters 4 and 5 are bound per model inside the same lock, just before
				// execute.
				switch (sensor.modelid) {
				case 0: case 1: case 2: case 3: 
					eqstmt.setBoolean(4, EMDX3.checkTHD(thd));
					eqstmt.setBoolean(5, EMDX3.checkHarmonicU(hu));
					break;

				case 21: 
					eqstmt.setBoolean(4, DPX3.checkTHD(thd));
					eqstmt.setBoolean(5, false);
					break;

				case 41: 
					eqstmt.setBoolean(4, false);
					eqstmt.setBoolean(5, false);
					break;

				case 42: 
					eqstmt.setBoolean(4, DX3.checkTHD(thd));
					eqstmt.setBoolean(5, false);
					break;

				case 44: case 45: case 46: case 92: case 93: 
					eqstmt.setBoolean(4, false);
					eqstmt.setBoolean(5, false);
					break;

				case 48: case 49: 
					eqstmt.setBoolean(4, ENTES.checkTHDMPR46S(thd));
					eqstmt.setBoolean(5, false);
					break;

				case 62:
					eqstmt.setBoolean(4, EMS.checkTHD(thd));
					eqstmt.setBoolean(5, false);
					break;

				case 152: 
					eqstmt.setBoolean(4, IME.checkTHDCE4DF(thd));
					eqstmt.setBoolean(5, false);
					break;
				}
				eqstmt.execute();
			}

			// As in thdataSave, the row is written before logging, so a decode failure while
			// logging still keeps it.
			if (Configuration.eventsLog) {
				StringBuffer buffer= new StringBuffer();
				StringBuffer log= new StringBuffer("POLLING: LOGGER [");

				switch (sensor.modelid) {
				case 0: case 1: case 2: case 3:
					buffer.append(hashToStringBuffer(EMDX3.decodeAvgExt(avgext)));
					buffer.append(hashToStringBuffer(EMDX3.decodeTHD(thd)));
					buffer.append(hashToStringBuffer(EMDX3.decodeHarmonicI(hi)));
					buffer.append(hashToStringBuffer(EMDX3.decodeHarmonicU(hu)));
					buffer.append(hashToStringBuffer(EMDX3.decodeHarmonicV(hv)));
					break;

				case 21:
					buffer.append(hashToStringBuffer(DPX3.decodeTHD(thd)));
					break;

				case 41:
					buffer.append(hashToStringBuffer(CONTREL.decodeAvgExt(avgext)));
					buffer.append(hashToStringBuffer(CONTREL.decodeTHD(thd)));
					break;

				case 42: 
					buffer.append(hashToStringBuffer(DX3.decodeTHD(thd)));
					break;

				case 44: case 45: case 46: 
					// The decode scale follows the same split as polling: 100 for models 44 and
					// 92, 10 for 45, 46 and 93.
					buffer.append(hashToStringBuffer(F4.decodeAvgExtN200(avgext, (sensor.modelid==44 ? 100 : 10))));
					buffer.append(hashToStringBuffer(F4.decodeTHDN200(thd)));
					buffer.append(hashToStringBuffer(F4.decodeHarmonicIN200(hi)));
					buffer.append(hashToStringBuffer(F4.decodeHarmonicVN200(hv)));
					break;

				case 48: 
					buffer.append(hashToStringBuffer(ENTES.decodeAvgExtMPR46S(avgext)));
					buffer.append(hashToStringBuffer(ENTES.decodeTHDMPR46S(thd)));
					break;

				case 49: 
					buffer.append(hashToStringBuffer(ENTES.decodeAvgExtMPR46S(avgext)));
					buffer.append(hashToStringBuffer(ENTES.decodeTHDMPR46S(thd)));
					buffer.append(hashToStringBuffer(ENTES.decodeHarmonicIMPR47S(hi)));
					buffer.append(hashToStringBuffer(ENTES.decodeHarmonicVMPR47S(hv)));
					break;

				case 62: 
					buffer.append(hashToStringBuffer(EMS.decodeTHD(thd)));
					break;

				case 92: case 93: 
					buffer.append(hashToStringBuffer(F4.decodeAvgExtN200(avgext, (sensor.modelid==92 ? 100 : 10))));
					buffer.append(hashToStringBuffer(F4.decodeTHDN200(thd)));
					break;

				case 152: 
					buffer.append(hashToStringBuffer(IME.decodeAvgExtCE4DF(avgext)));
					buffer.append(hashToStringBuffer(IME.decodeTHDCE4DF(thd)));
					break;
				}

				log.append(sensor.gatewayname);
				log.append('/');
				log.append(sensor.address);
				log.append("] -- ");
				if (buffer.length()>0) {
					log.append(buffer);
					user.messageLog(log.toString());
				} else {
					log.append("READ ERROR");
					user.errorLog(log.toString());
				}
			}
		} catch (Exception e) {
			user.errorLog("POLLING: EQDATA WRITE ERROR  ["+sensor.sensorid+"]");
			dataErrorAlert(true);
		}
	}

	/**
	 * Formats a map as "key=value " pairs in the Hashtable's enumeration order, which is
	 * unspecified. A null map gives an empty buffer, which the callers' empty check reports as
	 * READ ERROR if nothing else was appended.
	 */
	private static StringBuffer hashToStringBuffer(Hashtable<String, Integer> values) {
		StringBuffer sb= new StringBuffer();
		if (values!=null) {
			for (Enumeration<String> e= values.keys(); e.hasMoreElements();) {
				String k= e.nextElement();
				sb.append(k);
				sb.append('=');
				sb.append(values.get(k));
				sb.append(' ');
			}
		}
		return sb;
	}

	/**
	 * Same format for maps with Long values, used for the energy counters.
	 */
	private static StringBuffer hashLongToStringBuffer(Hashtable<String, Long> values) {
		StringBuffer sb= new StringBuffer();
		if (values!=null) {
			for (Enumeration<String> e= values.keys(); e.hasMoreElements();) {
				String k= e.nextElement();
				sb.append(k);
				sb.append('=');
				sb.append(values.get(k));
				sb.append(' ');
			}
		}
		return sb;
	}

	/**
	 * Tests reachability by opening a TCP connection with a 3 s timeout to "host" on port 502 or
	 * to "host:port". The gateway error field and its xerr.g<id> UI flag change only on a
	 * transition, so repeated successes or failures cause no UI traffic. Any exception, such as a
	 * refused connection or a bad port number, counts as failure.
	 */
	private static void gatewayTest(GatewayCache gateway) {
		try {
			Socket gwsock= new Socket();
			String[] hostAndPort= gateway.address.split("[:]");
			if (hostAndPort.length==1) gwsock.connect(new InetSocketAddress(gateway.address, 502), 3000);
			else gwsock.connect(new InetSocketAddress(hostAndPort[0], Integer.parseInt(hostAndPort[1])), 3000);
			// A successful connect leaves the socket bound, so this branch is the success path.
			if (gwsock.isBound()) {
				gwsock.close();
				if (gateway.error!=0) {
					gateway.error=0;
					user.uiSet("xerr.g"+gateway.gatewayid, "flag", "false");
				}
				return;
			}
		} catch (Exception e) { }

		if (gateway.error!=1) {
			gateway.error=1;
			user.uiSet("xerr.g"+gateway.gatewayid, "flag", "true");
		}
	}

	/**
	 * Edge-triggered: the xerr.s<id> UI flag and the log line change only on a transition, so
	 * callers can invoke it after every read without flooding the UI or log.
	 */
	public static void sensorErrorFlag(SensorCache sensor, boolean error) {
		if (error) {
			if (sensor.error!=1) {
				sensor.error=1;
				user.uiSet("xerr.s"+sensor.sensorid, "flag", "true");
				user.errorLog("POLLING: SENSOR ERROR ["+sensor.sensorid+"]");
			}
		} else {
			if (sensor.error!=0) {
				sensor.error=0;
				user.uiSet("xerr.s"+sensor.sensorid, "flag", "false");
				user.messageLog("POLLING: SENSOR OK ["+sensor.sensorid+"]");
			}
		}
	}

	/**
	 * Runs a database CHECKPOINT, or CHECKPOINT DEFRAG when defrag is true, and returns at once if
	 * one is already in progress. Failures raise the data-logger alert. Defrag runs are logged
	 * with their duration every time, plain ones only when they took 500 ms or more.
	 */
	public static void checkPoint(boolean defrag) {
		long t= System.currentTimeMillis();
		long dt;

		if (!checkpointSemaphore) {
			PreparedStatement stmt;
			checkpointSemaphore=true;

			try {
				if (defrag) {
					stmt= user.databaseConnection.prepareStatement("checkpoint defrag");
					stmt.execute();
					stmt.close();
				} else checkpoint.execute();
			} catch (Exception e) { 
				user.errorLog("data logger error: CHECKPOINT");
				dataErrorAlert(true);
			}
			dt= System.currentTimeMillis() - t;
			if (defrag) user.messageLog("PROFILING: CHECKPOINTDEFRAG ["+dt+"]");
			else if (dt>=500) user.messageLog("PROFILING: CHECKPOINT ["+dt+"]");
			checkpointSemaphore= false;
		}
	}

	/**
	 * Stamps the time of the alert and sets the datalogger UI flag; each call in this class passes
	 * true.
	 */
	public static void dataErrorAlert(boolean error) {
		user.dataErrorTimestamp= System.currentTimeMillis();
		user.uiSet("xerr.datalogger","flag", error ? "true" : "false");
	}

	/**
	 * Linear scan of sensorCache for a sensor with the given gateway address and device address.
	 * Returns the first match in enumeration order, or null when none matches or the scan throws.
	 */
	public static SensorCache searchSensorCache(String gatewayAddress, int sensorAddress) {
		try {
			for (Enumeration<Integer> e= sensorCache.keys(); e.hasMoreElements();) {
				Integer k= e.nextElement();
				SensorCache sensor= sensorCache.get(k);
				if (!sensor.gatewayaddress.equals(gatewayAddress)) continue;
				if (sensor.address==sensorAddress) return sensor;
			}
		} catch (Exception e) { }
		return null;
	}

	/**
	 * Same scan over gatewayCache by address; returns null when no gateway matches or the scan
	 * throws.
	 */
	public static GatewayCache searchGatewayCache(String gatewayAddress) {
		try {
			for (Enumeration<Integer> e= gatewayCache.keys(); e.hasMoreElements();) {
				Integer k= e.nextElement();
				GatewayCache gateway= gatewayCache.get(k);
				if (gateway.address.equals(gatewayAddress)) return gateway;
			}
		} catch (Exception e) { }
		return null;
	}

	/**
	 * Reads one sensor row directly from the database and builds a new SensorCache with null
	 * gateway name and address, without putting it into sensorCache. Returns null when the id is
	 * unknown or the query fails.
	 */
	public static SensorCache sensorGet(int sensorid) {
		PreparedStatement pstmt= null;
		try {
			pstmt= user.databaseConnection.prepareStatement("select gatewayid, name, address, interfaceaddress, subaddress, scale, unit, modelid, loadid, "+
					"group1id, group2id, group3id, group4id, group5id, enabled, nototals, noalerts, priority "+
					"from sensors where sensorid = ?");
			pstmt.setInt(1, sensorid);
			ResultSet rs= pstmt.executeQuery();
			SensorCache sensor;

			if (rs.next()) sensor= new SensorCache(sensorid, rs.getInt(1), null, null, rs.getString(2), rs.getInt(3), rs.getInt(4), rs.getString(5), rs.getDouble(6), 
					rs.getString(7), rs.getInt(8), rs.getInt(9), rs.getInt(10), rs.getInt(11), rs.getInt(12), rs.getInt(13), 
					rs.getInt(14), rs.getBoolean(15), rs.getBoolean(16), rs.getBoolean(17), rs.getBoolean(18));
			else sensor=null;

			rs.close();
			return sensor;
		} catch (Exception e) {
		} finally {
			try { pstmt.close(); } catch (Exception e) { };
		}

		return null;
	}
}
