/*
 * Tests the file save and email screens of Send/Save against a MicroEmulator file system rooted in
 * a temporary folder and against local SMTP servers. sendSave starts a Phone, stores two records
 * and opens a Send/Save item. assertExport then checks the exported text, whether read from disk,
 * from a received mail or, in ObexSendTest, from the OBEX receiver. Email tests start GreenMail or
 * Wiser on port 25 of the loopback address and stop it in finally so the next test can bind the
 * port.
 */
package timelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static timelog.JobsTest.day;
import static timelog.JobsTest.put;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

import org.subethamail.smtp.server.SMTPServer;
import org.subethamail.wiser.Wiser;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * Send/Save: File Save over FileConnection and Send Email over SMTP.
 */
public class SendSaveTest {
    /**
     * The export is tab-separated with CRLF line ends; times carry no zero padding, as 9:0 shows.
     */
    static final String HEADER = "Date\tStart\tEnd\tClient\tTask\tComment1\tComment2\tComment3\r\n";
    /**
     * One row per record stored by sendSave: 540 to 600 minutes give 9:0 to 10:0, and 570 to 660
     * give 9:30 to 11:0; the three comment columns are empty.
     */
    static final String[] ROWS = {"2026-1-5\t9:0\t10:0\tAcme\tDesign\t\t\t\r\n", "2026-1-6\t9:30\t11:0\tBolt\tBuild\t\t\t\r\n"};
    static File fsRoot;

    @BeforeClass
    public static void fileSystem() throws IOException {
        fsRoot = Files.createTempDirectory("fs").toFile();
        // The two folders become the file system roots, listed as c/ and e/ when browsing.
        new File(fsRoot, "c").mkdir();
        new File(fsRoot, "e").mkdir();
        Map<String, String> config = new HashMap<>();
        config.put("fsRoot", fsRoot.getPath());
        // From here on the MIDlet's file connections resolve paths under fsRoot.
        new FileSystem().registerImplementation(config);
    }

    /** The phone with two records, at the Send/Save item given. */
    static Phone sendSave(String item) {
        Phone p = new Phone();
        put(p, "Acme", "Design", day(5), 540, 600);
        put(p, "Bolt", "Build", day(6), 570, 660);
        p.select("Send/Save");
        p.list("Send/Save");
        p.select(item);
        return p;
    }

