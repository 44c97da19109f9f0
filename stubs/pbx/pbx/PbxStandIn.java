/*
 * Stand-in for the phone system (PBX) that the app mirrors a desk phone of: a small server on
 * loopback with the accounts, directory, groups, settings, call history and voicemail counts of
 * one data file (pbx-data.txt). It keeps what the app changes for the rest of its run.
 *
 * The link is TCP, one message a line, fields separated by tabs (a backslash escapes a backslash,
 * a tab or a line break):
 *   app -> PBX: REGISTER name pin pbxname | PING | GET settings|directory|history | CLEARMISSED
 *               | SET key value [key value...] | LOG file text | BYE
 *               | DIAL call number | ANSWER call | HANGUP call | HOLD call | RETRIEVE call
 *               | TRANSFER call other | CONFER call other | SPLIT call | DTMF call digit
 *               | AUDIO call route-or-mute | MEDIA call udp-port
 *               | CHAT GET | CHAT SEND devs text | CHAT READ id | CHAT DELETE id | CHAT TYPING state devs
 *   PBX -> app: REGISTERED extn name idx | REFUSED reason | PONG | SETTING key value...
 *               | DEV idx type name extn picture | GROUP idx type name number members leaders newVM
 *               | CALL number name time type group | MISSED count | VM count | END what
 *               | CALLSTATE call ringing|connected|held|conference|incoming|cleared number name
 *                 [called-number called-name | reason] | LCD call line text | MEDIA call udp-port
 *               | MSG id from-name time devs names reads text | TYPING devs from-name text
 * (devs, names and reads are lists separated by "|"; devs are directory idx, in order; a chat
 * text keeps the app's own escaping.)
 *
 * It plays the far ends of calls: a dialled number rings, then answers after a moment (or is busy,
 * as its "outside" record says); a voicemail code reaches the mailbox; ring() rings the app from a
 * number, and the caller gives up after a while or hangs up first, which leaves a missed call. Each call's audio
 * frames are echoed back over UDP on loopback.
 */
