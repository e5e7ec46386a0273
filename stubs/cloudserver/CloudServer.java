// Stand-in for the cloud advert detection server that MicService talks to over a websocket (that
// server can't be had). Built on Java-WebSocket, it answers MicService's protocol on 127.0.0.1:
// DOWORK with the user and password it was given gets AUTHENTICATED, any other gets BADLOGIN and
// the connection is closed; REQUESTALLACTIVECHANS gets the channels in use as a GETSTRENGTHOFLIST
// recordset; CHANSET makes the first client of a channel its leader (APPROVED), later ones LURKER;
// a client's ESCAPE goes to the others on its channel; binary audio buffers are counted. It matches
// no audio itself: adStarts/adEnds send a channel's clients the ad start and end messages.
package cloudserver;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class CloudServer extends WebSocketServer {
    private final String user;
    private final String password;
    private final CountDownLatch started = new CountDownLatch(1);
    /** Each authenticated client and the channel it set ("" before CHANSET). */
    public final Map<WebSocket, String> channels = new ConcurrentHashMap<>();
    public volatile int audioBuffers;

    public CloudServer(int port, String user, String password) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.user = user;
        this.password = password;
        setReuseAddr(true);
    }

    /** Starts listening and waits until the socket is bound; the port then is {@link #getPort()}. */
    public CloudServer startAndWait() throws InterruptedException {
        start();
        started.await(10, TimeUnit.SECONDS);
        return this;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        channels.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer audio) {
        if (channels.containsKey(conn)) {
            audioBuffers++;
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        try {
            JsonObject message = JsonParser.parseString(text).getAsJsonObject();
            String command = text(message, "COMMAND");
            if (command.equals("DOWORK")) {
                if (user.equals(text(message, "USER")) && password.equals(text(message, "PASS"))) {
                    channels.put(conn, "");
                    conn.send("AUTHENTICATED");
                } else {
                    conn.send("BADLOGIN");
                    conn.close(1008, "bad login");
                }
                return;
            }
            if (!channels.containsKey(conn)) {
                return;
            }
            if (command.equals("REQUESTALLACTIVECHANS")) {
                JsonArray list = new JsonArray();
                for (String channel : new ArrayList<>(channels.values())) {
                    if (!channel.isEmpty()) {
                        list.add(channel);
                    }
                }
                JsonObject strengths = adState("", false, false);
                strengths.addProperty("COMMAND", "GETSTRENGTHOFLIST");
                strengths.addProperty("recordset", list.toString());
                conn.send(strengths.toString());
            } else if (command.equals("CHANSET")) {
                String channel = text(message, "CHAN_SET");
                boolean led = channels.containsValue(channel);
                channels.put(conn, channel);
                conn.send(led ? "LURKER" : "APPROVED");
            } else if (command.equals("ESCAPE")) {
                for (WebSocket other : clientsOn(channels.get(conn))) {
                    if (other != conn) {
                        other.send("ESCAPE");
                    }
                }
            }
        } catch (JsonParseException | IllegalStateException e) {
            // not a command: ignored
        }
    }

    /** An advert on the channel starts at adStarts and ends at adEnds (seconds on the server's clock). */
    public void adStarts(String channel, double adStarts, double adEnds) {
        double now = System.currentTimeMillis() / 1000.0;
        JsonObject state = adState(channel, true, true);
        state.addProperty("myTime", now);
        state.addProperty("leaderTime", now);
        state.addProperty("adStarts", adStarts);
        state.addProperty("adEnds", adEnds);
        String message = state.toString();
        for (WebSocket client : clientsOn(channel)) {
            client.send(message);
        }
    }

    /** The advert on the channel is over. */
    public void adEnds(String channel) {
        String message = adState(channel, false, false).toString();
        for (WebSocket client : clientsOn(channel)) {
            client.send(message);
        }
    }

    private static JsonObject adState(String gameId, boolean isAd, boolean forMe) {
        JsonObject state = new JsonObject();
        state.addProperty("isAdInProgress", isAd);
        state.addProperty("isAdInProgressForMe", forMe);
        state.addProperty("gameId", gameId);
        return state;
    }

    private static String text(JsonObject message, String key) {
        return message.has(key) ? message.get(key).getAsString() : "";
    }

    private List<WebSocket> clientsOn(String channel) {
        List<WebSocket> clients = new ArrayList<>();
        for (Map.Entry<WebSocket, String> entry : channels.entrySet()) {
            if (entry.getValue().equals(channel)) {
                clients.add(entry.getKey());
            }
        }
        return clients;
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    /** java cloudserver.CloudServer PORT USER PASSWORD */
    public static void main(String[] args) throws InterruptedException {
        CloudServer server = new CloudServer(Integer.parseInt(args[0]), args[1], args[2]).startAndWait();
        System.out.println("cloud server on 127.0.0.1:" + server.getPort());
    }
}