    /** Asserts that text is the header and the two rows, in any order. */
    static void assertExport(String text) {
        assertTrue(text, text.startsWith(HEADER));
        // Rows may come in either order, so the check is by total length plus containment, which
        // also rejects any extra text.
        String rows = text.substring(HEADER.length());
        assertEquals(text, ROWS[0].length() + ROWS[1].length(), rows.length());
        assertTrue(text, rows.contains(ROWS[0]) && rows.contains(ROWS[1]));
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(fsRoot, path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Returns the alert text, leaving the alert on screen for the caller to dismiss.
     */
    static String save(Phone p, String path) {
        p.form("Save records");
        p.edit("Path/Filename:", path);
        p.press("Save");
        return p.alert();
    }

    @Test
    public void fileSaveWritesExport() throws IOException {
        Phone p = sendSave("File Save");
        assertEquals("Records saved", save(p, "c/saved.txt"));
        assertExport(read("c/saved.txt"));
    }

    @Test
    public void fileSaveAsksBeforeOverwriting() throws IOException {
        Files.write(new File(fsRoot, "c/old.txt").toPath(), "kept".getBytes());
        Phone p = sendSave("File Save");
        p.form("Save records");
        p.edit("Path/Filename:", "c/old.txt");
        p.press("Save");
        p.form("Confirm overwrite!");
        // No goes back to the form and leaves the old contents, so pressing Save again asks once
        // more.
        p.press("No");
        p.form("Save records");
        assertEquals("kept", read("c/old.txt"));
        p.press("Save");
        p.form("Confirm overwrite!");
        p.press("Yes");
        assertEquals("Records saved", p.alert());
        assertExport(read("c/old.txt"));
    }

    @Test
    public void fileSaveRefusesEmptyPathAndFolder() {
        Phone p = sendSave("File Save");
        assertEquals("Set path/filename to save", save(p, ""));
        p.press("OK");
        // A path ending in / names a folder and is refused.
        assertEquals("Please specify a file instead of folder", save(p, "c/"));
    }

    @Test
    public void browsePicksFileAndRemembersFolder() throws IOException {
        Files.write(new File(fsRoot, "e/pick.txt").toPath(), "x".getBytes());
        Phone p = sendSave("File Save");
        p.form("Save records");
        p.press("Browse");
        // Browsing starts at the root list, titled /, whose roots may come in any order.
        assertEquals(new HashSet<>(Arrays.asList("c/", "e/")), new HashSet<>(Phone.rows(p.list("/"))));
        p.select("e/");
        // Inside a folder the first row is .. for going up.
        assertEquals(Arrays.asList("..", "pick.txt"), Phone.rows(p.list("e/")));
        p.select("pick.txt");
        Form form = p.form("Save records");
        assertEquals("e/pick.txt", ((TextField)form.get(0)).getString());
        // Browse reopens in the folder the last pick came from.
        p.press("Browse");
        p.list("e/");
        p.select("..");
        p.list("/");
        p.select("e/");
        p.list("e/");
        // Select cur dir fills the field with the folder itself rather than a file.
        p.press("Select cur dir");
        assertEquals("e/", ((TextField)p.form("Save records").get(0)).getString());
        // After Reset browse root, browsing starts at / again.
        p.press("Reset browse root");
        p.press("Browse");
        p.list("/");
        p.press("Cancel");
        // A stored folder may begin with "/".
        SettingsStore settings = (SettingsStore)p.field(p.midlet, "settings");
        settings.setBrowseFolder("/e/");
        p.form("Save records");
        p.press("Browse");
        p.list("/e/");
    }

    static Form email(Phone p, String server, String from, String to) {
        Form form = p.form("Send Email");
        p.edit("smtp server", server);
        p.edit("from email address", from);
        p.edit("to email address", to);
        return form;
    }

    @Test
    public void sendEmailDeliversExport() throws Exception {
        // GreenMail takes only the standard address form, MAIL FROM:<address>.
        GreenMail mail = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
        mail.start();
        try {
            Phone p = sendSave("Send Email");
            Form form = email(p, "127.0.0.1", "me@here.test", "you@there.test");
            // The choice group is the form's fourth item; this test selects its first entry.
            p.onEventThread(() -> ((ChoiceGroup)form.get(3)).setSelectedIndex(0, true));
            p.press("Send");
            String result = p.alert();
            // The alert carries the server's replies, starting with the 220 greeting.
            assertTrue(result, result.startsWith("Email sent!\n220 "));
            assertEquals(1, mail.getReceivedMessages().length);
            MimeMessage mime = mail.getReceivedMessages()[0];
            // Return-Path records the MAIL FROM address the MIDlet sent.
            assertEquals("<me@here.test>", mime.getHeader("Return-Path")[0]);
            assertNotNull(mail.getUserManager().getUserByEmail("you@there.test"));
            assertEquals("me@here.test", mime.getFrom()[0].toString());
            assertEquals("Timelog records", mime.getSubject());
            // The export arrives as the second body part of the multipart message.
            assertExport((String)((MimeMultipart)mime.getContent()).getBodyPart(1).getContent());
        } finally {
            mail.stop();
        }
    }

    @Test
    public void sendEmailReportsRefusedRecipient() {
        // This Wiser server refuses every recipient.
        Wiser mail = Wiser.accepter((from, to) -> false).server(SMTPServer.port(25).bindAddress(InetAddress.getLoopbackAddress()));
        mail.start();
        try {
            Phone p = sendSave("Send Email");
            email(p, "127.0.0.1", "me@here.test", "nobody@there.test");
            p.press("Send");
            String result = p.alert();
            // A refusal turns the alert to Failed followed by the server's replies, including a
            // 553 reply.
            assertTrue(result, result.startsWith("Failed:\n220 ") && result.contains("\n553 "));
            assertEquals(0, mail.getMessages().size());
        } finally {
            mail.stop();
        }
    }

    @Test
    public void sendEmailRefusesMissingServerAndAddresses() {
        Phone p = sendSave("Send Email");
        email(p, "", "me@here.test", "you@there.test");
        p.press("Send");
        // Each case breaks one field and gets its own alert; OK returns to the form, whose fields
        // email() then overwrites.
        assertEquals("A valid smtp server is required. Check settings", p.alert());
        p.press("OK");
        email(p, "127.0.0.1", "me@here.test", "nobody");
        p.press("Send");
        assertEquals("A valid To email address is required. Check settings", p.alert());
        p.press("OK");
        email(p, "127.0.0.1", "me", "you@there.test");
        p.press("Send");
        assertEquals("A valid From email address is required. Check settings", p.alert());
    }

    @Test
    public void emailFieldsKeptByBack() {
        Phone p = sendSave("Send Email");
        email(p, "mail.test", "me@here.test", "you@there.test");
        // Back keeps the typed values for the next visit in the same MIDlet run.
        p.press("Back");
        p.list("Send/Save");
        p.select("Send Email");
        Form form = p.form("Send Email");
        assertEquals(Arrays.asList("mail.test", "me@here.test", "you@there.test"), Arrays.asList(
                ((TextField)form.get(0)).getString(), ((TextField)form.get(1)).getString(), ((TextField)form.get(2)).getString()));
    }
}
