/*
 * Tests the connector's settings form and its backup runs against an in-process SSH server on
 * loopback. The server accepts only user "u" with password "pw" and serves a temporary directory
 * over SCP and SFTP. Setup adds chart 1 with one data row and writes the source files
 * userdata/a/x.txt and userdata/b.txt. Each test stores settings through form(), starts a run with
 * "connectornow" or the "connector"/"trigger" event, and then checks the newest log line and what
 * arrived under the server root. Mode 1 is asserted as a zip sent by SCP and mode 2 as an SFTP
 * mirror.
 */
package plugins.wsmeasure;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConnectorTest {
  static SshServer ssh;
  static Path root;
  /**
   * CHART is the chart export the runs create; its whole charts folder must vanish after a
   * successful run that included it.
   */
  static final File CHART = new File("userdata/charts/chart_1.csv"), X = new File("userdata/a/x.txt");

  @BeforeAll
  static void setUp() throws Exception {
    Plant.start("");
    Plant.sql("insert into charts (chartid, name, sensorid, datapoint, sampleintervalseconds, lifetimedays) values (1, 'c1', 10, 'I1', 10, 30)");
    Plant.sql("insert into chartsdata values (1, timestamp '2026-01-02 03:04:05', 7.5)");
    X.getParentFile().mkdirs();
    Files.writeString(X.toPath(), "hello world");
    Files.writeString(new File("userdata/b.txt").toPath(), "not chosen");
    root = Files.createTempDirectory("sshroot");
    ssh = SshServer.setUpDefaultServer();
    ssh.setHost("127.0.0.1");
    // Port 0 lets the system pick a free port, read back later with getPort.
    ssh.setPort(0);
    SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
    keys.setAlgorithm("RSA");
    ssh.setKeyPairProvider(keys);
    ssh.setKeyExchangeFactories(List.of(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg14), ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhgex)));
    ssh.setSignatureFactories(List.of(BuiltinSignatures.rsa));
    ssh.setPasswordAuthenticator((u, p, s) -> u.equals("u") && p.equals("pw"));
    // Every session is rooted at the temp directory, so destination "/bk" maps to root/bk.
    ssh.setFileSystemFactory(new VirtualFileSystemFactory(root));
    ssh.setCommandFactory(new ScpCommandFactory());
    ssh.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    ssh.start();
  }

  @AfterAll
  static void tearDown() throws Exception {
    ssh.stop(true);
    user.delete(root.toFile());
  }

  static void form(String... kv) {
    HashMap<String, String> m = new HashMap<>();
    // Arguments come in key/value pairs. An odd count would index past the array, and every key is
    // sent with the "xconnector." prefix under session "s".
    for (int i = 0; i < kv.length; i += 2) m.put("xconnector." + kv[i], kv[i + 1]);
    user.userSubmit("s", "xconnector", m);
  }

  static void config(int mode, int port, String pw, String dest, String day) {
    // The host is always loopback with source path "a", chart data included and hour "*"; an empty
    // day suits manual runs.
    form("host", "127.0.0.1", "port", "" + port, "user", "u", "password", pw, "mode", "" + mode,
        "source.paths", "a", "destination", dest, "includedc", "true", "day", day, "hour", "*");
  }

  static String ui(String id) {
    return user.uiGet("xconnector." + id, "value");
  }

  static String newestLog() {
    // Log entries are joined by CRLF with the newest first.
    return ui("log").split("\r\n")[0];
  }

  @Test
  void formSavesMasksPasswordAndLogsNewestFirst() throws Exception {
    form("host", " h1 ", "port", "2222", "user", "u1", "password", "secret", "mode", "2",
        "source.paths", "a, b/c, a", "destination", "/d", "includedc", "TRUE", "day", "Sun", "hour", "0");
    String[][] saved = {{"host", "h1"}, {"port", "2222"}, {"user", "u1"}, {"password", "secret"}, {"mode", "2"},
        {"sourcepaths", "a, b/c"}, {"destinationpath", "/d"}, {"dc", "true"}, {"day", "sun"}, {"hour", "0"}};
    for (String[] kv : saved) assertEquals(kv[1], user.varGet("connector" + kv[0] + "!"), kv[0]);
    // The stored password is kept in the variable while the form shows only a mask.
    assertEquals("******", ui("password"));
    assertEquals("a, b/c", ui("source.paths"));
    user.varSet("connectorhost!", "h2");
    // connectorinit refills the form from the stored variables, so the host changed behind the
    // form shows up.
    assertEquals("ok", user.userRequest("s", "connectorinit", ""));
    assertEquals("h2", ui("host"));
    assertEquals("sun", ui("day"));
    assertTrue(ui("ciphers").contains("AES128-CTR"));
    // Submitting the mask "***" keeps the stored password, and fields left out keep their values.
    form("password", "***");
    assertEquals("secret", user.varGet("connectorpassword!"));
    assertEquals("h2", user.varGet("connectorhost!"));
    form("port", "65535");
    String[] log = ui("log").split("\r\n");
    // A rejected port logs its error first, then the save, so the save is the newest entry.
    assertTrue(log[0].endsWith("configuration saved") && log[1].endsWith("destination host error: 65535"), log[0] + log[1]);
    // An empty password clears both the variable and the field.
    form("password", "");
    assertEquals("", user.varGet("connectorpassword!"));
    assertEquals("", ui("password"));
  }

  @Test
  void formRejectsOutOfRangeValues() {
    // Each case is field, submitted value, then the value shown afterwards. A rejected port shows
    // 22, and mode shows 0 unless it is 1 or 2. Day accepts 1..31 or a weekday abbreviation
    // lowercased, "0" shows "*", and anything else shows blank. Hour accepts 0..23 or "*".
    // includedc is false unless "true", and a path climbing out with ".." is emptied.
    String[][] cases = {{"port", "65534", "65534"}, {"port", "65535", "22"}, {"port", "0", "22"}, {"port", "x", "22"},
        {"mode", "0", "0"}, {"mode", "3", "0"}, {"mode", "-1", "0"}, {"day", "0", "*"}, {"day", "31", "31"},
        {"day", "32", ""}, {"day", "-1", ""}, {"day", "SAT", "sat"}, {"day", "sunday", ""}, {"hour", "23", "23"},
        {"hour", "24", ""}, {"hour", "-1", ""}, {"hour", "*", "*"}, {"includedc", "yes", "false"},
        {"source.paths", "logs", "logs"}, {"source.paths", "x/../../etc", ""}};
    for (String[] c : cases) {
      // Resetting to a known valid form before each case keeps one case's result from affecting
      // the next.
      form("mode", "1", "day", "mon", "hour", "1", "includedc", "true");
      form(c[0], c[1]);
      assertEquals(c[2], ui(c[0]), c[0] + "=" + c[1]);
    }
  }

  @Test
  void nowZipsChosenFoldersWithChartDataByScp() throws Exception {
    config(1, ssh.getPort(), "pw", "/bk", "");
    assertEquals("ok", user.userRequest("s", "connectornow", ""));
    assertTrue(newestLog().endsWith("transfer completed (scp)"), ui("log"));
    TreeSet<String> names = new TreeSet<>();
    // The archive takes its name from the destination: "/bk" becomes bk.zip at the server root.
    try (ZipFile zip = new ZipFile(root.resolve("bk.zip").toFile())) {
      zip.stream().forEach(e -> names.add(e.getName()));
      assertEquals(Files.readString(X.toPath()), new String(zip.getInputStream(zip.getEntry("a/x.txt")).readAllBytes()));
      // The chart export is a CSV with a "name;datapoint" header and then "time;value" rows,
      // CRLF-terminated.
      assertEquals("c1;I1\r\n2026-01-02 03:04:05;7.5\r\n", new String(zip.getInputStream(zip.getEntry("charts/chart_1.csv")).readAllBytes()));
    }
    // Entries are relative to userdata, and b.txt is absent because only "a" was chosen.
    assertEquals("[a/x.txt, charts/chart_1.csv]", names.toString());
    // The temporary chart folder is removed after sending, while the source file stays.
    assertFalse(CHART.getParentFile().exists());
    assertTrue(X.exists());
    assertFalse(Files.getPosixFilePermissions(Path.of(".tmp")).contains(PosixFilePermission.OTHERS_WRITE));
  }

  @Test
  void scheduledRunMirrorsBySftpOnItsDayOnly() throws Exception {
    String[] days = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
    // DAY_OF_WEEK runs from 1 (Sunday) to 7, so days[dow - 1] is today and days[dow % 7] is
    // tomorrow. On Wednesday (4) these are "wed" and "thu".
    int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    config(2, ssh.getPort(), "pw", "/m", days[dow % 7]);
    user.schedulerEvent("connector", "trigger");
    // A trigger on a day other than the configured one sends nothing.
    assertFalse(Files.exists(root.resolve("m")));
    config(2, ssh.getPort(), "pw", "/m", days[dow - 1]);
    user.schedulerEvent("connector", "trigger");
    assertTrue(newestLog().endsWith("synchronization completed (sftp)"), ui("log"));
    assertEquals("hello world", Files.readString(root.resolve("m/a/x.txt")));
    assertTrue(Files.readString(root.resolve("m/charts/chart_1.csv")).startsWith("c1;I1"));
    assertFalse(Files.exists(root.resolve("m/b.txt")));
    assertFalse(CHART.getParentFile().exists());
    // With day "*" the next trigger runs again and overwrites the mirrored file with the changed
    // content.
    Files.writeString(X.toPath(), "hi");
    config(2, ssh.getPort(), "pw", "/m", "*");
    user.schedulerEvent("connector", "trigger");
    assertEquals("hi", Files.readString(root.resolve("m/a/x.txt")));
    // a single file among the source paths is sent as a file
    form("source.paths", "a, b.txt");
    user.schedulerEvent("connector", "trigger");
    assertTrue(newestLog().endsWith("synchronization completed (sftp)"), ui("log"));
    assertEquals("not chosen", Files.readString(root.resolve("m/b.txt")));
  }

  @Test
  void chartFilesKeptAfterAFailedRunOrWhenNotIncluded() throws Exception {
    // A wrong password makes the SCP run fail and leaves the chart export behind.
    config(1, ssh.getPort(), "bad", "/f", "");
    user.userRequest("s", "connectornow", "");
    assertTrue(newestLog().contains("generic (scp) exception"), ui("log"));
    assertTrue(CHART.exists());
    // Port 1 has no server, so the SFTP run fails too, the export stays, and no archive is
    // written.
    config(2, 1, "pw", "/f", "*");
    user.schedulerEvent("connector", "trigger");
    assertTrue(newestLog().contains("generic (sftp) exception"), ui("log"));
    assertTrue(CHART.exists());
    assertFalse(Files.exists(root.resolve("f.zip")));
    config(1, ssh.getPort(), "pw", "/f", "");
    // With chart data excluded a run succeeds, and the leftover export from the failed runs is not
    // removed.
    form("includedc", "false");
    user.userRequest("s", "connectornow", "");
    assertTrue(newestLog().endsWith("transfer completed (scp)"), ui("log"));
    assertTrue(CHART.exists());
  }
}
