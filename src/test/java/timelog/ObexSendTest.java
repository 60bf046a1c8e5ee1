/*
 * Checks the infrared and Bluetooth send screens end to end against a receiving phone run in a
 * second JVM. Class setup starts that JVM and waits for its ready line. Each test then drives the
 * MIDlet through Phone and reads back what the receiver saved into a shared temporary folder. All
 * tests share the one receiver process and folder, so each uses its own file name.
 */
package timelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static timelog.SendSaveTest.assertExport;
import static timelog.SendSaveTest.sendSave;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;

/**
 * Send by Infrared and Send by Bluetooth, to the receiving phone of stubs/ started beside the test.
 */
public class ObexSendTest {
    static Process phone;
    static File received;

    @BeforeClass
    public static void startReceivingPhone() throws IOException {
        received = Files.createTempDirectory("received").toFile();
        File log = new File(received.getParentFile(), received.getName() + ".log");
        // The child JVM gets this JVM's classpath to find the stubs, and BlueCove's emulator stack
        // with the emulator's RMI registry hosted there. Its stderr is merged into the log.
        phone = new ProcessBuilder("java", "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistry=true",
                "-cp", System.getProperty("java.class.path"), "stubs.ReceivingPhone", received.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        // Polls the log every 50 ms, up to 600 times (about 30 seconds), for the line the receiver
        // prints once both listeners are open.
        for (int i = 0; i < 600 && !read(log).contains(" ready,"); i++) {
            sleep();
        }
        assertTrue(read(log), read(log).contains(" ready,"));
    }

    @AfterClass
    public static void stopReceivingPhone() {
        // The device of this JVM goes before the phone that hosts the emulator's registry.
        BlueCoveImpl.shutdown();
        phone.destroy();
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Waits up to 100 polls of 50 ms (about 5 seconds) for the receiver to create the file, then
     * reads it; a file still missing makes the read throw.
     */
    static String received(String name) throws IOException {
        File file = new File(received, name);
        for (int i = 0; i < 100 && !file.exists(); i++) {
            sleep();
        }
        return read(file);
    }

    static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void infraredDeliversExport() throws IOException {
        Phone p = sendSave("Send by Infrared");
        p.form("Infrared send");
        p.edit("Filename", "ir.txt");
        p.press("Send");
        assertEquals("Records sent!", p.alert());
        assertExport(received("ir.txt"));
    }

    @Test
    public void infraredRefusesEmptyNameAndReportsNoReceiver() {
        Phone p = sendSave("Send by Infrared");
        p.form("Infrared send");
        p.edit("Filename", "");
        p.press("Send");
        assertEquals("Pls set a filename", p.alert());
        p.press("OK");
        // The receiving phone cannot save into a folder it lacks, and answers with an error.
        p.edit("Filename", "nofolder/ir.txt");
        p.press("Send");
        assertEquals("Request Failed", p.alert());
        p.press("OK");
        p.edit("Filename", "none.txt");
        // The infrared stub connects to the port this property names, while the receiver JVM,
        // started without it, listens on the default port, so sending finds no listener and the
        // MIDlet reports a failure.
        System.setProperty("irdaobex.port", "6599");
        try {
            p.press("Send");
            String result = p.alert();
            assertTrue(result, result.startsWith("Failure:"));
        } finally {
            // Cleared in finally so later tests reach the receiver again even when the assertion
            // fails.
            System.clearProperty("irdaobex.port");
        }
    }

    @Test
    public void setDefaultKeepsFilename() {
        Phone p = sendSave("Send by Infrared");
        p.form("Infrared send");
        p.edit("Filename", "kept.txt");
        p.press("Set default");
        p.press("Back");
        p.list("Send/Save");
        p.select("Send by Bluetooth");
        Form form = p.form("Bluetooth send");
        assertEquals("kept.txt", ((TextField)form.get(0)).getString());
    }

    @Test
    public void bluetoothFindsPhoneAndDeliversExport() throws IOException {
        Phone p = sendSave("Send by Bluetooth");
        p.form("Bluetooth send");
        p.press("Send");
        assertEquals("Pls select a device", p.alert());
        p.press("OK");
        p.press("Search device");
        // Search lists found devices by name; the assertion requires the receiver to be the only
        // one.
        assertEquals(Arrays.asList("Receiving phone"), Phone.rows(p.list("Select Device")));
        p.select("Receiving phone");
        p.form("Bluetooth send");
        p.edit("Filename", "bt.txt");
        p.press("Send");
        assertEquals("Records sent!", p.alert());
        assertExport(received("bt.txt"));
        p.press("OK");
        p.form("Bluetooth send");
        // Known device lists the device found earlier again without a new search.
        p.press("Known device");
        assertEquals(Arrays.asList("Receiving phone"), Phone.rows(p.list("Select Device")));
    }
}
