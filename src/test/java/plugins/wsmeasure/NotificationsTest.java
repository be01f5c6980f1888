/*
 * Verifies threshold notifications by e-mail and by Telegram. A GreenMail SMTP server receives the
 * mail, and a JDK HttpServer records each request as method, URI and decoded body in posts. Setup
 * points the alert settings at both loopback servers and removes both scheduled pollings. It then
 * creates chart 1, whose I1 reading of 10 is past a high threshold of 5. Tests are ordered because
 * the second relies on the first notification's time.
 */
package plugins.wsmeasure;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.internet.MimeMessage;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NotificationsTest {
  /**
   * The expected body start; the time that follows varies.
   */
  static final String TEXT = "Data & Chart - Notifications: main I1 (1)\r\nThreshold passed by value: 10.00\r\nTime: ";
  /**
   * The handler adds from the server's thread while the test reads, hence a thread-safe list.
   */
  static final List<String> posts = new CopyOnWriteArrayList<>();
  static GreenMail mail;
  static HttpServer bot;

  @BeforeAll
  static void start() throws Exception {
    mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
    mail.start();
    bot = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    bot.createContext("/", x -> {
      posts.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + URLDecoder.decode(new String(x.getRequestBody().readAllBytes(), UTF_8), UTF_8));
      // A length of -1 sends the 200 with no body.
      x.sendResponseHeaders(200, -1);
      x.close();
    });
    bot.start();
    Plant.start(Plant.dpx3(1, 100, 2) + Plant.live(1));
    user.schedulerRemove("data", "polling");
    user.schedulerRemove("datanotifications", "polling");
    String[] s = {"alertsemailalert!", "true", "alertsemailaddress!", "ops@example.com", "alertsemailsubject!", "Alarm",
        "alertssmtphost!", "127.0.0.1", "alertssmtpport!", "" + mail.getSmtp().getPort(), "alertsemailfrom!", "wsm@example.com",
        "alertstelegramalert!", "true", "alertstelegramurl!", "http://127.0.0.1:" + bot.getAddress().getPort(),
        "alertstelegramtoken!", "T0K", "alertstelegramchatid!", "77"};
    for (int i = 0; i < s.length; i += 2) user.varSet(s[i], s[i + 1]);
    Plant.gatewayWithSensors("10:1:21:-1:-1");
    user.schedulerEvent("poll_gw_1", "status");
    // I1 reads 10, past its high threshold of 5; at most one notification each 5 minutes
    Plant.sql("insert into charts (chartid, name, sensorid, datapoint, sampleintervalseconds, lifetimedays, thresholdhigh, thresholdnotifications) values (1, 'main I1', 10, 'I1', 10, 30, 5, 5)");
  }

  @AfterAll
  static void stop(){
    mail.stop();
    bot.stop(0);
  }

  @Test
  @Order(1)
  void thresholdPassSentByMailAndTelegram() throws Exception {
    pollAndSend(false);
    assertTrue(mail.waitForIncomingEmail(5000, 1));
    MimeMessage m = mail.getReceivedMessages()[0];
    assertEquals("Alarm ops@example.com wsm@example.com", m.getSubject() + " " + m.getAllRecipients()[0] + " " + m.getFrom()[0]);
    assertTrue(GreenMailUtil.getBody(m).startsWith(TEXT), GreenMailUtil.getBody(m));
    assertEquals(1, posts.size());
    // The token goes into the path after "bot", and chat id and text are form-encoded in the body.
    assertTrue(posts.get(0).startsWith("POST /botT0K/sendMessage chat_id=77&text=" + TEXT), posts.get(0));
  }

  @Test
  @Order(2)
  void noSecondNotificationWithinGapEvenAfterReload() throws Exception {
    // A reload must not reset the 5-minute gap, so no second mail arrives within 1 s.
    pollAndSend(true);
    assertFalse(mail.waitForIncomingEmail(1000, 2));
    assertEquals(1, posts.size());
    // the gap has passed; an empty subject setting gives the language's subject
    Plant.sql("update charts set thresholdltime = ? where chartid = 1", new Timestamp(System.currentTimeMillis() - 360000));
    user.varSet("alertsemailsubject!", "");
    pollAndSend(true);
    assertTrue(mail.waitForIncomingEmail(5000, 2));
    assertEquals("Energy monitoring alert", mail.getReceivedMessages()[1].getSubject());
    assertEquals(2, posts.size());
  }

  private static void pollAndSend(boolean reload) throws Exception {
    if (reload) user.userRequest(null, "chartsreload", "");
    // Samples first so the notification polling has a value to check.
    user.schedulerEvent("data", "polling");
    user.schedulerEvent("datanotifications", "polling");
  }
}
