/*
 * Delivers alert text over two channels: a form-encoded POST to the Telegram sendMessage method,
 * and an SMTP mail through Jakarta Mail. Both read their settings anew on each call through
 * setting(), so a changed variable applies to the next alert.
 */
package plugins.wsmeasure;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * Sends the alerts. The settings are saved variables: "alertssmtphost!", "alertssmtpport!"
 * (default 25), "alertssmtpuser!" and "alertssmtppassword!" (no login when empty) and
 * "alertsemailfrom!" for mail; "alertstelegramurl!" (the Bot API's base URL),
 * "alertstelegramtoken!" and "alertstelegramchatid!" for Telegram. A failure is logged and
 * returns false.
 */
public class Reports {

	public static boolean sendTelegram(String message) {
		try {
			// With the URL setting empty the string has no protocol, so the constructor throws and
			// the catch logs it.
			URL url= new URL(setting("alertstelegramurl!")+"/bot"+setting("alertstelegramtoken!")+"/sendMessage");
			HttpURLConnection conn= (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out= conn.getOutputStream();
			// Both fields are URL-encoded so that spaces, ampersands and non-ASCII text survive
			// the form body.
			out.write(("chat_id="+URLEncoder.encode(setting("alertstelegramchatid!"), "UTF-8")+"&text="+URLEncoder.encode(message, "UTF-8")).getBytes("UTF-8"));
			out.close();
			// Any status but 200 is thrown as an exception, so it is logged the same way as a
			// network failure.
			int code= conn.getResponseCode();
			conn.disconnect();
			if (code!=200) throw new Exception("HTTP "+code);
			return true;
		} catch (Exception e) {
			user.errorLog("REPORTS: TELEGRAM ERROR ["+e.getMessage()+"]");
			return false;
		}
	}

	public static boolean sendMail(String to, String subject, String message) {
		try {
			Properties props= new Properties();
			props.put("mail.smtp.host", setting("alertssmtphost!"));
			// An empty port setting falls back to 25.
			props.put("mail.smtp.port", setting("alertssmtpport!").length()>0 ? setting("alertssmtpport!") : "25");
			props.put("mail.smtp.connectiontimeout", "10000");
			props.put("mail.smtp.timeout", "10000");
			// A non-empty user turns on SMTP auth and picks the send overload that takes user and
			// password.
			boolean login= setting("alertssmtpuser!").length()>0;
			props.put("mail.smtp.auth", Boolean.toString(login));
			Session session= Session.getInstance(props);
			MimeMessage mail= new MimeMessage(session);
			mail.setFrom(new InternetAddress(setting("alertsemailfrom!")));
			mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			mail.setSubject(subject, "UTF-8");
			mail.setText(message, "UTF-8");
			if (login) Transport.send(mail, setting("alertssmtpuser!"), setting("alertssmtppassword!"));
			else Transport.send(mail);
			return true;
		} catch (Exception e) {
			user.errorLog("REPORTS: MAIL ERROR ["+e.getMessage()+"]");
			return false;
		}
	}

	/**
	 * Turns an unset variable into an empty string, so callers test length rather than null.
	 */
	private static String setting(String name) {
		String value= user.varGet(name);
		return value==null ? "" : value.trim();
	}
}
