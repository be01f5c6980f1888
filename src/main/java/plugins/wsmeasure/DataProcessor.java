/*
 * Loops over the charts table and, for each chart, reruns one prepared row query bound to that
 * chart's id. Each file opens with a "name;datapoint" line. Any exception ends the whole export
 * and goes to the error log.
 */
package plugins.wsmeasure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

/**
 * Writes the stored rows of each chart as userdata/charts/chart_<chartid>.csv, one
 * "timestamp;value" line a row, oldest first, for the connector to send.
 */
public class DataProcessor {

	public static void charts() {
		File dir= new File("userdata/charts");
		SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		PreparedStatement charts= null;
		PreparedStatement rows= null;
		try {
			dir.mkdirs();
			charts= user.databaseConnection.prepareStatement("select chartid, name, datapoint from charts order by chartid");
			rows= user.databaseConnection.prepareStatement("select ltime, value from chartsdata where chartid = ? order by ltime");
			ResultSet rs= charts.executeQuery();
			while (rs.next()) {
				// FileOutputStream without append mode replaces the file from an earlier run.
				OutputStreamWriter out= new OutputStreamWriter(new FileOutputStream(new File(dir, "chart_"+rs.getInt(1)+".csv")), "UTF-8");
				out.write(rs.getString(2)+";"+rs.getString(3)+"\r\n");
				// rows is prepared once and reused, so the id must be bound before each
				// executeQuery.
				rows.setInt(1, rs.getInt(1));
				ResultSet data= rows.executeQuery();
				while (data.next()) out.write(sdf.format(data.getTimestamp(1))+";"+data.getDouble(2)+"\r\n");
				data.close();
				out.close();
			}
			rs.close();
		} catch (Exception e) {
			user.errorLog("DATAPROCESSOR: CHARTS EXPORT ERROR ["+e+"]");
		} finally {
			// charts or rows is still null if preparing failed; the empty catch absorbs that.
			try { charts.close(); } catch (Exception e) {}
			try { rows.close(); } catch (Exception e) {}
		}
	}
}
