/*
 * A plain stand-in for UDiag's diagnostic device, for running and testing the app here; it is not
 * the device's firmware. It listens on TCP (127.0.0.1, port 5000 unless told otherwise), reads the
 * app's requests as a stream of JSON objects and answers one JSON object a line (CRLF), every Data
 * list ending with an item without dtype. What a device knows (serial, menus, nearby networks and
 * their passwords) comes from a plain data file, device.json beside this source.
 * Run: java -cp gson-2.10.1.jar stubs/device/devicestub/DeviceStub.java [port] [data file]
 */
package devicestub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DeviceStub {
    private static final long STEP_MS = 700;

    private final JsonObject data;
    private final ServerSocket server;
    private final List<Socket> clients = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "device-timer");
        t.setDaemon(true);
        return t;
    });

    // Session state, guarded by this: the menu path (current node on top), the connection that
    // sent the last request, a generation that cancels timed prompts, the parameter tick, the
    // configuration row being edited with its value before editing, and whether the open prompt
    // has been answered.
    private final Deque<JsonObject> path = new ArrayDeque<>();
    private OutputStream out;
    private int gen, tick, selected = -1, savedValue;
    private boolean answered;

    private DeviceStub(int port, File dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts the device; it is listening when this returns. Port 0 picks a free port. */
    public static DeviceStub start(int port, File dataFile) throws IOException {
        final DeviceStub stub = new DeviceStub(port, dataFile);
        Thread accept = new Thread(stub::acceptLoop, "device-accept");
        accept.setDaemon(true);
        accept.start();
        stub.timer.scheduleAtFixedRate(stub::tick, 1, 1, TimeUnit.SECONDS);
        return stub;
    }

    public static void main(String[] args) throws Exception {
        DeviceStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 5000,
                new File(args.length > 1 ? args[1] : "stubs/device/device.json"));
        System.out.println("Device stand-in listening on 127.0.0.1:" + stub.port());
        Thread.currentThread().join();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        timer.shutdownNow();
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (clients) {
            for (Socket c : clients) {
                try {
                    c.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Each request received so far, as compact JSON. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket c = server.accept();
                synchronized (clients) {
                    clients.add(c);
                }
                Thread t = new Thread(() -> serve(c), "device-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads consecutive JSON objects (compact or pretty-printed) until the app closes the connection. */
    private void serve(Socket c) {
        OutputStream o = null;
        try {
            o = c.getOutputStream();
            JsonReader reader = new JsonReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            reader.setLenient(true);
            while (reader.peek() != JsonToken.END_DOCUMENT) {
                JsonObject request = JsonParser.parseReader(reader).getAsJsonObject();
                synchronized (received) {
                    received.add(request.toString());
                }
                handle(request.getAsJsonObject("Command"), c, o);
            }
        } catch (Exception ignored) {
            // the connection ended
        } finally {
            synchronized (this) {
                if (out == o) out = null;
            }
            synchronized (clients) {
                clients.remove(c);
            }
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Answers one request. */
    private synchronized void handle(JsonObject cmd, Socket c, OutputStream o) {
        out = o;
        String ctype = str(cmd, "ctype"), cstype = str(cmd, "cstype");
        boolean ownSerial = data.get("serial").getAsString().equals(str(cmd, "serial"));
        if (!"CMD".equals(ctype)) {
            if (!path.isEmpty()) navigate(cstype, str(cmd, "dname"), str(cmd, "dvalue"));
            return;
        }
        switch (String.valueOf(cstype)) {
            case "INIT":
                if (!ownSerial) {
                    send(line("CMD", "INIT", status("REJECT")));
                    break;
                }
                reset();
                path.push(data.getAsJsonObject("Setting".equals(str(cmd, "dtype")) ? "settings" : "menu"));
                send(line("CMD", "INIT", status("ACCEPT")), page());
                break;
            case "GETSTATUS":
                JsonObject st = status("OK");
                st.addProperty("IP", c.getLocalAddress().getHostAddress());
                send(line("CMD", "GETSTATUS", st));
                break;
            case "EXITUDIAG":
                reset();
                break;
            case "SCANNEARSSID":
                send(line("CMD", cstype, status(ownSerial ? "ACCEPT" : "REJECT")));
                break;
            case "GETNEARSSID":
                List<JsonObject> items = new ArrayList<>();
                for (JsonElement e : data.getAsJsonArray("networks")) {
                    JsonObject n = status("OK");
                    for (String k : new String[]{"SSID_Name", "Security", "signal_strength", "MAC"}) n.add(k, e.getAsJsonObject().get(k));
                    items.add(n);
                }
                if (!ownSerial) items = list(status("REJECT"));
                else if (items.isEmpty()) items = list(status("No find SSID"));
                send(line("CMD", cstype, items.toArray(new JsonObject[0])));
                break;
            case "SETWIFI":
                boolean ok = false;
                for (JsonElement e : data.getAsJsonArray("networks")) {
                    JsonObject n = e.getAsJsonObject();
                    String pass = "NONE".equals(str(n, "Security")) ? "NONE" : str(n, "PASSWORD");
                    ok |= n.get("SSID_Name").getAsString().equals(str(cmd, "SSID_Name")) && pass.equals(str(cmd, "PASSWORD"));
                }
                send(line("CMD", cstype, status(ownSerial && ok ? "OK" : "FAIL")));
                break;
            default:
                break;
        }
    }

    /** ENTER, ESC, CONFIGEVENT and prompt replies, by the kind of node now shown. */
    private void navigate(String cstype, String dname, String dvalue) {
        JsonObject node = path.peek();
        String kind = str(node, "page");
        if (node.has("prompt")) {
            JsonElement prompt = node.get("prompt");
            if (prompt.isJsonArray() || answered || "INFO".equals(str(prompt.getAsJsonObject(), "dstype"))) {
                up();
            } else {
                answered = true;
                JsonObject info = new JsonObject();
                info.addProperty("dstype", "INFO");
                info.addProperty("dname", "Received " + dname + ": " + dvalue);
                info.addProperty("dbtn1", "OK");
                info.addProperty("dicon", "0");
                send(line(listCtype(path.size() - 1), "MESSAGESHOW", message(info)));
            }
        } else if ("CONFIGSHOW".equals(kind) && ("CONFIGEVENT".equals(cstype) || "ENTER".equals(dname) || "255".equals(dvalue))) {
            JsonArray rows = node.getAsJsonArray("rows");
            if ("CONFIGEVENT".equals(cstype) && selected >= 0) {
                JsonObject row = rows.get(selected).getAsJsonObject();
                int v = row.get("value").getAsInt() + ("UPKEY".equals(dname) ? 1 : -1);
                row.addProperty("value", Math.max(0, Math.min(row.getAsJsonArray("options").size() - 1, v)));
            } else if ("ENTER".equals(dname) && !"255".equals(dvalue)) {
                selected = number(dvalue) < rows.size() ? number(dvalue) : -1;
                if (selected >= 0) savedValue = rows.get(selected).getAsJsonObject().get("value").getAsInt();
            } else if ("255".equals(dvalue)) {
                if ("ESC".equals(dname) && selected >= 0) rows.get(selected).getAsJsonObject().addProperty("value", savedValue);
                selected = -1;
            }
            send(page());
        } else if ("ESC".equals(dname)) {
            up();
        } else if (kind == null && "ENTER".equals(dname) && number(dvalue) >= 0
                && number(dvalue) < node.getAsJsonArray("rows").size()) {
            JsonObject child = node.getAsJsonArray("rows").get(number(dvalue)).getAsJsonObject();
            if (count(child) == 0) {
                send(page());
            } else if (child.has("prompt")) {
                open(child);
            } else {
                path.push(child);
                selected = -1;
                send(page());
            }
        } else {
            send(page());
        }
    }

    /** Shows a prompt: one MSGINPUT item, or a timed series (WAITPROG, AUTOCONFIG, DOWNLOAD). */
    private void open(JsonObject node) {
        path.push(node);
        answered = false;
        final int g = ++gen;
        final String ctype = listCtype(path.size() - 1);
        JsonElement prompt = node.get("prompt");
        if (!prompt.isJsonArray()) {
            send(line(ctype, "MESSAGESHOW", message(prompt.getAsJsonObject())));
            return;
        }
        final JsonArray steps = prompt.getAsJsonArray();
        for (int i = 0; i <= steps.size(); i++) {
            final int k = i;
            timer.schedule(() -> {
                synchronized (DeviceStub.this) {
                    if (g != gen) return;
                    if (k < steps.size()) send(line(ctype, "MESSAGESHOW", message(steps.get(k).getAsJsonObject())));
                    else up();
                }
            }, i * STEP_MS, TimeUnit.MILLISECONDS);
        }
    }

    private void up() {
        if (path.size() > 1) path.pop();
        gen++;
        selected = -1;
        send(page());
    }

    private void reset() {
        path.clear();
        gen++;
        selected = -1;
    }

    /** Sends a parameter page again about once a second while one is shown. */
    private synchronized void tick() {
        tick++;
        if (!path.isEmpty() && "PARAMSHOW".equals(str(path.peek(), "page"))) send(page());
    }

    /** The line for the node on top of the path: a menu list or a SCRIPT page. */
    private String page() {
        JsonObject node = path.peek();
        String kind = str(node, "page"), name = str(node, "name");
        JsonArray rows = node.getAsJsonArray("rows");
        List<JsonObject> items = new ArrayList<>();
        if (kind == null) {
            String ctype = listCtype(path.size());
            items.add(item(ctype, "MFOLSHOW", "START OF PAGE"));
            for (JsonElement e : rows) {
                JsonObject row = e.getAsJsonObject();
                String n = "" + count(row);
                boolean connect = row.has("connect");
                items.add(item(ctype, "MFOLSHOW", str(row, "name"), "dNO", connect ? "0" : n, "dNOF", connect ? n : "0"));
            }
            items.add(item(ctype, "MFOLSHOW", "END OF PAGE"));
            return line(ctype, "MFOLSHOW", items.toArray(new JsonObject[0]));
        }
        if (kind.equals("PARAMSHOW")) items.add(item("SCRIPT", "PARAMH", name));
        else if (kind.equals("CONFIGSHOW")) items.add(item("SCRIPT", "CONFIGH", name, "PH1", str(node, "title")));
        else items.add(item("SCRIPT", kind, "START OF PAGE"));
        for (int i = 0; i < rows.size(); i++) {
            JsonObject row = rows.get(i).getAsJsonObject();
            JsonObject it = item("SCRIPT", kind, str(row, "name"), "dNO", "" + (i + 1), "dvalue", str(row, "value"));
            if (kind.equals("CONFIGSHOW")) {
                it.add("dvalue", row.getAsJsonArray("options").get(row.get("value").getAsInt()));
            } else if (row.has("MIN")) {
                it.addProperty("dvalue", moving(str(row, "MIN"), str(row, "MAX"), i));
                for (String k : new String[]{"UNIT", "MIN", "MAX"}) it.add(k, row.get(k));
            }
            items.add(it);
        }
        items.add(item("SCRIPT", kind, "END OF PAGE"));
        return line("SCRIPT", kind, items.toArray(new JsonObject[0]));
    }

    /** A value that moves within min..max with the tick, with as many decimals as the bounds. */
    private String moving(String min, String max, int row) {
        double lo = Double.parseDouble(min), hi = Double.parseDouble(max);
        double v = lo + (hi - lo) * (0.5 + 0.5 * Math.sin(tick * 0.9 + row));
        int decimals = Math.max(min.indexOf('.') < 0 ? 0 : min.length() - min.indexOf('.') - 1,
                max.indexOf('.') < 0 ? 0 : max.length() - max.indexOf('.') - 1);
        return String.format(Locale.US, "%." + decimals + "f", v);
    }

    /** Menu lists of the first two levels (makers, cars) are MFOL, deeper ones (components) ECUFOL. */
    private static String listCtype(int depth) {
        return depth <= 2 ? "MFOL" : "ECUFOL";
    }

    /** The count a row shows: its rows, 1 for a prompt, 0 (shown, not entered) for neither. */
    private static int count(JsonObject row) {
        return row.has("rows") ? row.getAsJsonArray("rows").size() : row.has("prompt") ? 1 : 0;
    }

    private static JsonObject message(JsonObject prompt) {
        JsonObject m = new JsonObject();
        m.addProperty("dtype", "MSGINPUT");
        for (Map.Entry<String, JsonElement> e : prompt.entrySet()) m.add(e.getKey(), e.getValue());
        return m;
    }

    private static JsonObject status(String value) {
        return item("CMD", value, value);
    }

    private static JsonObject item(String dtype, String dstype, String dname, String... more) {
        JsonObject o = new JsonObject();
        o.addProperty("dtype", dtype);
        o.addProperty("dstype", dstype);
        o.addProperty("dname", dname);
        for (int i = 0; i < more.length; i += 2) if (more[i + 1] != null) o.addProperty(more[i], more[i + 1]);
        return o;
    }

    /** {"Command":{ctype,cstype},"Data":[items..., {}]} */
    private static String line(String ctype, String cstype, JsonObject... items) {
        JsonObject command = new JsonObject();
        command.addProperty("ctype", ctype);
        command.addProperty("cstype", cstype);
        JsonArray d = new JsonArray();
        for (JsonObject i : items) d.add(i);
        d.add(new JsonObject());
        JsonObject o = new JsonObject();
        o.add("Command", command);
        o.add("Data", d);
        return o.toString();
    }

    /** Writes the lines, each ending in CRLF, in one write to the last requesting connection. */
    private void send(String... lines) {
        if (out == null) return;
        StringBuilder b = new StringBuilder();
        for (String l : lines) b.append(l).append("\r\n");
        try {
            out.write(b.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            out = null;
        }
    }

    private static List<JsonObject> list(JsonObject o) {
        List<JsonObject> l = new ArrayList<>();
        l.add(o);
        return l;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
