/*
 * Runs the Bluetooth link to a licensed adapter and the SQLite log of its OBD1 frames. connect
 * checks the device's licence type and opens an RFCOMM socket on a background thread, then hands
 * it to connected, which starts a ConnectedThread. That thread resynchronises on 0xA5, checks each
 * frame's CRC, stores OBD1 frames and posts every frame to the handler. Outgoing requests are
 * built by frame and sent only to the device types each one allows, with failures answered through
 * the handler. The connection state, reader and replay thread are static, so every instance shares
 * one link; the log methods use LogStore to replay, group trips, export and import rows.
 */
package solralio.toyobd1;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Bluetooth link to the OBD1 adapters, and the log store behind it.
 *
 * Wire format, both ways: 0xA5, type, length, payload (length bytes), then the CRC32 of type,
 * length and payload in four bytes, most significant first (CrcString). 16-bit values go low
 * byte first.
 * Device to app: 0x01 OBD1 frame (13 bytes: ecu inj ign iac rpm vaf ect tps spd ox1 ox2 bs1 bs2),
 * 0x02 analog inputs (8 x 16-bit), 0x03 knock sensor samples (signed 16-bit), 0x04 CEL code
 * (1 byte), 0x05 fan state (fan on, fan wanted), 0x10 configuration (16-bit values: EEPROM word,
 * password x5, for the fan controller the six settings in FanControlConfig order, RAM word, alarm
 * temperature, input channels), 0x11 to 0x18 the one-byte result of the request of the same type.
 * App to device: 0x10 get configuration, 0x11 password reset, 0x12 new password (1 to 5 bytes,
 * taken only after an accepted reset), 0x13 OBD1 stream and 0x14 CEL output (state, password x5),
 * 0x15 set configuration (the 16-bit values of 0x10), 0x16 set outputs (password x5, RAM word),
 * 0x17 set flags (EEPROM word low byte, password x5, high byte), 0x18 panic (password x5).
 * Results: 0x11/0x12 1 accepted, 0 refused; 0x13/0x14 5 on, 6 off, 1 wrong password; 0x15 to
 * 0x18 0 applied, 1 wrong password. The app answers 3 itself when the link is down.
 */
public class BTComService extends AbstractDateFormatRelated {
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord in connect.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final int SYNC = 0xA5;
    static final int T_OBD1 = 0x01, T_ANALOG = 0x02, T_KS = 0x03, T_CEL = 0x04, T_FAN = 0x05;
    static final int T_CONFIG = 0x10, T_PWD_RESET = 0x11, T_PWD_CONFIRM = 0x12, T_OBD1_STATE = 0x13,
            T_CEL_STATE = 0x14, T_SET_CONFIG = 0x15, T_SET_FAN = 0x16, T_SET_FLAGS = 0x17, T_PANIC = 0x18;
    /** Frames closer than this in time belong to the same trip. */
    static final long TRIP_GAP_MS = 5 * 60 * 1000;
    /**
     * Upper bound on the pause between replayed frames: a 10 s gap in the log replays as 1335 ms,
     * a 500 ms gap as 500 ms.
     */
    static final long REPLAY_MAX_STEP_MS = 1335;
    static final String TABLE = "TOYOBD1LOG";
    /**
     * First line of a whole-database export; ImportData refuses a file whose first line differs.
     */
    static final String WHOLEDB_MARK = "TOYOBD1 WHOLEDB";
    /**
     * Column order of the frame values, shared by the table schema, insert, entryAt, the
     * whole-database export header and ImportData's field positions; reordering it changes all of
     * them together and no longer matches files already exported.
     */
    static final String[] COLUMNS = {"ecu", "inj", "ign", "iac", "rpm", "vaf", "ect", "tps", "spd", "ox1", "ox2", "bs1", "bs2"};

    /**
     * 0 when idle, 2 while connecting, 3 once connected, as set by stop, connect and connected; it
     * is static, so every instance reports the same link.
     */
    private static int mState = 0;
    /**
     * The active reader; write, getConnectedThreadType and stop copy it into a local first because
     * another thread may null it.
     */
    private static ConnectedThread mConnectedThread;
    private static Thread mReplayThread;

    private final Context mContext;
    private final Handler mHandler;

    public BTComService(Context ctx, Handler handler) {
        mContext = ctx.getApplicationContext();
        mHandler = handler;
    }

    public static int getState() {
        return mState;
    }

    /**
     * Every state change is also posted to the handler as MESSAGE_STATE_CHANGE with the state in
     * arg1.
     */
    private synchronized void setState(int state) {
        mState = state;
        send(AbstractActivity.MESSAGE_STATE_CHANGE, state, null);
    }

