/*
 * A Robolectric shadow of BluetoothDevice whose sockets are played by a thread running a scripted
 * device, answering the framed requests the app writes and streaming the frames a test sends.
 */
package solralio.toyobd1.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * STAND-IN for the Bluetooth adapters this app talks to (classic OBD1READ, 2K15 unit, fan
 * controller), which are hardware outside the program. A Robolectric shadow of BluetoothDevice:
 * each RFCOMM socket made for a registered address gets a thread that plays that device in the
 * framing BTComService documents. It streams the frames its caller gives, answers GET CFG with its
 * stored settings, stores what set-config and set-fan send, toggles its OBD1/CEL bits, checks the
 * password, and does a password reset across a reconnect. Its addresses are in no licence table.
 */
@Implements(BluetoothDevice.class)
public class DeviceStandIn extends ShadowBluetoothDevice {
    private static final Map<String, Device> devices = new HashMap<String, Device>();

    @RealObject
    BluetoothDevice real;

    /** One device, its state kept across connections. */
    public static class Device {
        public final int type;
        public int eepromWord, ramWord;
        public int[] password = {'a', 'd', 'm', 'i', 'n'};
        /** Fan controller settings, in FanControlConfig order. */
        public int[] settings = new int[6];
        public int alarmTemp, channels;
        public boolean resetPending, panic;
        private volatile OutputStream toApp;

        Device(int _type) {
            type = _type;
        }

        public void sendObd1(int... thirteenValues) throws IOException {
            send(0x01, thirteenValues);
        }

        public void sendAnalog(int... eightValues) throws IOException {
            send(0x02, words(eightValues));
        }

        public void sendKnock(int... samples) throws IOException {
            send(0x03, words(samples));
        }

        public void sendCel(int code) throws IOException {
            send(0x04, code);
        }

        public void sendFan(int on, int wanted) throws IOException {
            send(0x05, on, wanted);
        }

        public synchronized void send(int type, int... payload) throws IOException {
            int[] body = new int[payload.length + 2];
            body[0] = type;
            body[1] = payload.length;
            System.arraycopy(payload, 0, body, 2, payload.length);
            byte[] out = new byte[body.length + 5];
            out[0] = (byte) 0xA5;
            CRC32 crc = new CRC32();
            for (int i = 0; i < body.length; i++) {
                out[i + 1] = (byte) body[i];
                crc.update(body[i] & 0xFF);
            }
            long c = crc.getValue();
            for (int i = 0; i < 4; i++) out[body.length + 1 + i] = (byte) (c >> (24 - 8 * i));
            toApp.write(out);
            toApp.flush();
        }

        static int[] words(int... values) {
            int[] out = new int[values.length * 2];
            for (int i = 0; i < values.length; i++) {
                out[2 * i] = values[i] & 0xFF;
                out[2 * i + 1] = (values[i] >> 8) & 0xFF;
            }
            return out;
        }

        private boolean passwordOk(int[] p, int from) {
            for (int i = 0; i < 5; i++) if (p[from + i] != password[i]) return false;
            return true;
        }

        private void answer(int type, int[] p) throws IOException {
            switch (type) {
                case 0x10: // get configuration
                    int[] v = new int[this.type == 3 ? 15 : 7];
                    v[0] = eepromWord;
                    System.arraycopy(password, 0, v, 1, 5);
                    v[6] = ramWord;
                    if (this.type == 3) {
                        System.arraycopy(settings, 0, v, 6, 6);
                        v[12] = ramWord;
                        v[13] = alarmTemp;
                        v[14] = channels;
                    }
                    send(0x10, words(v));
                    break;
                case 0x11: // password reset request
                    resetPending = true;
                    send(0x11, 1);
                    break;
                case 0x12: // new password
                    if (resetPending && p.length >= 1 && p.length <= 5) {
                        password = Arrays.copyOf(p, 5);
                        resetPending = false;
                        send(0x12, 1);
                    } else {
                        send(0x12, 0);
                    }
                    break;
                case 0x13: // OBD1 stream, EEPROM bit 0
                case 0x14: // CEL output, RAM bit 0
                    if (!passwordOk(p, 1)) {
                        send(type, 1);
                        break;
                    }
                    if (type == 0x13) eepromWord = p[0] != 0 ? eepromWord | 1 : eepromWord & ~1;
                    else ramWord = p[0] != 0 ? ramWord | 1 : ramWord & ~1;
                    send(type, p[0] != 0 ? 5 : 6);
                    break;
                case 0x15: // set configuration
                    int[] w = new int[p.length / 2];
                    for (int i = 0; i < w.length; i++) w[i] = p[2 * i] | (p[2 * i + 1] << 8);
                    if (w.length < 15 || !passwordOk(w, 1)) {
                        send(0x15, 1);
                        break;
                    }
                    eepromWord = w[0];
                    System.arraycopy(w, 6, settings, 0, 6);
                    ramWord = w[12];
                    alarmTemp = w[13];
                    channels = w[14];
                    send(0x15, 0);
                    break;
                case 0x17: // set flags: low byte, password, high byte
                    if (!passwordOk(p, 1)) {
                        send(0x17, 1);
                        break;
                    }
                    eepromWord = p[0] | (p[6] << 8);
                    send(0x17, 0);
                    break;
                case 0x18: // panic
                    if (!passwordOk(p, 0)) {
                        send(0x18, 1);
                        break;
                    }
                    panic = true;
                    send(0x18, 0);
                    break;
                case 0x16: // set fan
                    if (!passwordOk(p, 0)) {
                        send(0x16, 1);
                        break;
                    }
                    ramWord = p[5];
                    send(0x16, 0);
                    break;
            }
        }

        private static int read(InputStream in) throws IOException {
            int b = in.read();
            if (b < 0) throw new IOException("closed");
            return b;
        }

        void play(InputStream fromApp) {
            try {
                while (true) {
                    if (read(fromApp) != 0xA5) continue;
                    int type = read(fromApp), length = read(fromApp);
                    int[] p = new int[length];
                    for (int i = 0; i < length; i++) p[i] = read(fromApp);
                    CRC32 crc = new CRC32();
                    crc.update(type);
                    crc.update(length);
                    for (int b : p) crc.update(b);
                    long c = 0;
                    for (int i = 0; i < 4; i++) c = (c << 8) | read(fromApp);
                    if (c == crc.getValue()) answer(type, p);
                }
            } catch (IOException e) {
                // the app closed the link
            }
        }
    }

    /** Makes (or gives back) the device that plays at this address. */
    public static synchronized Device register(String address, int type) {
        Device d = devices.get(address);
        if (d == null || d.type != type) devices.put(address, d = new Device(type));
        return d;
    }

    public static synchronized void clear() {
        devices.clear();
    }

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // The uuid argument is ignored here, unlike Android, where it picks the service record the
        // socket connects to; a socket for an address that was never registered is still returned,
        // but no thread plays the other end.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        final Device device = devices.get(real.getAddress());
        if (device != null) {
            final ShadowBluetoothSocket shadow = Shadow.extract(socket);
            device.toApp = shadow.getInputStreamFeeder();
            Thread t = new Thread() {
                public void run() {
                    device.play(shadow.getOutputStreamSink());
                }
            };
            t.setDaemon(true);
            t.start();
        }
        return socket;
    }
}