package pbx;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PbxStandIn implements Closeable {
    /** One record of the data file: its kind and its fields. */
    static final class Rec {
        final String kind;
        final String[] f;

        Rec(String[] fields) {
            kind = fields[0];
            f = Arrays.copyOfRange(fields, 1, fields.length);
        }
    }

    private final List<Rec> data = new ArrayList<>();
    /** The settings of each account, by registration name, as the app last set them. */
    private final Map<String, Map<String, String>> settings = new LinkedHashMap<>();
    private final Map<String, String> logs = new LinkedHashMap<>();
    private final List<Client> clients = Collections.synchronizedList(new ArrayList<>());
    private final int port;
    private ServerSocket server;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "pbx-timer");
        t.setDaemon(true);
        return t;
    });
    /** How long a far end rings before it answers, and how long a caller waits before giving up. */
    public long answerMs = 1500, giveUpMs = 30000;
    /** What the far ends heard: the digits and audio settings each call got. */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    private int nextCall = 100;

    /** A chat message: its recipients (the sender too) in idx order, each with a read state. */
    private static final class Chat {
        final int id;
        final String fromDev;
        final long time;
        final List<String> devs;
        final List<String> reads;
        final String text;

        Chat(int id, String fromDev, long time, List<String> devs, List<String> reads, String text) {
            this.id = id;
            this.fromDev = fromDev;
            this.time = time;
            this.devs = devs;
            this.reads = reads;
            this.text = text;
        }
    }

    private final List<Chat> chats = new ArrayList<>();

    public PbxStandIn(File dataFile, int port) throws IOException {
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            Rec r = new Rec(line.split("\t", -1));
            if (r.kind.equals("call")) r.f[3] = String.valueOf(System.currentTimeMillis() - Long.parseLong(r.f[3]) * 60000L);
            if (r.kind.equals("chat")) {
                chats.add(new Chat(chats.size() + 1, r.f[0], System.currentTimeMillis() / 1000 - Long.parseLong(r.f[2]) * 60,
                        new ArrayList<>(Arrays.asList(r.f[1].split(","))), new ArrayList<>(Arrays.asList(r.f[3].split(","))), r.f[4]));
                continue;
            }
            if (r.kind.equals("settings")) {
                Map<String, String> s = new LinkedHashMap<>();
                String[] keys = {"CLI", "DND", "div", "divDest", "dna", "dnaDest", "dnaTime", "dob", "dobDest", "ringdest2", "vm"};
                for (int i = 0; i < keys.length; i++) s.put(keys[i], r.f[i + 1]);
                settings.put(r.f[0], s);
            } else {
                data.add(r);
            }
        }
        this.port = port;
        start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Starts taking connections (again, after stop). */
    public synchronized void start() throws IOException {
        // The port may still be held for a moment by a run that is ending.
        for (int tries = 0; ; tries++) {
            server = new ServerSocket();
            server.setReuseAddress(true);
            try {
                server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
                break;
            } catch (java.net.BindException e) {
                server.close();
                if (tries == 50) throw e;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
        final ServerSocket s = server;
        Thread t = new Thread(() -> {
            while (!s.isClosed()) {
                try {
                    new Client(s.accept()).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "pbx-accept");
        t.setDaemon(true);
        t.start();
    }

    /** Goes down: the links are cut and no new one is taken until start. */
    public synchronized void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (clients) {
            for (Client c : clients) c.close();
            clients.clear();
        }
    }

    @Override
    public void close() {
        stop();
    }

    /** A setting of an account, as the app last set it. */
    public synchronized String setting(String account, String key) {
        return settings.get(account).get(key);
    }

    /** What the PBX holds now: the registered accounts, each account's settings, the logs it got. */
    public synchronized String describe() {
        StringBuilder b = new StringBuilder("registered: " + registered() + "\n");
        for (Map.Entry<String, Map<String, String>> e : settings.entrySet()) b.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        for (Map.Entry<String, String> e : logs.entrySet()) b.append("log ").append(e.getKey()).append(": ").append(e.getValue().length()).append(" characters\n");
        return b.toString();
    }

    /** Rings an account's app from a number, as a far end calling in; names left empty come from the directory. */
    public void ring(String account, String number, String name, String calledNumber, String calledName) {
        Client c = client(account);
        if (c != null) c.incoming(number, name.isEmpty() ? nameOf(number) : name, calledNumber, calledName.isEmpty() ? nameOf(calledNumber) : calledName);
    }

    /** The far end of an account's call with that number hangs up. */
    public void hangUpFarEnd(String account, String number) {
        Client c = client(account);
        if (c != null) c.farEndHangsUp(number);
    }

    /** What the far ends heard, in order: "DIAL number", "DTMF number digit", "AUDIO number setting", "MEDIA number frames", "TYPING ...". */
    public List<String> heard() {
        synchronized (heard) {
            return new ArrayList<>(heard);
        }
    }

    private Client client(String account) {
        synchronized (clients) {
            for (Client c : clients) if (account.equals(c.account)) return c;
        }
        return null;
    }

    /** Another account sends a chat text to a conversation (devs: idx separated by commas, the sender too). */
    public void chat(String fromAccount, String devs, String text) {
        Rec from = device(fromAccount);
        List<String> to = sorted(devs.split(","));
        Chat c;
        synchronized (this) {
            List<String> reads = new ArrayList<>();
            for (String d : to) reads.add(d.equals(from.f[0]) ? "1" : "0");
            c = new Chat(chats.size() + 1, from.f[0], System.currentTimeMillis() / 1000, to, reads, text);
            chats.add(c);
        }
        synchronized (clients) {
            for (Client cl : clients) if (cl.device != null && to.contains(cl.device.f[0]) && cl.device != from) cl.msg(c);
        }
    }

    /** Another account types (text longer than one character) or stops, in a conversation. */
    public void typing(String fromAccount, String devs, String text) {
        Rec from = device(fromAccount);
        StringBuilder key = new StringBuilder();
        List<String> to = sorted(devs.split(","));
        for (String d : to) key.append("D_").append(d);
        synchronized (clients) {
            for (Client cl : clients) if (cl.device != null && to.contains(cl.device.f[0])) cl.send("TYPING", key.toString(), from.f[2], text);
        }
    }

    /** The read state of chat message id for an account's device, or null. */
    public synchronized String chatRead(int id, String account) {
        Chat c = chats.get(id - 1);
        int i = c.devs.indexOf(device(account).f[0]);
        return i < 0 ? null : c.reads.get(i);
    }

    /** The chat texts, oldest first. */
    public synchronized List<String> chatTexts() {
        List<String> r = new ArrayList<>();
        for (Chat c : chats) r.add(c.text);
        return r;
    }

    private Rec device(String account) {
        for (Rec d : records("device")) if (d.f.length > 5 && d.f[5].equals(account)) return d;
        throw new IllegalArgumentException("no account " + account);
    }

    private static List<String> sorted(String[] devs) {
        List<String> r = new ArrayList<>(Arrays.asList(devs));
        r.sort((a, b) -> Integer.parseInt(a) - Integer.parseInt(b));
        return r;
    }

    /** The log files the app sent, by name. */
    public synchronized Map<String, String> logs() {
        return new LinkedHashMap<>(logs);
    }

    /** The accounts registered now. */
    public List<String> registered() {
        List<String> r = new ArrayList<>();
        synchronized (clients) {
            for (Client c : clients) if (c.account != null) r.add(c.account);
        }
        return r;
    }

    private List<Rec> records(String kind) {
        List<Rec> r = new ArrayList<>();
        for (Rec x : data) if (x.kind.equals(kind)) r.add(x);
        return r;
    }

    private Rec system() {
        return records("system").get(0);
    }

    static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                b.append(n == 't' ? '\t' : n == 'n' ? '\n' : n);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** A call of an app, with its simulated far end and its audio echo. */
    private final class Leg {
        final String id, number, name;
        String state;
        java.util.concurrent.ScheduledFuture<?> pending;
        DatagramSocket media;
        int frames;

        Leg(String id, String number, String name, String state) {
            this.id = id;
            this.number = number;
            this.name = name;
            this.state = state;
        }

        void close() {
            if (pending != null) pending.cancel(false);
            if (media != null) media.close();
            if (frames > 0) heard.add("MEDIA " + number + " " + frames);
        }
    }

    /** The name of a directory idx. */
    private String nameOfDev(String idx) {
        for (Rec d : records("device")) if (d.f[0].equals(idx)) return d.f[2];
        return idx;
    }

    /** The name that the directory gives a number, or "". */
    private String nameOf(String number) {
        for (Rec d : records("device")) if (d.f[3].equals(number)) return d.f[2];
        for (Rec g : records("group")) if (g.f[3].equals(number)) return g.f[2];
        return "";
    }

    /** One app's link. */
    private final class Client extends Thread {
        private final Socket socket;
        private final PrintWriter out;
        private String account = null;
        private Rec device = null;
        private final Map<String, Leg> legs = new LinkedHashMap<>();

        Client(Socket socket) throws IOException {
            super("pbx-client");
            setDaemon(true);
            this.socket = socket;
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            clients.add(this);
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            synchronized (this) {
                for (Leg l : legs.values()) l.close();
                legs.clear();
            }
        }

        void msg(Chat c) {
            List<String> names = new ArrayList<>();
            for (String d : c.devs) names.add(nameOfDev(d));
            send("MSG", String.valueOf(c.id), nameOfDev(c.fromDev), String.valueOf(c.time), String.join("|", c.devs),
                    String.join("|", names), String.join("|", c.reads), c.text);
        }

        private void chat(String[] m) {
            String me = device.f[0];
            switch (m[1]) {
                case "GET":
                    synchronized (PbxStandIn.this) {
                        for (Chat c : chats) if (c.devs.contains(me)) msg(c);
                    }
                    send("END", "chat");
                    break;
                case "SEND":
                    PbxStandIn.this.chat(account, m[2].replace("|", ","), m[3]);
                    break;
                case "READ":
                case "DELETE":
                    synchronized (PbxStandIn.this) {
                        Chat c = chats.get(Integer.parseInt(m[2]) - 1);
                        int i = c.devs.indexOf(me);
                        if (i >= 0) c.reads.set(i, m[1].equals("READ") ? "1" : "2");
                    }
                    break;
                case "TYPING":
                    heard.add("TYPING " + account + " " + m[2] + " " + m[3]);
                    break;
                default:
                    break;
            }
        }

        private void history(String number, String name, String type) {
            synchronized (PbxStandIn.this) {
                data.add(new Rec(new String[] {"call", account, number, name.isEmpty() ? "-" : name,
                        String.valueOf(System.currentTimeMillis()), type, "-"}));
            }
        }

        private void state(Leg l, String state, String... more) {
            l.state = state;
            List<String> m = new ArrayList<>(Arrays.asList("CALLSTATE", l.id, state, l.number, l.name));
            m.addAll(Arrays.asList(more));
            send(m.toArray(new String[0]));
        }

        private synchronized void clear(Leg l, String reason) {
            legs.remove(l.id);
            l.close();
            state(l, "cleared", reason);
        }

        synchronized void incoming(String number, String name, String calledNumber, String calledName) {
            Leg l = new Leg("in" + (nextCall++), number, name, "incoming");
            legs.put(l.id, l);
            state(l, "incoming", calledNumber, calledName);
            l.pending = timer.schedule(() -> {
                synchronized (Client.this) {
                    if (legs.get(l.id) == l && l.state.equals("incoming")) {
                        history(number, name, "0");
                        clear(l, "caller gave up");
                    }
                }
            }, giveUpMs, TimeUnit.MILLISECONDS);
        }

        synchronized void farEndHangsUp(String number) {
            for (Leg l : new ArrayList<>(legs.values())) {
                if (!l.number.equals(number)) continue;
                // A caller who hangs up before the call is answered leaves a missed call.
                if (l.state.equals("incoming")) history(l.number, l.name, "0");
                clear(l, "hung up");
            }
        }

        /** The app dialled: the far end rings and answers, is busy, or is the mailbox. */
        private synchronized void dial(String id, String number) {
            boolean voicemail = number.startsWith("*99") || number.startsWith("#99#");
            String name = voicemail ? "Voicemail" : nameOf(number);
            Leg l = new Leg(id, number, name, "ringing");
            legs.put(id, l);
            heard.add("DIAL " + number);
            history(number, name, "1");
            String behaviour = "answers";
            String lineAccess = system().f[5];
            String outside = number.length() > 4 && number.startsWith(lineAccess) ? number.substring(lineAccess.length()) : number;
            for (Rec o : records("outside")) if (o.f[0].equals(outside)) behaviour = o.f[1];
            if (voicemail) {
                state(l, "connected");
                send("LCD", id, "2", "Voicemail " + (number.length() > 4 ? number.substring(4) : account));
            } else if (behaviour.equals("busy")) {
                clear(l, "Busy");
            } else {
                state(l, "ringing");
                send("LCD", id, "2", "Ringing " + number);
                l.pending = timer.schedule(() -> {
                    synchronized (Client.this) {
                        if (legs.get(id) == l && l.state.equals("ringing")) {
                            state(l, "connected");
                            send("LCD", id, "2", (name.isEmpty() ? "" : name + " ") + number);
                        }
                    }
                }, answerMs, TimeUnit.MILLISECONDS);
            }
        }

        /** Opens the call's audio echo on loopback and tells the app its port. */
        private void media(Leg l, int appPort) throws IOException {
            DatagramSocket m = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            l.media = m;
            Thread echo = new Thread(() -> {
                byte[] buf = new byte[2048];
                while (!m.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        m.receive(p);
                        l.frames++;
                        m.send(new DatagramPacket(p.getData(), p.getLength(), p.getAddress(), appPort));
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "pbx-media");
            echo.setDaemon(true);
            echo.start();
            send("MEDIA", l.id, String.valueOf(m.getLocalPort()));
        }

        private synchronized void call(String[] m) throws IOException {
            Leg l = legs.get(m.length > 1 ? m[1] : "");
            switch (m[0]) {
                case "DIAL": dial(m[1], m[2]); return;
                case "DTMF": if (l != null) heard.add("DTMF " + l.number + " " + m[2]); return;
                case "AUDIO": if (l != null) heard.add("AUDIO " + l.number + " " + m[2]); return;
                default: break;
            }
            if (l == null) return;
            Leg other = m.length > 2 ? legs.get(m[2]) : null;
            switch (m[0]) {
                case "ANSWER":
                    if (l.pending != null) l.pending.cancel(false);
                    history(l.number, l.name, "2");
                    state(l, "connected");
                    send("LCD", l.id, "2", (l.name.isEmpty() ? "" : l.name + " ") + l.number);
                    break;
                case "HANGUP": clear(l, ""); break;
                case "HOLD": state(l, "held"); break;
                case "RETRIEVE": state(l, "connected"); break;
                case "TRANSFER":
                    if (other != null) {
                        clear(l, "transferred");
                        clear(other, "transferred");
                    }
                    break;
                case "CONFER":
                    if (other != null) {
                        state(l, "conference");
                        state(other, "conference");
                    }
                    break;
                case "SPLIT":
                    for (Leg x : legs.values()) if (x != l && x.state.equals("conference")) state(x, "held");
                    state(l, "connected");
                    break;
                case "MEDIA": media(l, Integer.parseInt(m[2])); break;
                default: break;
            }
        }

        void send(String... fields) {
            StringBuilder b = new StringBuilder();
            for (String f : fields) b.append(b.length() > 0 ? "\t" : "").append(escape(f == null ? "" : f));
            synchronized (out) {
                out.println(b);
            }
        }

        @Override
        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String[] m = line.split("\t", -1);
                    for (int i = 0; i < m.length; i++) m[i] = unescape(m[i]);
                    if (!handle(m)) break;
                }
            } catch (IOException ignored) {
            } finally {
                clients.remove(this);
                close();
            }
        }

        private boolean handle(String[] m) {
            if (m[0].equals("REGISTER")) {
                for (Rec d : records("device")) {
                    if (d.f.length > 6 && d.f[5].equals(m[1]) && d.f[6].equals(m[2])) {
                        account = m[1];
                        device = d;
                        send("REGISTERED", d.f[3], d.f[2], d.f[0]);
                        return true;
                    }
                }
                send("REFUSED", "unknown account or wrong PIN");
                return false;
            }
            if (m[0].equals("PING")) {
                send("PONG");
                return true;
            }
            if (m[0].equals("BYE") || account == null) return false;
            if (m[0].equals("CHAT")) {
                chat(m);
                return true;
            }
            if ("DIAL ANSWER HANGUP HOLD RETRIEVE TRANSFER CONFER SPLIT DTMF AUDIO MEDIA".contains(m[0])) {
                try {
                    call(m);
                } catch (IOException e) {
                    return false;
                }
                return true;
            }
            synchronized (PbxStandIn.this) {
                switch (m[0]) {
                    case "GET": get(m[1]); break;
                    case "SET": for (int i = 1; i + 1 < m.length; i += 2) settings.get(account).put(m[i], m[i + 1]); break;
                    case "CLEARMISSED": settings.get(account).put("missedSeen", String.valueOf(System.currentTimeMillis())); send("MISSED", "0"); break;
                    case "LOG": logs.put(m[1], m[2]); break;
                    default: break;
                }
            }
            return true;
        }

        private void get(String what) {
            Map<String, String> s = settings.get(account);
            switch (what) {
                case "settings": {
                    Rec sys = system();
                    send("SETTING", "system", sys.f[0]);
                    send("SETTING", "codes", sys.f[1], sys.f[2], sys.f[3], sys.f[4]);
                    send("SETTING", "lineaccess", sys.f[5], sys.f[6]);
                    send("SETTING", "features", sys.f[7], sys.f[8]);
                    for (String k : new String[] {"CLI", "DND", "ringdest2"}) send("SETTING", k, s.get(k));
                    send("SETTING", "div", s.get("div"), s.get("divDest"));
                    send("SETTING", "dna", s.get("dna"), s.get("dnaDest"), s.get("dnaTime"));
                    send("SETTING", "dob", s.get("dob"), s.get("dobDest"));
                    send("VM", s.get("vm"));
                    break;
                }
                case "directory": {
                    for (Rec d : records("device"))
                        send("DEV", d.f[0], d == device ? "2" : d.f[1], d.f[2], d.f[3], d.f[4]);
                    for (Rec g : records("group")) {
                        List<String> members = Arrays.asList(g.f[4].split(","));
                        List<String> leaders = Arrays.asList(g.f[5].split(","));
                        String mine = members.contains(device.f[0]) ? (leaders.contains(device.f[0]) ? "L" : "M") : "-";
                        send("GROUP", g.f[0], g.f[1], g.f[2], g.f[3], g.f[4], mine, g.f[6]);
                    }
                    break;
                }
                case "history": {
                    long seen = Long.parseLong(s.getOrDefault("missedSeen", "0"));
                    int missed = 0;
                    for (Rec c : records("call")) {
                        if (!c.f[0].equals(account)) continue;
                        long time = Long.parseLong(c.f[3]);
                        send("CALL", c.f[1], c.f[2], c.f[3], c.f[4], c.f[5]);
                        if (c.f[4].equals("0") && time > seen) missed++;
                    }
                    send("MISSED", String.valueOf(missed));
                    break;
                }
                default:
                    break;
            }
            send("END", what);
        }
    }
}