    /**
     * Without a handler, results and data are dropped silently.
     */
    private void send(int what, int arg1, Object obj) {
        if (mHandler != null) mHandler.obtainMessage(what, arg1, -1, obj).sendToTarget();
    }

    private void toast(String text) {
        if (mHandler == null) return;
        Message msg = mHandler.obtainMessage(AbstractActivity.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString("toast", text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * 0 when nothing is connected, otherwise the licence type the link was opened with.
     */
    public int getConnectedThreadType() {
        ConnectedThread t = mConnectedThread;
        return t == null ? 0 : t.type;
    }

    /** Connects to a licensed device; the type comes from the licence tables. */
    public synchronized void connect(final BluetoothDevice device) {
        // Closes any existing link first, so at most one reader is live.
        stop();
        final int type = LicenseValidator.GetDeviceType(device.getAddress());
        if (type == LicenseValidator.UNKNOWN_DEVICE) {
            toast("Unknown device, no licence for " + device.getAddress());
            return;
        }
        setState(2);
        // The blocking socket connect runs off the caller's thread; on failure the state returns
        // to 0 with a toast.
        new Thread() {
            public void run() {
                try {
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    connected(socket, device, type);
                } catch (IOException e) {
                    toast("Unable to connect device");
                    setState(0);
                }
            }
        }.start();
    }

    /** Starts the reader of a connected socket, the device type being known. */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device, int type) throws IOException {
        // Falls back to the MAC when the device reports no name; this label becomes the desc
        // stored with every logged frame.
        String name = device.getName() != null ? device.getName() : device.getAddress();
        mConnectedThread = new ConnectedThread(socket, type, name, device.getAddress());
        Message msg = mHandler == null ? null : mHandler.obtainMessage(AbstractActivity.MESSAGE_DEVICE_NAME);
        if (msg != null) {
            Bundle bundle = new Bundle();
            bundle.putString(TOYOBD1Activity.DEVICE_NAME, name);
            bundle.putString(TOYOBD1Activity.DEVICE_MAC, device.getAddress());
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
        // The state reaches 3 before the reader starts, so listeners see the connection before the
        // first data message.
        setState(3);
        mConnectedThread.start();
    }

    /**
     * Always ends in state 0, even with no link, and also runs at the start of every connect.
     */
    public synchronized void stop() {
        ConnectedThread t = mConnectedThread;
        mConnectedThread = null;
        if (t != null) t.cancel();
        setState(0);
    }

    /** Sends a request; false when no device of one of the given types is connected. */
    private boolean write(int type, byte[] payload, int... deviceTypes) {
        ConnectedThread t = mConnectedThread;
        if (t == null) return false;
        boolean typeOk = false;
        // The frame goes out only if the connected device's type is in deviceTypes; sendOBDRequest
        // passes 2 alone, so with a type 3 device nothing is sent and the caller reports 3.
        for (int d : deviceTypes) typeOk |= d == t.type;
        return typeOk && t.write(frame(type, payload));
    }

    /**
     * Assembles type, length and payload, lets CrcString add the checksum, then puts SYNC in
     * front; an empty 0x10 request becomes 0xA5, 0x10, 0x00 and the CRC. Callers keep payloads
     * within 255 bytes because the length goes in one byte.
     */
    static byte[] frame(int type, byte[] payload) {
        byte[] body = new byte[payload.length + 2];
        body[0] = (byte) type;
        body[1] = (byte) payload.length;
        System.arraycopy(payload, 0, body, 2, payload.length);
        CrcString crc = new CrcString();
        crc.FromOutgoingRAW(body);
        byte[] withCrc = crc.ConvertToBytes();
        byte[] out = new byte[withCrc.length + 1];
        out[0] = (byte) SYNC;
        System.arraycopy(withCrc, 0, out, 1, withCrc.length);
        return out;
    }

    /**
     * Low byte first: 0x1234 becomes 0x34, 0x12, and anything above 16 bits is dropped.
     */
    static byte[] words(int[] values) {
        byte[] out = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            out[2 * i] = (byte) values[i];
            out[2 * i + 1] = (byte) (values[i] >> 8);
        }
        return out;
    }

    /**
     * Inverse of words on received bytes: index 1 reads p[2] | p[3] << 8, so 0x34, 0x12 give
     * 0x1234; each entry is expected to be 0 to 255.
     */
    static int word(int[] payload, int index) {
        return payload[2 * index] | (payload[2 * index + 1] << 8);
    }

    /**
     * Lays out first, five password bytes, then each rest value as one byte; a shorter password
     * leaves zeros, extra password bytes are ignored, and rest values keep only their low 8 bits.
     */
    private static byte[] withPassword(int first, byte[] password, int... rest) {
        byte[] out = new byte[1 + 5 + rest.length];
        out[0] = (byte) first;
        System.arraycopy(password, 0, out, 1, Math.min(5, password.length));
        for (int i = 0; i < rest.length; i++) out[6 + i] = (byte) rest[i];
        return out;
    }

    public void SendPasswordResetRequest() {
        // When the request cannot be sent, result 0 is posted, the same as a refusal from the
        // device.
        if (!write(T_PWD_RESET, new byte[0], 2, 3)) send(AbstractActivity.MESSAGE_2K15_UNIT_PWD_RESET_REQUEST_RESULT, 0, null);
    }

    public void sendPWDResetConfirmation(byte[] newPassword) {
        if (!write(T_PWD_CONFIRM, newPassword, 2, 3)) send(AbstractActivity.MESSAGE_2K15_UNIT_PWD_RESET_CONFIRMATION_RESULT, 0, null);
    }

    public void sendGETCFGRequest() {
        // No fallback message here: with no suitable device the request is simply not sent.
        write(T_CONFIG, new byte[0], 2, 3);
    }

    public void sendOBDRequest(Boolean state, byte[] password) {
        // The payload is the state byte then the password; when unsent the app posts 3 as the obj,
        // in the same form as the device's own results in dispatch.
        if (!write(T_OBD1_STATE, withPassword(state ? 1 : 0, password), 2)) send(AbstractActivity.MESSAGE_2K15_UNIT_OBD1STATE, 0, 3);
    }

    public void sendCELRequest(Boolean state, byte[] password) {
        if (!write(T_CEL_STATE, withPassword(state ? 1 : 0, password), 2)) send(AbstractActivity.MESSAGE_2K15_UNIT_CELSTATE, 0, 3);
    }

    public void sendSetConfigRequest(FanControlConfig cfg) {
        // The order must match the device's 0x10 configuration layout, which
        // FanControlConfig(int[]) reads back in dispatch; fifteen values make a 30-byte payload.
        int[] v = {cfg.eeprom_boolean_states_word, cfg.system_password[0], cfg.system_password[1],
                cfg.system_password[2], cfg.system_password[3], cfg.system_password[4],
                cfg.high_temp_treshold, cfg.low_temp_treshold, cfg.pre_emptive_fan_on_duration,
                cfg.low_speed_treshold, cfg.high_speed_treshold, cfg.operating_temp, cfg.ram_boolean_state_word,
                cfg.alarm_temp, cfg.channel_config};
        if (!write(T_SET_CONFIG, words(v), 3)) send(AbstractActivity.MESSAGE_2K15_UNIT_SET_CONFIG_STATE, 0, 3);
    }

    public void sendSetFanRequest(FanControlConfig cfg) {
        // withPassword puts a placeholder 0 first and copyOfRange drops it, leaving the five
        // password bytes, then the RAM word's low byte.
        byte[] p = withPassword(0, cfg.getSystemPSWD(), cfg.ram_boolean_state_word);
        if (!write(T_SET_FAN, java.util.Arrays.copyOfRange(p, 1, p.length), 3)) send(AbstractActivity.MESSAGE_2K15_UNIT_SET_FAN_STATE, 0, 3);
    }

    /** Sets the fan controller's EEPROM flags word (OBD1 mode, TS/TC/VF2 inputs...). */
    public void sendSetFlagsRequest(FanControlConfig cfg) {
        // The flags word is split across the frame: its low byte first through the byte cast, then
        // the password, then the high byte; 0x0203 sends 0x03, the password, 0x02.
        if (!write(T_SET_FLAGS, withPassword(cfg.eeprom_boolean_states_word, cfg.getSystemPSWD(), cfg.eeprom_boolean_states_word >> 8), 3))
            send(AbstractActivity.MESSAGE_2K15_UNIT_SET_CONFIG_STATE, 0, 3);
    }

    public void sendPanicRequest(byte[] password) {
        byte[] p = withPassword(0, password);
        // Same trimming as sendSetFanRequest, leaving only the five password bytes.
        if (!write(T_PANIC, java.util.Arrays.copyOfRange(p, 1, p.length), 3)) send(AbstractActivity.MESSAGE_2K15_UNIT_SET_FAN_STATE, 0, 3);
    }

    /** Reads the device's frames and hands them to the handler. */
    private class ConnectedThread extends Thread {
        final int type;
        final String desc, mac;
        private final BluetoothSocket socket;
        private final InputStream in;
        private final OutputStream out;
        /**
         * volatile so a cancel from another thread is seen by the read loop.
         */
        private volatile boolean cancelled;
        /**
         * ECU of the last OBD1 frame, attached to later CEL codes; 0 until one arrives.
         */
        private int lastEcu;

        ConnectedThread(BluetoothSocket _socket, int _type, String _desc, String _mac) throws IOException {
            socket = _socket;
            type = _type;
            desc = _desc;
            mac = _mac;
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }

        public void run() {
            try {
                while (!cancelled) {
                    // Bytes outside a frame are skipped until the next sync byte, which also
                    // recovers the stream after a bad frame.
                    if (in.read() != SYNC) continue;
                    int[] body = new int[2];
                    body[0] = readByte();
                    body[1] = readByte();
                    // The length plus six covers type, length, payload and four CRC bytes; length
                    // 13 gives 19 entries with the payload at indices 2 to 14.
                    int[] all = new int[body[1] + 6];
                    all[0] = body[0];
                    all[1] = body[1];
                    for (int i = 2; i < all.length; i++) all[i] = readByte();
                    CrcString crc = new CrcString();
                    crc.FromIncomingWithCRC(all);
                    // A bad CRC discards the frame and reports it, then the hunt for the sync byte
                    // resumes.
                    if (!crc.isValid()) {
                        send(AbstractActivity.MESSAGE_2K15_UNIT_LAST_COMMAND_FAILED, 0, null);
                        continue;
                    }
                    int[] payload = java.util.Arrays.copyOfRange(all, 2, all.length - 4);
                    dispatch(all[0], payload);
                }
            } catch (IOException e) {
                // cancel closes the socket, which also ends the read with an exception; the flag
                // keeps a deliberate stop from being reported as a lost link.
                if (!cancelled) {
                    toast("Device connection was lost");
                    // Clears the shared reader only if no newer connection has replaced it.
                    if (mConnectedThread == this) mConnectedThread = null;
                    setState(0);
                }
            }
        }

        private int readByte() throws IOException {
            int b = in.read();
            // End of stream becomes an IOException, so run ends through the same lost-link path.
            if (b < 0) throw new IOException("end of stream");
            return b;
        }

        private void dispatch(int frameType, int[] p) {
            switch (frameType) {
                case T_OBD1:
                    LogEntryInt entry = new LogEntryInt(-1, p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8],
                            p[9], p[10], p[11], p[12], desc, mac);
                    entry.setDateTime(new Date());
                    lastEcu = p[0];
                    // The frame is stored before it is posted, so the entry sent to the handler
                    // already carries its row id.
                    entry.setid((int) insert(mContext, entry));
                    send(AbstractActivity.MESSAGE_OBD1READ_RECEIVED_DATA, 0, entry);
                    break;
                case T_ANALOG:
                    LogEntry2K15unit analog = new LogEntry2K15unit(word(p, 0), word(p, 1), word(p, 2), word(p, 3),
                            word(p, 4), word(p, 5), word(p, 6), word(p, 7), desc, mac);
                    analog.setDateTime(new Date());
                    send(AbstractActivity.MESSAGE_2K15_RECEIVE_ASYNC_ANALOG_DATA, 0, analog);
                    break;
                case T_KS:
                    // Each byte pair is a signed sample: 0xFF, 0xFF gives -1 after the short cast.
                    KSData ks = new KSData(p.length / 2);
                    for (int i = 0; i < ks.size; i++) ks.sData[i] = (short) word(p, i);
                    send(AbstractActivity.MESSAGE_KS_DATA_RAW, 0, ks);
                    break;
                case T_CEL:
                    CelCode cel = new CelCode();
                    cel.code = p[0];
                    cel.setecu(lastEcu);
                    send(AbstractActivity.MESSAGE_2K15_UNIT_RECEIVE_ASYNC_CELCODE, 0, cel);
                    break;
                case T_FAN:
                    send(AbstractActivity.MESSAGE_2K15_UNIT_FAN_DATA, 0, new int[]{p[0], p[1]});
                    break;
                case T_CONFIG:
                    int[] v = new int[p.length / 2];
                    for (int i = 0; i < v.length; i++) v[i] = word(p, i);
                    // Type 2 needs at least 7 words and type 3 the 15 words of
                    // sendSetConfigRequest; shorter configurations, or other device types, are
                    // dropped.
                    if (type == 2 && v.length >= 7) send(AbstractActivity.MESSAGE_2K15_UNIT_RECEIVE_EEPROM_CONFIG, 0, new EepromData2K15(v));
                    else if (type == 3 && v.length >= 15) send(AbstractActivity.MESSAGE_2K15_UNIT_RECEIVE_EEPROM_CONFIG, 0, new FanControlConfig(v));
                    break;
                case T_PWD_RESET:
                case T_PWD_CONFIRM:
                    // The device's accept or refuse byte goes in arg1, matching the 0 posted when
                    // the request could not be sent.
                    send(frameType == T_PWD_RESET ? AbstractActivity.MESSAGE_2K15_UNIT_PWD_RESET_REQUEST_RESULT
                            : AbstractActivity.MESSAGE_2K15_UNIT_PWD_RESET_CONFIRMATION_RESULT, p[0], null);
                    break;
                case T_OBD1_STATE:
                case T_CEL_STATE:
                    send(frameType == T_OBD1_STATE ? AbstractActivity.MESSAGE_2K15_UNIT_OBD1STATE : AbstractActivity.MESSAGE_2K15_UNIT_CELSTATE, 0, Integer.valueOf(p[0]));
                    break;
                case T_SET_CONFIG:
                case T_SET_FLAGS:
                case T_SET_FAN:
                case T_PANIC:
                    // Set-config and set-flags share one result message, as do set-fan and panic,
                    // so the receiver sees the same message for either request of a pair.
                    send(frameType == T_SET_CONFIG || frameType == T_SET_FLAGS ? AbstractActivity.MESSAGE_2K15_UNIT_SET_CONFIG_STATE
                            : AbstractActivity.MESSAGE_2K15_UNIT_SET_FAN_STATE, 0, Integer.valueOf(p[0]));
                    break;
            }
        }

        /**
         * Returns false on any write error; callers then post their fallback result.
         */
        boolean write(byte[] bytes) {
            try {
                out.write(bytes);
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void cancel() {
            // Set before closing so run treats the resulting exception as deliberate.
            cancelled = true;
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    // ------------------------------------------------------------------ log store

    /** The log database, one per process. */
    static class LogStore extends SQLiteOpenHelper {
        /**
         * Shared by all callers; db replaces it only when given a different application context.
         */
        private static LogStore instance;
        private final Context context;

        private LogStore(Context ctx) {
            // A database stored with a lower version is opened through onUpgrade, which drops all
            // logged rows and curves.
            super(ctx, "myDatabase.db", null, 82);
            context = ctx;
        }

        static synchronized SQLiteDatabase db(Context ctx) {
            if (instance == null || instance.context != ctx.getApplicationContext())
                instance = new LogStore(ctx.getApplicationContext());
            return instance.getWritableDatabase();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Produces id, one INTEGER column per COLUMNS entry, datetime in epoch milliseconds,
            // then desc and mac.
            StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (String c : COLUMNS) sql.append(", ").append(c).append(" INTEGER");
            sql.append(", datetime INTEGER, desc TEXT, mac TEXT)");
            db.execSQL(sql.toString());
            // The datetime index backs the time-range and since-date queries.
            db.execSQL("CREATE INDEX log_time ON " + TABLE + " (datetime)");
            db.execSQL("CREATE TABLE curves (identifier TEXT PRIMARY KEY, file TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrades discard existing data rather than migrating it.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            db.execSQL("DROP TABLE IF EXISTS curves");
            onCreate(db);
        }
    }

    static long insert(Context ctx, LogEntryInt e) {
        // Same order as COLUMNS; booleanState1 and booleanState2 go to bs1 and bs2.
        int[] raw = {e.ecu, e.inj, e.ign, e.iac, e.rpm, e.vaf, e.ect, e.tps, e.spd, e.ox1, e.ox2, e.booleanState1, e.booleanState2};
        ContentValues values = new ContentValues();
        for (int i = 0; i < COLUMNS.length; i++) values.put(COLUMNS[i], raw[i]);
        values.put("datetime", e.getDateTime().getTime());
        values.put("desc", e.getDescMAC());
        values.put("mac", e.getMAC());
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        return LogStore.db(ctx).insert(TABLE, null, values);
    }

    private static LogEntryInt entryAt(Cursor c) {
        int[] v = new int[COLUMNS.length];
        // Columns are looked up by name, so their order in the cursor does not matter.
        for (int i = 0; i < v.length; i++) v[i] = c.getInt(c.getColumnIndexOrThrow(COLUMNS[i]));
        LogEntryInt e = new LogEntryInt(c.getInt(c.getColumnIndexOrThrow("id")), v[0], v[1], v[2], v[3], v[4], v[5],
                v[6], v[7], v[8], v[9], v[10], v[11], v[12], c.getString(c.getColumnIndexOrThrow("desc")),
                c.getString(c.getColumnIndexOrThrow("mac")));
        e.setDateTime(new Date(c.getLong(c.getColumnIndexOrThrow("datetime"))));
        return e;
    }

    /** Rows of one source and ECU in a time range (to covers its whole minute), oldest first. */
    private List<LogEntryInt> query(Date from, Date to, int ecu, String desc, String mac) {
        List<LogEntryInt> list = new ArrayList<LogEntryInt>();
        // A null from drops every filter and returns all rows of every source and ECU; ExtractData
        // relies on this for whole-database exports.
        String where = from == null ? null : "ecu = ? AND desc = ? AND mac = ? AND datetime >= ? AND datetime <= ?";
        // 59999 ms is added to to, so a to of 10:15:00 includes frames up to 10:15:59.999.
        String[] args = from == null ? null : new String[]{Integer.toString(ecu), desc, mac,
                Long.toString(from.getTime()), Long.toString(to.getTime() + 59999)};
        // Ordered by time, ties broken by id, so replay and export follow recording order.
        Cursor c = LogStore.db(mContext).query(TABLE, null, where, args, null, null, "datetime, id");
        while (c.moveToNext()) list.add(entryAt(c));
        c.close();
        return list;
    }

    public List<Ecu> getAllEcus() {
        List<Ecu> list = new ArrayList<Ecu>();
        // Distinct ECU numbers in ascending order, each with an empty name.
        Cursor c = LogStore.db(mContext).query(true, TABLE, new String[]{"ecu"}, null, null, null, null, "ecu", null);
        while (c.moveToNext()) list.add(new Ecu(c.getInt(0), ""));
        c.close();
        return list;
    }

    public List<CLogSource> getAllSources() {
        List<CLogSource> list = new ArrayList<CLogSource>();
        // One entry per distinct desc, mac and ECU, labelled as "desc mac ECU 3".
        Cursor c = LogStore.db(mContext).query(true, TABLE, new String[]{"desc", "mac", "ecu"}, null, null, null, null, "desc, mac, ecu", null);
        while (c.moveToNext()) {
            String ecu = Integer.toString(c.getInt(2));
            list.add(new CLogSource(c.getString(0), c.getString(1), ecu, c.getString(0) + " " + c.getString(1) + " ECU " + ecu));
        }
        c.close();
        return list;
    }

    /** Trips since start, newest first; ECU 0 takes every ECU. */
    public List<Trip> getAllTrips(int ecu, Date start, int injectorSize, int injectorCount, int injectorEvents, float speedCorrection) {
        List<Trip> trips = new ArrayList<Trip>();
        // ECU 0 drops the ECU filter.
        String where = ecu == 0 ? "datetime >= ?" : "datetime >= ? AND ecu = ?";
        String[] args = ecu == 0 ? new String[]{Long.toString(start.getTime())}
                : new String[]{Long.toString(start.getTime()), Integer.toString(ecu)};
        Cursor c = LogStore.db(mContext).query(TABLE, null, where, args, null, null, "datetime, id");
        SimpleDateFormat startFormat = new SimpleDateFormat("yy-MM-dd-HH-mm");
        long first = 0, last = 0;
        float distance = 0, fuel = 0;
        while (c.moveToNext()) {
            LogEntryInt e = entryAt(c);
            long time = e.getDateTime().getTime();
            // A gap over TRIP_GAP_MS closes the running trip: frames at 0 s, 60 s and 400 s give
            // one 60 s trip and a new one starting at 400 s.
            if (first != 0 && time - last > TRIP_GAP_MS) {
                // Inserting at index 0 puts the newest trip first.
                trips.add(0, new Trip(distance, fuel, startFormat.format(new Date(first)), last - first));
                first = 0;
            }
            // first == 0 marks that no trip is in progress, and the totals restart with the new
            // trip.
            if (first == 0) {
                first = time;
                distance = fuel = 0;
            }
            last = time;
            // Each frame's fuel and distance are decoded with the given injector and speed
            // settings, then summed over the trip.
            e.set_fuel_volume(injectorEvents, injectorCount, injectorSize, speedCorrection);
            fuel += e.get_decoded_fuel_volume();
            distance += e.get_decoded_distance(0, speedCorrection);
        }
        c.close();
        // Closes the last trip, which no later gap ended.
        if (first != 0) trips.add(0, new Trip(distance, fuel, startFormat.format(new Date(first)), last - first));
        return trips;
    }

    public boolean GetReplayDataState() {
        Thread t = mReplayThread;
        return t != null && t.isAlive();
    }

    public void StopReplayData(Context ctx) {
        Thread t = mReplayThread;
        mReplayThread = null;
        // The interrupt wakes a sleeping replay, and clearing mReplayThread ends the loop of one
        // that is not sleeping.
        if (t != null) t.interrupt();
    }

    /** Plays stored frames back through the handler, paced by their own time steps. */
    public void ReplayData(final Date from, final Date to, final int ecu, Context ctx, final String desc, final String mac) {
        // One replay runs at a time: starting a new one stops the old.
        StopReplayData(ctx);
        mReplayThread = new Thread() {
            public void run() {
                send(AbstractActivity.MESSAGE_PROCESSING_NOW, 0, null);
                // The query runs on the replay thread, between the processing-now and
                // processing-finished messages.
                List<LogEntryInt> rows = query(from, to, ecu, desc, mac);
                send(AbstractActivity.MESSAGE_PROCESSING_FINISHED, 0, null);
                if (rows.isEmpty()) toast("No data found");
                long previous = 0;
                // The loop stops once mReplayThread no longer points to this thread, after
                // StopReplayData or a newer ReplayData.
                for (int i = 0; i < rows.size() && mReplayThread == this; i++) {
                    LogEntryInt e = rows.get(i);
                    long time = e.getDateTime().getTime();
                    try {
                        // The pause follows the recorded gap clamped to 0..REPLAY_MAX_STEP_MS, so
                        // times out of order give no pause.
                        if (i > 0) Thread.sleep(Math.max(0, Math.min(REPLAY_MAX_STEP_MS, time - previous)));
                    } catch (InterruptedException ex) {
                        return;
                    }
                    previous = time;
                    // currentFrame counts from 1, so the last frame shows totalFrame of
                    // totalFrame.
                    e.currentFrame = i + 1;
                    e.totalFrame = rows.size();
                    send(AbstractActivity.MESSAGE_OBD1READ_RECEIVED_DATA, 0, e);
                }
            }
        };
        mReplayThread.start();
    }

    public void EraseData() {
        // Deletes every logged frame but keeps the curves table.
        LogStore.db(mContext).delete(TABLE, null, null);
    }

    /** Writes one of the ExtractDataActivity modes into the logs folder, then broadcasts the outcome. */
    public void ExtractData(final int mode, final Boolean inversion, final String filename, final Date from, final Date to,
                            final int ecu, final int resolution, final Context ctx, final String desc, final String mac) {
        new Thread() {
            public void run() {
                String result = ExtractDataActivity.EXPORT_INTENT_RESULT;
                // WHOLEDB passes a null from, which exports every stored row whatever the other
                // filters.
                List<LogEntryInt> rows = query(mode == ExtractDataActivity.EXTR_MODE_WHOLEDB ? null : from, to, ecu, desc, mac);
                if (rows.isEmpty()) {
                    result = ExtractDataActivity.EXPORT_INTENT_RESULT_NO_DATA;
                } else {
                    try {
                        File folder = new File(StorageWizard.getAplicationLogsFolder());
                        folder.mkdirs();
                        PrintWriter w = new PrintWriter(new File(folder, filename));
                        write(w, mode, inversion, resolution, rows, desc, mac);
                        w.close();
                        // PrintWriter hides write errors, so checkError after close is what
                        // reveals a failed write.
                        if (w.checkError()) result = ExtractDataActivity.EXPORT_INTENT_RESULT_NO_FILE;
                    } catch (IOException e) {
                        result = ExtractDataActivity.EXPORT_INTENT_RESULT_NO_FILE;
                    }
                }
                // One broadcast per export: the default result, NO_DATA for an empty query, or
                // NO_FILE for a file error.
                ctx.sendBroadcast(new Intent(result));
            }
        }.start();
    }

    /** Time and the thirteen raw values of a frame, ';'-separated. */
    private String rawRow(LogEntryInt e) {
        // Uses the dateFormat inherited from AbstractDateFormatRelated, the same one ImportData
        // parses with.
        return dateFormat.format(e.getDateTime()) + ";" + e.ecu + ";" + e.inj + ";" + e.ign + ";" + e.iac + ";" + e.rpm + ";"
                + e.vaf + ";" + e.ect + ";" + e.tps + ";" + e.spd + ";" + e.ox1 + ";" + e.ox2 + ";" + e.booleanState1 + ";"
                + e.booleanState2;
    }

    private void write(PrintWriter w, int mode, Boolean inversion, int resolution, List<LogEntryInt> rows, String desc, String mac) {
        // Whole-database mode keeps desc and mac on each row, so the file can be read back by
        // ImportData.
        if (mode == ExtractDataActivity.EXTR_MODE_WHOLEDB) {
            w.println(WHOLEDB_MARK);
            w.println("datetime;" + String.join(";", COLUMNS) + ";desc;mac");
            for (LogEntryInt e : rows) w.println(rawRow(e) + ";" + e.getDescMAC() + ";" + e.getMAC());
            return;
        }
        w.println(ExtractDataActivity.EXPORT_DESC + ";" + desc);
        w.println(ExtractDataActivity.EXPORT_BT_MAC + ";" + mac);
        if (mode == ExtractDataActivity.EXTR_MODE_CARTESTER) {
            w.println("TIME;ECU;INJ;IGN;IAC;RPM;VAF;ECT;TPS;SPD;OX1;OX2;BS1;BS2");
            for (LogEntryInt e : rows) w.println(rawRow(e));
        } else if (mode == ExtractDataActivity.EXTR_MODE_ALL_UNIT) {
            SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.app_name), 0);
            // The metering preset selects how raw VAF is decoded for the unit-converted export.
            int metering = pref.getInt(EngineSpecConfig.METERING_PRESET, EngineSpecConfig.METERING_PRESET_def);
            w.println("TIME;INJ ms;IGN deg;IAC %;RPM;VAF;ECT C;TPS deg;SPD km/h;OX1 V;OX2 V");
            for (LogEntryInt e : rows)
                w.println(dateFormat.format(e.getDateTime()) + ";" + e.get_decoded_inj() + ";" + e.get_decoded_ign() + ";"
                        + e.get_decoded_iac() + ";" + e.get_decoded_rpm() + ";" + e.get_decoded_vaf(metering) + ";"
                        + e.get_decoded_ect(LogEntryInt.CELSIUS, false) + ";" + e.get_decoded_tps(LogEntryInt.TPS_ANALOG) + ";"
                        + e.get_decoded_spd(LogEntryInt.KMH, 1f) + ";" + e.get_decoded_ox1() + ";" + e.get_decoded_ox2());
        } else {
            // Ignition or fuel map: RPM across, load (VAF/MAP raw) down, cells averaged.
            int n = 16 << resolution;
            // n is 16 << resolution: 16 cells per axis at resolution 0, 32 at resolution 1.
            float[][] sum = new float[n][n];
            int[][] count = new int[n][n];
            for (LogEntryInt e : rows) {
                // Raw values map to cells by scaling 0..255 onto n: with n 16, rpm 200 falls in
                // column 12 and vaf 40 in row 2.
                int col = e.rpm * n / 256, row = e.vaf * n / 256;
                sum[row][col] += mode == ExtractDataActivity.EXTR_MODE_IGN ? e.get_decoded_ign() : e.get_decoded_inj();
                count[row][col]++;
            }
            StringBuilder header = new StringBuilder("LOAD\\RPM");
            // Column headings are the lower edge of each raw RPM range times 25, so column 12 of
            // 16 shows 4800.
            for (int col = 0; col < n; col++) header.append(';').append(col * 25 * 256 / n);
            w.println(header);
            for (int i = 0; i < n; i++) {
                // With inversion the highest load row prints first.
                int row = inversion ? n - 1 - i : i;
                StringBuilder line = new StringBuilder(Integer.toString(row * 256 / n));
                for (int col = 0; col < n; col++)
                    line.append(';').append(count[row][col] == 0 ? "" : ChildAbstractActivity.fmt(sum[row][col] / count[row][col]));
                w.println(line);
            }
        }
    }

    /** Reads back a whole-database export into the log, then broadcasts ImportDataIntentResult. */
    public void ImportData(final String filename, final Context ctx) {
        new Thread() {
            public void run() {
                try {
                    BufferedReader r = new BufferedReader(new FileReader(filename));
                    // The first line must equal WHOLEDB_MARK, otherwise nothing is imported.
                    if (!WHOLEDB_MARK.equals(r.readLine())) toast("Not a whole database export: " + filename);
                    else {
                        // Skips the column header line.
                        r.readLine();
                        SQLiteDatabase db = LogStore.db(mContext);
                        // All rows go in one transaction; a parse error throws past
                        // setTransactionSuccessful, so endTransaction rolls back every row of this
                        // file.
                        db.beginTransaction();
                        try {
                            for (String line = r.readLine(); line != null; line = r.readLine()) {
                                String[] f = line.split(";", -1);
                                // Lines with fewer than 16 fields (datetime, 13 values, desc, mac)
                                // are skipped; split with -1 keeps empty trailing fields.
                                if (f.length < COLUMNS.length + 3) continue;
                                int[] v = new int[COLUMNS.length];
                                for (int i = 0; i < v.length; i++) v[i] = Integer.parseInt(f[i + 1]);
                                LogEntryInt e = new LogEntryInt(-1, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9],
                                        v[10], v[11], v[12], f[COLUMNS.length + 1], f[COLUMNS.length + 2]);
                                e.setDateTime(dateFormat.parse(f[0]));
                                insert(mContext, e);
                            }
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }
                    r.close();
                } catch (Exception e) {
                    toast("Unable to import " + filename);
                }
                // The result broadcast is sent whether or not the import succeeded.
                ctx.sendBroadcast(new Intent(ImportDataActivity.IMPORT_INTENT_RESULT));
            }
        }.start();
    }
}
