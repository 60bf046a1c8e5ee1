/*
 * Stand-in for the phone that receives the records: an emulated Bluetooth device (BlueCove's
 * emulator stack) offering OBEX Object Push (btgoep, UUID 0x1105), and an OBEX-over-TCP listener
 * on the infrared stand-in's loopback port. Each object pushed to it is saved under its NAME in
 * the folder given as the first argument, and its name and length are printed.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

import com.intel.bluetooth.MicroeditionConnector;
import com.sun.cdc.io.j2me.irdaobex.Protocol;

public final class ReceivingPhone extends ServerRequestHandler {
    private final File folder;

    private ReceivingPhone(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "received");
        folder.mkdirs();
        ReceivingPhone phone = new ReceivingPhone(folder);
        phone.serve("btgoep://localhost:" + new UUID(0x1105) + ";name=OBEX Object Push");
        phone.serve("tcpobex://:" + Protocol.port());
        System.out.println("Receiving phone " + LocalDevice.getLocalDevice().getBluetoothAddress()
                + " ready, saving to " + folder.getAbsolutePath());
    }

    /** Accepts OBEX sessions on url, one after another, on a thread of its own. */
    private void serve(String url) throws IOException {
        final SessionNotifier notifier = (SessionNotifier)MicroeditionConnector.open(url);
        new Thread(() -> {
            while (true) {
                try {
                    notifier.acceptAndOpen(this);
                } catch (IOException e) {
                    System.out.println("Session failed: " + e);
                }
            }
        }).start();
    }

    @Override
    public int onPut(Operation op) {
        try {
            HeaderSet headers = op.getReceivedHeaders();
            String name = (String)headers.getHeader(HeaderSet.NAME);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            InputStream in = op.openInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                data.write(buffer, 0, n);
            }
            in.close();
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                data.writeTo(out);
            }
            System.out.println("Received " + name + " " + data.size() + " bytes");
            return ResponseCodes.OBEX_HTTP_OK;
        } catch (IOException e) {
            System.out.println("Receiving failed: " + e);
            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
        }
    }
}
