/*
 * Samples sensor datapoints on a schedule into the chartsdata table, queues and sends threshold
 * alerts, and turns stored rows into averaged JSON chart series. init loads alert texts and
 * registers two scheduler entries. polling first rebuilds the static chart cache from the charts
 * table whenever the initialize flag is set. It then reads each due chart's value, either from the
 * shared per-datapoint dataCache or from the sensor, checks it, queues an alert and writes a row.
 * notifications drains the alert queue in a separate job, the two JSON builders aggregate
 * per-minute groups into calendar slots, consolidate prunes expired rows, and getStorage and
 * dataOverflowCheck compare row estimates against disk-size caps.
 */
package plugins.wsmeasure;

import com.hsyco.HsycoFile;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.hue.JSONObject;

public class DataAndChart {
	/**
	 * Alert label texts, loaded by init and read only by notifications. It stays null until init
	 * has run.
	 */
	private static Properties ptxt = null;

	/**
	 * Rebuilt by polling while holding this table's own lock. getStorage takes the same lock, so
	 * it never sees a half-filled cache.
	 */
	private static Hashtable<Integer, ChartsCache> chartsCache = new Hashtable<Integer, ChartsCache>(); // INDEXED BY 'chartid'
	/**
	 * Last value read for each sensor datapoint. Charts on the same sensor can then reuse one
	 * sensor read within their own sample interval instead of each querying the sensor.
	 */
	private static Hashtable<String, DataCache> dataCache = new Hashtable<String, DataCache>(); // INDEXED BY: 'sensorid' + ':' + 'datapoint'
	/**
	 * At most one pending alert per chart. A newer alert for the same chart replaces an unsent
	 * older one because put overwrites the key.
	 */
	private static Hashtable<Integer, Notification> notificationsQueue = new Hashtable<Integer, Notification>(); // INDEXED BY 'chartid'

	/**
	 * Sum over all charts of lifetimedays * 86400000 / sampleintervalmillis. It stays 0 until a
	 * load completes, and getStorage returns null while it is 0.
	 */
	private static long maxAllChartRows = 0;
	/**
	 * Starts true so the first polling call loads the chart cache. initialize() sets it again, and
	 * so does a failed load, which retries on the next tick.
	 */
	private static boolean initialize = true;

	/**
	 * Margin added below the data minimum and above the data maximum when the chart's own limits
	 * do not cover the data.
	 */
	private final static int CHART_VALUE_EDGE_BAND = 1;
	/**
	 * Row-count caps, one for small and one for large disks. user.smallDisk chooses between them
	 * in getStorage and dataOverflowCheck.
	 */
	private final static int MAX_TOTAL_ROWS_SMALL_DISK = 1000000;
	private final static int MAX_TOTAL_ROWS_LARGE_DISK = 5000000;

	/**
	 * Loads the alert texts for the current locale into ptxt and registers the data and
	 * datanotifications jobs with the scheduler.
	 */
	public static void init() {
		try {
			String language = user.localeToId();
			ptxt = new Properties();
			// The texts file is chosen by the language id, so each locale needs its own
			// text_<id>.txt under the alarms resources folder.
			HsycoFile f = new HsycoFile("plugins/wsmeasure/resources/alarms/", "text_" + language + ".txt");
			ByteArrayInputStream bis = new ByteArrayInputStream(f.getBytes());
    		ptxt.load(bis);
			bis.close();
		} catch (Exception e) {
			// Without the texts the alerts are still sent, each missing label reading "null".
			user.errorLog("DATA&CHART: ALARM TEXTS ERROR [" + e + "]");
			ptxt = new Properties();
		}	

		// Both registrations happen even when the texts failed to load, because the catch above
		// only replaces ptxt with an empty set.
		user.schedulerRegister("data", "polling", 10000);
		user.schedulerRegister("datanotifications", "polling", 60000);
	}

	public static void initialize() {
		initialize = true;
	}
	
