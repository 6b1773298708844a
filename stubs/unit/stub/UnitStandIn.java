/*
 * Stand-in for the flight-control unit, which is a device and can't be had here. Start it as
 *   java stubs/unit/stub/UnitStandIn.java <port> <state file>
 * or, in the tests' JVM, with new UnitStandIn(port, stateFile).start().
 *
 * Its state comes from the state file, a properties file whose values are hex bytes: serial,
 * bank (the active bank), profile.0 .. profile.2 (one profile per bank), diagnostic, function
 * (function values), log, geolink.stat, geolink.hw, geolink.sen and geolink.cal. Writes, bank
 * changes, failsafe (key failsafe) and calibration (key geolink.calibrated) change that state in
 * memory; the file is left as it is.
 *
 * Protocol, over TCP: a request is a command byte, a payload length byte and the payload. Every
 * request but W is answered with a two-byte big-endian length and that many bytes.
 *   S serial      P profile of the active bank      D diagnostic      F function values
 *   L log         X set failsafe (empty answer)     B <bank>: change the active bank (empty answer)
 *   G GeoLink status    H GeoLink hardware    N GeoLink sensors    C GeoLink calibration
 *   W <position> <value>: write one profile byte of the active bank, no answer
 */
package stub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;

public class UnitStandIn {
    private final Map<String, byte[]> state = new HashMap<>();
    private final ServerSocket server;
    private volatile Socket client;

    public UnitStandIn(int port, Path stateFile) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(stateFile)) {
            properties.load(reader);
        }
        for (String key : properties.stringPropertyNames()) {
            state.put(key, HexFormat.of().parseHex(properties.getProperty(key).replaceAll("[^0-9a-fA-F]", "")));
        }
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        UnitStandIn unit = new UnitStandIn(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("unit stand-in listening on port " + unit.getPort());
        unit.serve();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized byte[] get(String key) {
        return state.get(key).clone();
    }

    public synchronized void put(String key, byte[] value) {
        state.put(key, value.clone());
    }

    /** The profile of the active bank. */
    public synchronized byte[] profile() {
        return get("profile." + state.get("bank")[0]);
    }

    public UnitStandIn start() {
        Thread thread = new Thread(this::serve, "unit stand-in");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** Stops listening and drops the app's connection, as a unit that is switched off. */
    public void stop() throws IOException {
        server.close();
        if (client != null) {
            client.close();
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                client = socket;
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                while (true) {
                    int command = in.read();
                    if (command < 0) {
                        break;
                    }
                    byte[] payload = new byte[in.readUnsignedByte()];
                    in.readFully(payload);
                    byte[] answer = answer((char) command, payload);
                    if (answer != null) {
                        out.writeShort(answer.length);
                        out.write(answer);
                        out.flush();
                    }
                }
            } catch (IOException e) {
                // the app went away or the stand-in was stopped; wait for the next connection
            }
        }
    }

    private synchronized byte[] answer(char command, byte[] payload) {
        switch (command) {
            case 'S': return get("serial");
            case 'P': return profile();
            case 'D': return get("diagnostic");
            case 'F': return get("function");
            case 'L': return get("log");
            case 'G': return get("geolink.stat");
            case 'H': return get("geolink.hw");
            case 'N': return get("geolink.sen");
            case 'C':
                state.put("geolink.calibrated", new byte[] {1});
                return get("geolink.cal");
            case 'X':
                state.put("failsafe", new byte[] {1});
                return new byte[0];
            case 'B':
                state.put("bank", new byte[] {payload[0]});
                return new byte[0];
            case 'W':
                state.get("profile." + state.get("bank")[0])[payload[0] & 0xFF] = payload[1];
                return null;
            default:
                return new byte[0];
        }
    }
}