	/**
	 * Called by the scheduler. It loads the chart cache when flagged, then polls each enabled
	 * chart whose sample interval has elapsed and stores the value as a chartsdata row.
	 */
	public static void polling() {
		// Tolerance for scheduler timing. With a 10000 ms interval, a chart polled 9950 ms after
		// its last poll is still due, since it is skipped only while less than 9900 ms have
		// passed.
		final int JITTER_BUFFER = 100; // 100ms
		
		// INITIALIZATION:
		if (initialize) {
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			int counterTotal = 0;
			int counterEnabled = 0;
			long maxAllChartRowsInternal = 0;
			
			// Cleared before the load, so that only the catch below can set it back and force a
			// retry on the next call.
			initialize = false;
			
			try {
				synchronized (chartsCache) {
					maxAllChartRows = 0;
					chartsCache.clear();
					// dataCache is emptied together with the chart cache, so values cached under
					// an old chart setup are not reused after a reload.
					dataCache.clear();
					
					pstmt = user.databaseConnection.prepareStatement("select chartid, name, sensorid, enabled, datapoint, sampleintervalseconds, thresholdlow, thresholdhigh, rangelow, rangehigh, lifetimedays, thresholdnotifications, thresholdltime from charts order by chartid");
					rs = pstmt.executeQuery();
					while (rs.next()) {
						int chartid = rs.getInt(1);
						boolean enabled = rs.getBoolean(4);
						// A zero interval here makes the row estimate below divide by zero, which
						// throws, fails the whole load and leaves initialize set.
						int sampleintervalmillis = 1000 * rs.getInt(6);
						// getDouble returns 0 for SQL NULL, so wasNull turns a missing limit into
						// null, which later checks read as "no limit".
						Double thresholdlow = rs.getDouble(7); if (rs.wasNull()) { thresholdlow = null; }
						Double thresholdhigh = rs.getDouble(8); if (rs.wasNull()) { thresholdhigh = null; }
						Double rangelow = rs.getDouble(9); if (rs.wasNull()) { rangelow = null; }
						Double rangehigh = rs.getDouble(10); if (rs.wasNull()) { rangehigh = null; }
						int lifetimedays = rs.getInt(11);
						Integer thresholdnotifications = rs.getInt(12); if (rs.wasNull()) { thresholdnotifications = null; }
						// A missing last-alarm time becomes 0, so the first threshold crossing
						// after a load can always raise an alert.
						Timestamp ts = rs.getTimestamp(13); long thresholdltime = ts == null ? 0 : ts.getTime();
						
						chartsCache.put(chartid, new ChartsCache(chartid, enabled, rs.getString(2), rs.getInt(3), rs.getString(5), sampleintervalmillis, thresholdlow, thresholdhigh, rangelow, rangehigh, lifetimedays, thresholdnotifications, thresholdltime));
						
						// MAXIMUM ROWS STORED FOR THIS CHART:
						maxAllChartRowsInternal += (lifetimedays * 86400000L / sampleintervalmillis);
						
						// PARTIALS:
						if (enabled) counterEnabled++;

						counterTotal++;
					}
					
					// Published only after every row has been read, so a failed load leaves the
					// value at the 0 set above.
					maxAllChartRows = maxAllChartRowsInternal;
				}
				
				user.errorLog("DATA&CHART: INITIALIZED " + counterEnabled + "/" + counterTotal);
				
			} catch (Exception e) {
				initialize = true;
				user.errorLog("DATA&CHART: INITIALIZATION ERROR");
			} finally {
				try {
					// rs or pstmt is still null if prepareStatement or executeQuery failed. The
					// empty catch absorbs the resulting exception.
					rs.close();
				} catch (Exception e) {
				}
				try {
					pstmt.close();
				} catch (Exception e) {
				}
			}
		}
		
		// Polling is skipped entirely until a load has succeeded.
		if (initialize) {
			return;
		}
		
		// POLLING:
		PreparedStatement pstmti = null;
		PreparedStatement pstmtu = null;
		PreparedStatement pstmt2u = null;
		ChartsCache chart = null;

		try {
			// Monotonic milliseconds, used only for interval comparisons with chart and DataCache
			// poll stamps. Stored rows use the wall-clock readtimestampmillis instead, so the two
			// kinds of time must not be mixed.
			long now = System.nanoTime() / 1000000;
			// The three statements are prepared once per tick and reused for every chart.
			pstmti = user.databaseConnection.prepareStatement("insert into chartsdata (chartid, ltime, value) values (?, ?, ?)");
			pstmtu = user.databaseConnection.prepareStatement("update chartsdata set value = ? where chartid = ? and ltime = ?");
			pstmt2u = user.databaseConnection.prepareStatement("update charts set thresholdltime = ? where chartid = ?");

			for (Enumeration<ChartsCache> e = chartsCache.elements(); e.hasMoreElements();) {
				chart = e.nextElement();

				// CHECK ENABLED AND SAMPLE INTERVAL:
				if (!chart.enabled || chart.polltimestampmillis > now - chart.sampleintervalmillis + JITTER_BUFFER) {
					continue;
				}
				
				// The poll stamp is renewed before the sensor checks and the read. A disabled
				// sensor, a failed read or an out-of-range value therefore still waits a full
				// interval before the next attempt.
				long lastpolltimestampmillis = chart.polltimestampmillis;
				chart.polltimestampmillis = now;


				// CHECK SENSOR / GATEWAY:
				SensorCache sensor = Polling.sensorCache.get(chart.sensorid);
				// The gateway is looked up by the sensor's gatewayid. Either one being disabled
				// skips the chart without changing its pollstatus.
				if (sensor == null || !sensor.enabled || !(Polling.gatewayCache.get(sensor.gatewayid)).enabled) {
					continue;
				}


				// GET CACHED VALUE IF STILL VALID:
				Double value = null;
				long readtimestampmillis = 0;
				DataCache data = dataCache.get(chart.sensorid + ":" + chart.datapoint);
				// A cached value is reused only if another chart refreshed it within this chart's
				// interval minus the jitter. With a 10000 ms interval, a value cached 5000 ms ago
				// is used, while one cached 9950 ms ago forces a new read.
				if (data != null && data.polltimestampmillis > now - chart.sampleintervalmillis + JITTER_BUFFER) {
					value = data.value;
					readtimestampmillis = data.readtimestampmillis;
				}


				// READ REQUESTED VALUE FROM REMOTE SENSOR:
				if (value == null) {
					try {
						// The first five characters of the readSensor reply are skipped before the
						// rest is parsed as JSON. Any failure here leaves value null, which is
						// handled as STATUS_ERROR below.
						JSONObject retdata = new JSONObject((user.readSensor(null, chart.sensorid + "," + chart.group)).substring(5));
						JSONObject groupdata = retdata.getJSONObject("sensor").getJSONObject(chart.group);

						// UPDATE DATAPOINT IN DATACACHE:
						readtimestampmillis = System.currentTimeMillis();

						// Every datapoint of the group is parsed. The one this chart asked for
						// goes into value only and is not written to dataCache, while the others
						// are cached for charts sharing this sensor.
						for (Iterator<?> i = groupdata.keys(); i.hasNext(); ) {
							try {
								String k = (String) i.next();
								// A non-numeric field throws and is skipped alone by the inner
								// catch, so the other fields of the group are still cached.
								double v = Double.parseDouble(groupdata.getString(k));
								if (k.equals(chart.datapoint)) {
									value = v;
								} else {
									String dk = chart.sensorid + ":" + k;
									data = dataCache.get(dk);
									if (data == null) {
										dataCache.put(dk, new DataCache(v, now, readtimestampmillis));
									} else {
										data.value = v;
										data.polltimestampmillis = now;
										data.readtimestampmillis = readtimestampmillis;
									}
								}
							} catch (Exception e2) {}
						}
					} catch (Exception e2) {}
				}


				// STORE IN DB IF NOT OUT OF RANGE (OTHERWISE JUST RENEW POLLTIMESTAMPMILLIS: ALREADY DONE ABOVE):
				if (value == null || (chart.rangelow != null && !(value >= chart.rangelow)) || (chart.rangehigh != null && !(value <= chart.rangehigh))) {
					chart.pollstatus = ChartsCache.STATUS_ERROR;
					continue;
				}

				// QUEUE NOTIFICATION (IF NEEDED) TO BE SENT BY A DIFFERENT JOB:
				if (chart.thresholdnotifications != null && readtimestampmillis - chart.thresholdltime > (chart.thresholdnotifications.intValue() * 60000L)) {
					if ((chart.thresholdlow != null && value < chart.thresholdlow) || (chart.thresholdhigh != null && value > chart.thresholdhigh)) {
						Notification n = new Notification(chart.chartid, sensor, value, readtimestampmillis);
						
						notificationsQueue.put(chart.chartid, n);
						
						// SAVE CHART ALARM MOMENT:
						chart.thresholdltime = readtimestampmillis;
						pstmt2u.setTimestamp(1, new Timestamp(readtimestampmillis));
						pstmt2u.setInt(2, chart.chartid);
						pstmt2u.execute();
						
						user.messageLog("DATA&CHART/NOTIFICATIONS: [" + chart.chartid + "] QUEUED VALUE: " + value);
					}
				}

				// OK:
				chart.pollstatus = ChartsCache.STATUS_SUCCESS;
				
				// UPDATE CHART SLOWNESS STATUS:
				chart.slow(now - chart.sampleintervalmillis + JITTER_BUFFER - lastpolltimestampmillis > chart.sampleintervalmillis / 10);

				// POLL OK, STORE IN DB:
				pstmti.setInt(1, chart.chartid);
				pstmti.setTimestamp(2, new Timestamp(readtimestampmillis));
				pstmti.setDouble(3, value);
				
				// Any SQLException from the insert, not only a duplicate key, leads to the update.
				// If the update throws too, the outer catch ends this tick and skips the remaining
				// charts.
				try {
					pstmti.execute();
				} catch (SQLException e2) {
					// PROBABLY LTIME EXISTS ALREADY IN DB -> UPDATE IT:
					pstmtu.setInt(2, chart.chartid);
					pstmtu.setTimestamp(3, new Timestamp(readtimestampmillis));
					pstmtu.setDouble(1, value);
					pstmtu.execute();
				}
			}
		} catch (Exception e) {
			// One failure stops the loop for the rest of this tick. Charts not yet reached keep
			// their old poll stamp and are due again on the next tick.
			user.errorLog("DATA&CHART: POLLING EXCEPTION [" + (chart == null ? "?" : Integer.toString(chart.sensorid)) + "]: " + e.getLocalizedMessage());
		} finally {
			try {
				pstmti.close();
			} catch (Exception e) {}
			try {
				pstmtu.close();
			} catch (Exception e) {}
			try {
				pstmt2u.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Empties the alert queue, building one text message per entry and sending it by Telegram
	 * and/or mail depending on the alert variables.
	 */
	public static void notifications() throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		for (Enumeration<Integer> keys = notificationsQueue.keys(); keys.hasMoreElements(); ) {
			StringBuffer sb = new StringBuffer();
			// The entry is removed before sending, so it is not sent twice. An exception from a
			// send ends the method and leaves any remaining entries queued for the next run.
			Notification n = notificationsQueue.remove(keys.nextElement());
			
			ChartsCache chart = chartsCache.get(n.chartid);
			user.messageLog("DATA&CHART/NOTIFICATIONS: [" + chart.chartid + "] DEQUEUED VALUE: " + n.value);

			// Message layout: a title line with chart name and id, a value line with two decimals,
			// and a line with the read time.
			sb.append(ptxt.getProperty("datachart"));
			sb.append(" - ");
			sb.append(ptxt.getProperty("notifications"));
			sb.append(": ");
			sb.append(chart.name);
			sb.append(" (");
			sb.append(chart.chartid);
			sb.append(")\r\n");
			sb.append(ptxt.getProperty("threshold"));
			sb.append(": ");
			sb.append(String.format("%.2f", n.value));
			sb.append("\r\n");
			sb.append(ptxt.getProperty("alertstimelabel"));
			sb.append(": ");
			sb.append(sdf.format(new Date(n.timestampmillis)));

			String message = sb.toString();

			// Boolean.parseBoolean gives true only for "true" in any case. Any other value,
			// including null, disables that channel.
			if (Boolean.parseBoolean(user.varGet("alertstelegramalert!"))) {
				Reports.sendTelegram(message);
			}
			if (Boolean.parseBoolean(user.varGet("alertsemailalert!"))) {
				String to = user.varGet("alertsemailaddress!");
				String subject = user.varGet("alertsemailsubject!");
				// An empty subject variable falls back to the subject from the texts file.
				Reports.sendMail(to, subject.length() > 0 ? subject : ptxt.getProperty("alertsemailsubject"), message);
			}
		}
	}
	
	/**
	 * Builds the live-chart JSON for one chart. The full series block is included only when rows
	 * newer than time exist or the day number differs. Each series is a comma-separated string
	 * with one field per slot, averaged over all samples in that slot.
	 */
	static String dataLoggerLiveJSON(long time, int chartid) throws Exception { // TIME: INCLUSIVE
		// DATA BOUNDARIES:
		DecimalFormat df = new DecimalFormat("0.##");
		long ltimemax = 0; // START AS MIN
		long ltimemin = Long.MAX_VALUE; // START AS MAX
		// Each of the eight series resets availabledata, and its first averaged value overwrites
		// these, so every series gets its own min and max.
		double datamin = 0; // 0 ONLY FOR init
		double datamax = 0; // 0 ONLY FOR init
		
		// CALENDARS:
		double[] thishourdata = new double[60]; // minutes (data)
		double[] lasthourdata = new double[60]; // minutes (data)
		// Twelve two-hour slots, indexed by hour / 2, so 15:xx lands in slot 7.
		double[] todaydata = new double[12]; // even hours (data)
		double[] yesterdaydata = new double[12]; // even hours (data)
		double[] thismonthdata = new double[31]; // days (data)
		double[] lastmonthdata = new double[31]; // days (data)
		double[] thisyeardata = new double[12]; // months (data)
		double[] lastyeardata = new double[12]; // months (data)
		
		int[] thishoursamples = new int[60]; // minutes (number of samples for averaging)
		int[] lasthoursamples = new int[60]; // minutes (number of samples for averaging)
		int[] todaysamples = new int[12]; // even hours (number of samples for averaging)
		int[] yesterdaysamples = new int[12]; // even hours (number of samples for averaging)
		int[] thismonthsamples = new int[31]; // days (number of samples for averaging)
		int[] lastmonthsamples = new int[31]; // days (number of samples for averaging)
		int[] thisyearsamples = new int[12]; // months (number of samples for averaging)
		int[] lastyearsamples = new int[12]; // months (number of samples for averaging)
		
		long now = System.currentTimeMillis();
		Calendar lasthour = Calendar.getInstance(); lasthour.setTimeInMillis(now - 3600000);
		Calendar today = Calendar.getInstance(); today.setTimeInMillis(now);
		Calendar yesterday = Calendar.getInstance(); yesterday.setTimeInMillis(now - 86400000);
		// Going back day-of-month + 1 days always lands in the previous month. On the 3rd, for
		// example, it goes back 4 days.
		Calendar lastmonth = Calendar.getInstance(); lastmonth.setTimeInMillis(now - 86400000L * (today.get(Calendar.DAY_OF_MONTH) + 1)); // A DAY IN LAST MONTH
		// Midnight of January 1 of the previous year, used as the lower bound of the aggregation
		// query, so rows older than that are never read.
		Calendar lastyear = Calendar.getInstance(); lastyear.setTimeInMillis(now); lastyear.set(Calendar.YEAR, today.get(Calendar.YEAR) - 1); lastyear.set(Calendar.MONTH, 0); lastyear.set(Calendar.DAY_OF_MONTH, 1); lastyear.set(Calendar.HOUR_OF_DAY, 0); lastyear.set(Calendar.MINUTE, 0); lastyear.set(Calendar.SECOND, 0); lastyear.set(Calendar.MILLISECOND, 0); // FIRST DAY OF LAST YEAR
		int hour = today.get(Calendar.HOUR_OF_DAY);
		int day = today.get(Calendar.DAY_OF_MONTH);
		int month = today.get(Calendar.MONTH); // 0-BASED
		int year = today.get(Calendar.YEAR);
		
		// LOCATE RANGE LIMITS:
		Double rangelow = min(chartsCache.get(chartid).thresholdlow , chartsCache.get(chartid).rangelow);
		Double rangehigh = max(chartsCache.get(chartid).thresholdhigh , chartsCache.get(chartid).rangehigh);
		
		PreparedStatement stmt = user.databaseConnection.prepareStatement("select min(ltime), max(ltime) from chartsdata where chartid = ?");
		stmt.setInt(1, chartid);
		ResultSet rs = stmt.executeQuery();

		boolean newdata = false;
		if (rs.next() && rs.getTimestamp(1) != null) {
			ltimemin = rs.getTimestamp(1).getTime();
			ltimemax = rs.getTimestamp(2).getTime();

			// Day numbers come from integer division by 86400000 on epoch milliseconds. When time
			// equals the latest row time on the same day, no series are rebuilt and datalogger is
			// returned as "null".
			if (ltimemax > time || now / 86400000 != time / 86400000) {
				newdata = true;
			}
		} else {
			// With no rows, the start is reported as now and the latest timestamp stays 0.
			ltimemin = now;
		}
		
		rs.close();
		stmt.close();
		
		if (newdata) {
			// Rows are grouped per minute with sum and count. Larger slots add both up, so
			// averages are weighted by sample count: sums 40 over 2 samples and 30 over 1 give 70
			// / 3.
			stmt = user.databaseConnection.prepareStatement("select year(ltime) as lyear, month(ltime) as lmonth, dayofmonth(ltime) as lday, hour(ltime) as lhour, minute(ltime) as lminute, sum(value), count(*), max(ltime) from chartsdata where chartid = ? and ltime >= ? and ltime <= ? group by lyear, lmonth, lday, lhour, lminute");
			stmt.setInt(1, chartid);
			stmt.setTimestamp(2, new Timestamp(lastyear.getTimeInMillis()));
			stmt.setTimestamp(3, new Timestamp(now));
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				int lyear = rs.getShort(1);
				// The code treats the SQL month as 1-based, matching Calendar's 0-based month only
				// after subtracting 1.
				int lmonth = rs.getShort(2) - 1; // 0-based
				int lday = rs.getShort(3);
				int lhour = rs.getShort(4);
				int lminute = rs.getShort(5);
				double value = rs.getDouble(6);
				int samples = rs.getInt(7);
				long l = rs.getTimestamp(8).getTime();
				
				if (l > ltimemax) ltimemax = l;
				if (l < ltimemin) ltimemin = l;

				// One grouped row can feed the year, month, day and hour series at the same time,
				// one present/past pair per granularity.
				if (lyear == year) {
					thisyeardata[lmonth] += value;
					thisyearsamples[lmonth] += samples;
				} else if (lyear == year - 1) {
					lastyeardata[lmonth] += value;
					lastyearsamples[lmonth] += samples;
				}
				
				if (lyear == year && lmonth == month) {
					thismonthdata[lday - 1] += value;
					thismonthsamples[lday - 1] += samples;
				} else if (lyear == lastmonth.get(Calendar.YEAR) && lmonth == lastmonth.get(Calendar.MONTH)) {
					lastmonthdata[lday - 1] += value;
					lastmonthsamples[lday - 1] += samples;
				}
				
				if (lyear == year && lmonth == month && lday == day) {
					todaydata[lhour / 2] += value;
					todaysamples[lhour / 2] += samples;
				} else if (lyear == yesterday.get(Calendar.YEAR) && lmonth == yesterday.get(Calendar.MONTH) && lday == yesterday.get(Calendar.DAY_OF_MONTH)) {
					yesterdaydata[lhour / 2] += value;
					yesterdaysamples[lhour / 2] += samples;
				}
				
				if (lyear == year && lmonth == month && lday == day && lhour == hour) {
					thishourdata[lminute] += value;
					thishoursamples[lminute] += samples;
				} else if (lyear == lasthour.get(Calendar.YEAR) && lmonth == lasthour.get(Calendar.MONTH) && lday == lasthour.get(Calendar.DAY_OF_MONTH) && lhour == lasthour.get(Calendar.HOUR_OF_DAY)) {
					lasthourdata[lminute] += value;
					lasthoursamples[lminute] += samples;
				}
			}
			
			rs.close();
			stmt.close();
		}
		
		// PREPARE JSON STRING WITH PLOT DATA:
		StringBuffer sb = new StringBuffer("{");
		sb.append("\"start\":\"");
		sb.append(new SimpleDateFormat("yyyyMMddHHmmss").format(ltimemin)); // FIRST TIMESTAMP WITH DATA
		sb.append("\"");
		sb.append(",\"maxresolution\":\"minute\""); // THE MAX ACHIEVABLE RESOLUTION
		sb.append(",\"timestamp\":");
		sb.append(ltimemax); // LATEST TIMESTAMP WITH DATA (USEFUL FOR INCREMENTAL UPDATES)
		sb.append(",\"hour\":");
		sb.append(today.get(Calendar.HOUR_OF_DAY));
		sb.append(",\"day\":"); // MONDAY = 0 ... SUNDAY = 6
		switch (today.get(Calendar.DAY_OF_WEEK)) {
			case (Calendar.MONDAY):
				sb.append(0);
				break;
			case (Calendar.TUESDAY):
				sb.append(1);
				break;
			case (Calendar.WEDNESDAY):
				sb.append(2);
				break;
			case (Calendar.THURSDAY):
				sb.append(3);
				break;
			case (Calendar.FRIDAY):
				sb.append(4);
				break;
			case (Calendar.SATURDAY):
				sb.append(5);
				break;
			case (Calendar.SUNDAY):
				sb.append(6);
				break;
		}
		sb.append(",\"month\":");
		sb.append(month);
		sb.append(",\"year\":");
		sb.append(year);
		
		if (newdata) {
			sb.append(",\"datalogger\":{\"type\":\"range\",\"origin\":\"auto\""); // JUST RESPECT RANGE
			
			// LOGGING PLOTS:
			// hour
			sb.append(",\"hour\":{\"avg\":{\"present\":{\"values\":\"");
			boolean availabledata = false;
			// Slots without samples leave an empty field between commas, for example "21.5,,22".
			for (int i = 0; i < thishourdata.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				if (thishoursamples[i] > 0) {
					double d = thishourdata[i] / thishoursamples[i];
					if (availabledata) {
						if (d > datamax) datamax = d;
						if (d < datamin) datamin = d;
					} else {
						availabledata = true;
						datamax = d;
						datamin = d;
					}
					sb.append(df.format(d));
				}
			}

			// Without data, total ends as an empty string. With data, the total string is closed
			// right away and rangemin/rangemax follow as string fields, with the final closing
			// quote coming from the next append.
			sb.append("\",\"total\":\"");
			if (availabledata) {
				sb.append("\",\"rangemin\":\"");
				// The chart's lower limit is used only if it lies below the data. Otherwise the
				// data minimum minus CHART_VALUE_EDGE_BAND (1) is used. With data from 20 to 25,
				// a rangelow of 18 gives 18, and a rangelow of 21 gives 19.
				sb.append(df.format(rangelow != null && rangelow < datamin ? rangelow : datamin - CHART_VALUE_EDGE_BAND));
				sb.append("\",\"rangemax\":\"");
				sb.append(df.format(rangehigh != null && rangehigh > datamax ? rangehigh : datamax + CHART_VALUE_EDGE_BAND));
			}
			
			sb.append("\"},\"past\":{\"values\":\"");
			availabledata = false;
			// The past series restarts availabledata, so its range comes only from its own values
			// and not from the present series above.
			for (int i = 0; i < lasthourdata.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				if (lasthoursamples[i] > 0) {
					double d = lasthourdata[i] / lasthoursamples[i];
					if (availabledata) {
						if (d > datamax) datamax = d;
						if (d < datamin) datamin = d;
					} else {
						availabledata = true;
						datamax = d;
						datamin = d;
					}
					sb.append(df.format(d));
				}
			}

			sb.append("\",\"total\":\"");
			if (availabledata) {
				sb.append("\",\"rangemin\":\"");
				sb.append(df.format(rangelow != null && rangelow < datamin ? rangelow : datamin - CHART_VALUE_EDGE_BAND));
				sb.append("\",\"rangemax\":\"");
				sb.append(df.format(rangehigh != null && rangehigh > datamax ? rangehigh : datamax + CHART_VALUE_EDGE_BAND));
			}
			
			// Closes the past object, the avg object and the hour object, in that order.
			sb.append("\"}}}");
			
			// day
			sb.append(",\"day\":{\"avg\":{\"present\":{\"values\":\"");
			availabledata = false;
			for (int i = 0; i < todaydata.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				if (todaysamples[i] > 0) {
					double d = todaydata[i] / todaysamples[i];
					if (availabledata) {
						if (d > datamax) datamax = d;
						if (d < datamin) datamin = d;
					} else {
						availabledata = true;
						datamax = d;
						datamin = d;
					}
					sb.append(df.format(d));
				}
			}

			sb.append("\",\"total\":\"");
			if (availabledata) {
				sb.append("\",\"rangemin\":\"");
				sb.append(df.format(rangelow != null && rangelow < datamin ? rangelow : datamin - CHART_VALUE_EDGE_BAND));
				sb.append("\",\"rangemax\":\"");
				sb.append(df.format(rangehigh != null && rangehigh > datamax ? rangehigh : datamax + CHART_VALUE_EDGE_BAND));
			}
			
			sb.append("\"},\"past\":{\"values\":\"");
			availabledata = false;
			for (int i = 0; i < yesterdaydata.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				if (yesterdaysamples[i] > 0) {
					double d = yesterdaydata[i] / yesterdaysamples[i];
					if (availabledata) {
						if (d > datamax) datamax = d;
						if (d < datamin) datamin = d;
					} else {
						availabledata = true;
						datamax = d;
						datamin = d;
					}
					sb.append(df.format(d));
				}
			}

			sb.append("\",\"total\":\"");
			if (availabledata) {
				sb.append("\",\"rangemin\":\"");
				sb.append(df.format(rangelow != null && rangelow < datamin ? rangelow : datamin - CHART_VALUE_EDGE_BAND));
				sb.append("\",\"rangemax\":\"");
				sb.append(df.format(rangehigh != null && rangehigh > datamax ? rangehigh : datamax + CHART_VALUE_EDGE_BAND));
			}
			
			// Same three closures for the day block. Month and year follow the same pattern.
			sb.append("\"}}}");
			
			// month
			sb.append(",\"month\":{\"avg\":{\"present\":{\"values\":\"");
			availabledata = false;
			for (int i = 0; i < thismonthdata.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				if (thismonthsamples[i] > 0) {
					double d = thismonthdata[i] / thismonthsamples[i];
					if (availabledata) {
						if (d > datamax) datamax = d;
						if (d < datamin) datamin = d;
					} else {
						availabledata = true;
						datamax = d;
						datamin = d;
					}
					sb.append(df.format(d));
				}
			}

			sb.append("\",\"total\":\"");
			if (availabledata) {
				sb.append("\",\"rangemin\":\"");
				sb.append(df.format(rangelow != null && rangelow < datamin ? rangelow : datamin - CHART_VALUE_EDGE_BAND));
				sb.append("\",\"rangemax\":\"");
				sb.append(df.format(rangehigh != null && rangehigh > datamax ? rangehigh : datamax + CHART_VALUE_EDGE_BAND));
			}
			
			sb.append("\"},\"past\":{\"values\":\"");
			availabledata = false;
			for (int i = 0; i < lastmonthdata.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				if (lastmonthsamples[i] > 0) {
					double d = lastmonthdata[i] / lastmonthsamples[i];
					if (availabledata) {
						if (d > datamax) datamax = d;
						if (d < datamin) datamin = d;
					} else {
						availabledata = true;
						datamax = d;
						datamin = d;
					}
					sb.append(df.format(d));
				}
			}

			sb.append("\",\"total\":\"");
			if (availabledata) {
				sb.append("\",\"rangemin\":\"");
				sb.append(df.format(rangelow != null && rangelow < datamin ? rangelow : datamin - CHART_VALUE_EDGE_BAND));
				sb.append("\",\"rangemax\":\"");
				sb.append(df.format(rangehigh != null && rangehigh > datamax ? rangehigh : datamax + CHART_VALUE_EDGE_BAND));
			}
			
			sb.append("\"}}}");
			
			// year
			sb.append(",\"year\":{\"avg\":{\"present\":{\"values\":\"");
			availabledata = false;
			for (int i = 0; i < thisyeardata.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				if (thisyearsamples[i] > 0) {
					double d = thisyeardata[i] / thisyearsamples[i];
					if (availabledata) {
						if (d > datamax) datamax = d;
						if (d < datamin) datamin = d;
					} else {
						availabledata = true;
						datamax = d;
						datamin = d;
					}
					sb.append(df.format(d));
				}
			}

			sb.append("\",\"total\":\"");
			if (availabledata) {
				sb.append("\",\"rangemin\":\"");
				sb.append(df.format(rangelow != null && rangelow < datamin ? rangelow : datamin - CHART_VALUE_EDGE_BAND));
				sb.append("\",\"rangemax\":\"");
				sb.append(df.format(rangehigh != null && rangehigh > datamax ? rangehigh : datamax + CHART_VALUE_EDGE_BAND));
			}
			
			sb.append("\"},\"past\":{\"values\":\"");
			availabledata = false;
			for (int i = 0; i < lastyeardata.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				if (lastyearsamples[i] > 0) {
					double d = lastyeardata[i] / lastyearsamples[i];
					if (availabledata) {
						if (d > datamax) datamax = d;
						if (d < datamin) datamin = d;
					} else {
						availabledata = true;
						datamax = d;
						datamin = d;
					}
					sb.append(df.format(d));
				}
			}

			sb.append("\",\"total\":\"");
			if (availabledata) {
				sb.append("\",\"rangemin\":\"");
				sb.append(df.format(rangelow != null && rangelow < datamin ? rangelow : datamin - CHART_VALUE_EDGE_BAND));
				sb.append("\",\"rangemax\":\"");
				sb.append(df.format(rangehigh != null && rangehigh > datamax ? rangehigh : datamax + CHART_VALUE_EDGE_BAND));
			}
			
			// The extra brace also closes the datalogger object opened before the hour block.
			sb.append("\"}}}}");
		} else {
			sb.append(",\"datalogger\":\"null\""); // "TIMESTAMP" STILL VALID, NO RANGE
		}
		
		sb.append("}"); // CLOSE JSON

		return sb.toString();
	}

	/**
	 * Builds a single averaged series for one chart over a period chosen by resolution. yyyymmdd
	 * and the hour digits of hhmm set the start, and the returned JSON has the same string layout
	 * as the live chart.
	 */
	static String dataLoggerBrowserJSON (String resolution, String yyyymmdd, String hhmm, int chartid) throws Exception {
		// DATA BOUNDARIES:
		DecimalFormat df = new DecimalFormat("0.##");
		int resolutioncode = 0; // 0: MINUTE, 1: HOUR, 2: DAY, 3: MONTH, 4: YEAR
		double datamin = 0; // 0 ONLY FOR init
		double datamax = 0; // 0 ONLY FOR init

		// DECODE INPUT, GENERATE CALENDAR LIMITS:
		double[] perioddata = null;
		int[] periodsamples = null;
		// The date string must have at least 8 digits and hhmm at least 2. Shorter or non-numeric
		// input throws before any query runs.
		int year = Integer.parseInt(yyyymmdd.substring(0, 4));
		int month = Integer.parseInt(yyyymmdd.substring(4, 6));
		int day = Integer.parseInt(yyyymmdd.substring(6, 8));
		int hour = Integer.parseInt(hhmm.substring(0, 2));
		// Both calendars start at the current time. Each resolution branch then sets every field,
		// so no current-time value leaks into the bounds.
		Calendar from = Calendar.getInstance();
		Calendar to = Calendar.getInstance();
		
		// An unrecognised resolution leaves perioddata null, and the JSON loop below then throws
		// after both queries have run.
		if (resolution.equals("minute")) {
			perioddata = new double[60]; // minutes (data)
			periodsamples = new int[60]; // minutes (number of samples for averaging)
			resolutioncode = 0;
			from.set(Calendar.YEAR, year);
			from.set(Calendar.MONTH, month - 1);
			from.set(Calendar.DAY_OF_MONTH, day);
			from.set(Calendar.HOUR_OF_DAY, hour);
			from.set(Calendar.MINUTE, 0);
			from.set(Calendar.SECOND, 0);
			from.set(Calendar.MILLISECOND, 0);
			to.set(Calendar.YEAR, year);
			to.set(Calendar.MONTH, month - 1);
			to.set(Calendar.DAY_OF_MONTH, day);
			to.set(Calendar.HOUR_OF_DAY, hour);
			to.set(Calendar.MINUTE, 59);
			to.set(Calendar.SECOND, 59);
			to.set(Calendar.MILLISECOND, 0);
		} else if (resolution.equals("hour")) {
			perioddata = new double[24]; // hours (data)
			periodsamples = new int[24]; // hours (number of samples for averaging)
			resolutioncode = 1;
			from.set(Calendar.YEAR, year);
			from.set(Calendar.MONTH, month - 1);
			from.set(Calendar.DAY_OF_MONTH, day);
			from.set(Calendar.HOUR_OF_DAY, 0);
			from.set(Calendar.MINUTE, 0);
			from.set(Calendar.SECOND, 0);
			from.set(Calendar.MILLISECOND, 0);
			to.set(Calendar.YEAR, year);
			to.set(Calendar.MONTH, month - 1);
			to.set(Calendar.DAY_OF_MONTH, day);
			to.set(Calendar.HOUR_OF_DAY, 23);
			to.set(Calendar.MINUTE, 59);
			to.set(Calendar.SECOND, 59);
			to.set(Calendar.MILLISECOND, 0);
		} else if (resolution.equals("day")) {
			perioddata = new double[31]; // days (data)
			periodsamples = new int[31]; // days (number of samples for averaging)
			resolutioncode = 2;
			from.set(Calendar.YEAR, year);
			from.set(Calendar.MONTH, month - 1);
			from.set(Calendar.DAY_OF_MONTH, 1);
			from.set(Calendar.HOUR_OF_DAY, 0);
			from.set(Calendar.MINUTE, 0);
			from.set(Calendar.SECOND, 0);
			from.set(Calendar.MILLISECOND, 0);

			to.set(Calendar.YEAR, year);
			// Setting the month index to the 1-based month selects the next month, and the seconds
			// step then lands on the previous day's last second. For month 2 this is the last
			// second of February. Calendar rolls month 12 into January of the next year.
			to.set(Calendar.MONTH, month);
			to.set(Calendar.DAY_OF_MONTH, 1);
			to.set(Calendar.HOUR_OF_DAY, 0);
			to.set(Calendar.MINUTE, 0);
			to.set(Calendar.SECOND, 0);
			to.set(Calendar.MILLISECOND, 0);
			to.add(Calendar.SECOND, -1); // LAST SECOND OF THE REQUESTED MONTH
		} else if (resolution.equals("month")) {
			perioddata = new double[12]; // months (data)
			periodsamples = new int[12]; // months (number of samples for averaging)
			resolutioncode = 3;
			from.set(Calendar.YEAR, year);
			from.set(Calendar.MONTH, 0);
			from.set(Calendar.DAY_OF_MONTH, 1);
			from.set(Calendar.HOUR_OF_DAY, 0);
			from.set(Calendar.MINUTE, 0);
			from.set(Calendar.SECOND, 0);
			from.set(Calendar.MILLISECOND, 0);
			to.set(Calendar.YEAR, year);
			to.set(Calendar.MONTH, 11);
			to.set(Calendar.DAY_OF_MONTH, 31);
			to.set(Calendar.HOUR_OF_DAY, 23);
			to.set(Calendar.MINUTE, 59);
			to.set(Calendar.SECOND, 59);
			to.set(Calendar.MILLISECOND, 0);
		} else if (resolution.equals("year")) {
			// Ten yearly slots starting at the requested year, with the end bound set at the end
			// of year + 9.
			perioddata = new double[10]; // years (data)
			periodsamples = new int[10]; // years (number of samples for averaging)
			resolutioncode = 4;
			from.set(Calendar.YEAR, year);
			from.set(Calendar.MONTH, 0);
			from.set(Calendar.DAY_OF_MONTH, 1);
			from.set(Calendar.HOUR_OF_DAY, 0);
			from.set(Calendar.MINUTE, 0);
			from.set(Calendar.SECOND, 0);
			from.set(Calendar.MILLISECOND, 0);
			to.set(Calendar.YEAR, year + 9);
			to.set(Calendar.MONTH, 11);
			to.set(Calendar.DAY_OF_MONTH, 31);
			to.set(Calendar.HOUR_OF_DAY, 23);
			to.set(Calendar.MINUTE, 59);
			to.set(Calendar.SECOND, 59);
			to.set(Calendar.MILLISECOND, 0);
		}

		// LOCATE RANGE LIMITS:
		Double rangelow = min(chartsCache.get(chartid).thresholdlow , chartsCache.get(chartid).rangelow);
		Double rangehigh = max(chartsCache.get(chartid).thresholdhigh , chartsCache.get(chartid).rangehigh);

		// COMPUTE OLDEST DATA TIMESTAMP:
		PreparedStatement stmt = user.databaseConnection.prepareStatement("select min(ltime) from chartsdata where chartid = ?");
		stmt.setInt(1, chartid);
		ResultSet rs = stmt.executeQuery();
		long ltimemin;
		if (rs.next() && rs.getTimestamp(1) != null) {
			ltimemin = rs.getTimestamp(1).getTime();
		} else {
			ltimemin = System.currentTimeMillis();
		}
		rs.close();
		stmt.close();

		// COMPUTE THE AVERAGE DATA VALUES:
		stmt = user.databaseConnection.prepareStatement("select year(ltime) as lyear, month(ltime) as lmonth, dayofmonth(ltime) as lday, hour(ltime) as lhour, minute(ltime) as lminute, sum(value), count(*) from chartsdata where chartid = ? and ltime >= ? and ltime <= ? group by lyear, lmonth, lday, lhour, lminute");
		stmt.setInt(1, chartid);
		stmt.setTimestamp(2, new Timestamp(from.getTimeInMillis()));
		stmt.setTimestamp(3, new Timestamp(to.getTimeInMillis()));
		rs = stmt.executeQuery();
		while (rs.next()) {
			// Each grouped row is added to its slot: minute index, hour index, day - 1, month - 1,
			// or year minus the start year. A row in start year + 3 goes to slot 3.
			switch (resolutioncode) {
				case (0): // minute
					perioddata[rs.getShort(5)] += rs.getDouble(6);
					periodsamples[rs.getShort(5)] += rs.getInt(7);
					break;
				case (1): // hour
					perioddata[rs.getShort(4)] += rs.getDouble(6);
					periodsamples[rs.getShort(4)] += rs.getInt(7);
					break;
				case (2): // day
					perioddata[rs.getShort(3) - 1] += rs.getDouble(6);
					periodsamples[rs.getShort(3) - 1] += rs.getInt(7);
					break;
				case (3): // month
					perioddata[rs.getShort(2) - 1] += rs.getDouble(6);
					periodsamples[rs.getShort(2) - 1] += rs.getInt(7);
					break;
				case (4): // year
					perioddata[rs.getShort(1) - from.get(Calendar.YEAR)] += rs.getDouble(6);
					periodsamples[rs.getShort(1) - from.get(Calendar.YEAR)] += rs.getInt(7);
					break;
			}
		}
		rs.close();
		stmt.close();

		// PREPARE JSON STRING WITH PLOT DATA:
		StringBuffer sb = new StringBuffer("{");
		sb.append("\"start\":\"");
		sb.append(new SimpleDateFormat("yyyyMMddHHmmss").format(ltimemin)); // FIRST TIMESTAMP WITH DATA
		sb.append("\"");
		sb.append(",\"maxresolution\":\"minute\""); // THE MAX ACHIEVABLE RESOLUTION
		sb.append(",\"datalogger\":{\"type\":\"range\",\"origin\":\"auto\"");

		// AVERAGED VALUES, UPDATING MIN/MAX DATA VALUE:
		sb.append(",\"browser\":{\"avg\":{\"data\":{\"values\":\"");
		boolean availabledata = false;
		for (int i = 0; i < perioddata.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			if (periodsamples[i] > 0) {
				double d = perioddata[i] / periodsamples[i];
				if (availabledata) {
					if (d > datamax) datamax = d;
					if (d < datamin) datamin = d;
				} else {
					availabledata = true;
					datamax = d;
					datamin = d;
				}
				sb.append(df.format(d));
			}
		}

		sb.append("\",\"total\":\"");
		if (availabledata) {
			sb.append("\",\"rangemin\":\"");
			sb.append(df.format(rangelow != null && rangelow < datamin ? rangelow : datamin - CHART_VALUE_EDGE_BAND));
			sb.append("\",\"rangemax\":\"");
			sb.append(df.format(rangehigh != null && rangehigh > datamax ? rangehigh : datamax + CHART_VALUE_EDGE_BAND));
		}

		// Closes the data, avg, browser and datalogger objects. The next append closes the
		// top-level object.
		sb.append("\"}}}}");
		sb.append("}"); // CLOSE JSON

		return sb.toString();
	}
	
	/**
	 * Deletes, chart by chart, rows older than the chart's lifetime. With 30 days the cutoff is
	 * now minus 2592000000 ms.
	 */
	public static void consolidate() {
		PreparedStatement pstmt = null;
		int deleteCounter = 0;
		long now = System.currentTimeMillis();

		try {
			pstmt = user.databaseConnection.prepareStatement("delete from chartsdata where chartid = ? and ltime < ?");

			for (Enumeration<ChartsCache> e = chartsCache.elements(); e.hasMoreElements();) {
				ChartsCache chart = e.nextElement();
				pstmt.setInt(1, chart.chartid);
				pstmt.setTimestamp(2, new Timestamp(now - (86400000L * chart.lifetimedays.intValue())));
				// Counts across all charts. An exception ends the loop, but deletions already run
				// for earlier charts are not undone here.
				deleteCounter += pstmt.executeUpdate();
			}
			
			if (deleteCounter > 0) {
				user.messageLog("DATA&CHART/CONSOLIDATE: [" + deleteCounter + "] DELETED");
			}
		} catch (Exception e) {
			user.errorLog("DATA&CHART/CONSOLIDATE: GENERIC ERROR [" + e + "]");
		} finally {
			try {
				pstmt.close();
			} catch (Exception e) {
			}
		}
	}
	
	// RETURN THE TREE GROUP IN THE DATAPOINT:
	public static String getDataPointGroup(String datapoint) {
		// Any exception from the lookup, such as an unknown datapoint, is returned as null.
		try {
			return ChartsCache.getDataPointGroup(datapoint);
		} catch (Exception e) {
			return null;
		}
	}

	public static List<String[]> getDatapointsList() {
		return ChartsCache.getDatapointsList();
	}

	/**
	 * Unknown ids give STATUS_UNDEF. A successful last poll that was flagged slow gives
	 * STATUS_SLOW, and anything else returns the stored pollstatus.
	 */
	public static int getStatus(int id) {
		ChartsCache chart = chartsCache.get(id);
		if (chart == null) {
			return ChartsCache.STATUS_UNDEF;
		}
		if (chart.pollstatus == ChartsCache.STATUS_SUCCESS && chart.slow()) {
			return ChartsCache.STATUS_SLOW;
		}
		return chart.pollstatus;
	}
	
	/**
	 * Percentage of the disk cap that this chart's maximum row count would take. For example,
	 * 43200 rows against 1000000 gives 4.32, rounded to 4, and 100 is the cap. It returns null for
	 * an unknown chart, a null lifetime, or before the first load.
	 */
	public static Integer getStorage(int id) {
		double maxChartRows = 0;
		
		synchronized (chartsCache) {
			ChartsCache chart = chartsCache.get(id);
			if (chart != null && chart.lifetimedays != null && maxAllChartRows > 0) {
				// maxAllChartRows only gates this result and does not enter the ratio.
				maxChartRows = (chart.lifetimedays * 86400000L / chart.sampleintervalmillis);
				double r = maxChartRows / (user.smallDisk ? MAX_TOTAL_ROWS_SMALL_DISK : MAX_TOTAL_ROWS_LARGE_DISK);
				return r >= 1 ? 100 : (int)Math.round(100 * r); // RETURN PERCENTAGE (CAPPED AT 100%)
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns true when the estimated row total for all charts exceeds the disk cap. Pass only
	 * chartid to check the stored charts, only interval and lifetime to add a new chart, or all
	 * three to replace a chart's stored settings. Any other mix throws IllegalArgumentException.
	 */
	public static boolean dataOverflowCheck(Integer chartid, Integer chartsampleintervalseconds, Integer chartlifetimedays) throws Exception {
		// EDGE CASES:
		long rowsMaxTotal;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try { // OPTIMIZABLE: KEEP PARTIAL SUMS IN CACHE?
			if (chartid == null && chartsampleintervalseconds != null && chartlifetimedays != null) {
				// NEW CHART BEING ADDED: GET ALL CHARTS + THE ONE BEING ADDED:
				if (chartsampleintervalseconds < 0 || chartlifetimedays < 0) {
					throw new IllegalArgumentException();
				}
				// Example: 7 days at 60 s adds 7 * 86400 / 60 = 10080 rows. A zero interval throws
				// ArithmeticException here.
				rowsMaxTotal = (chartlifetimedays * 86400L) / chartsampleintervalseconds;
				pstmt = user.databaseConnection.prepareStatement("select chartid, sampleintervalseconds, lifetimedays from charts");
			} else if (chartid != null && chartsampleintervalseconds == null && chartlifetimedays == null) {
				// ONLY THE EXISTING CHARTS:
				rowsMaxTotal = 0;
				pstmt = user.databaseConnection.prepareStatement("select chartid, sampleintervalseconds, lifetimedays from charts");
			} else if (chartid != null && chartsampleintervalseconds != null && chartlifetimedays != null){
				// CHART BEING UPDATED: GET ALL OTHER CHARTS + THE UPDATED ONE:
				if (chartsampleintervalseconds < 0 || chartlifetimedays < 0) {
					throw new IllegalArgumentException();
				}
				rowsMaxTotal = (chartlifetimedays * 86400L) / chartsampleintervalseconds;
				// The stored row of the chart being updated is excluded, and its new values,
				// already counted above, take its place.
				pstmt = user.databaseConnection.prepareStatement("select chartid, sampleintervalseconds, lifetimedays from charts where chartid <> ?");
				pstmt.setInt(1, chartid);
			} else {
				// TESTING WITH AN INCONSISTENT REQUEST:
				throw new IllegalArgumentException();
			}
			
			rs = pstmt.executeQuery();
			while (rs.next()) {
				int sampleintervalseconds = rs.getInt(2);
				int lifetimedays = rs.getInt(3);
				// Widened to long before dividing. A stored zero interval throws
				// ArithmeticException, which leaves the method once the finally block has run.
				rowsMaxTotal += ((lifetimedays * 86400L) / sampleintervalseconds);
			}
		} finally {
			try {
				// rs or pstmt is null when the request was rejected before the query. The empty
				// catches absorb that.
				rs.close();
			} catch (Exception e) {}
			try {
				pstmt.close();
			} catch (Exception e) {}
		}

		return rowsMaxTotal > (user.smallDisk ? MAX_TOTAL_ROWS_SMALL_DISK : MAX_TOTAL_ROWS_LARGE_DISK);
	}

	/**
	 * Larger of two nullable limits. It returns null only when both are null and otherwise ignores
	 * a null side, so a chart with only a range or only a threshold still gets a limit.
	 */
	private static Double max(Double num1, Double num2) {
		if (num1 == null && num2 == null) {
			return null;
		}
		if (num1 == null) {
			return num2;
		}
		if (num2 == null) {
			return num1;
		}
		return Double.max(num1, num2);
	}

	/**
	 * Smaller of two nullable limits, with the same null handling as max.
	 */
	private static Double min(Double num1, Double num2) {
		if (num1 == null && num2 == null) {
			return null;
		}
		if (num1 == null) {
			return num2;
		}
		if (num2 == null) {
			return num1;
		}
		return Double.min(num1, num2);
	}
}
