/*
 * Serves the chat API over HTTPS from in-memory chats, messages and files, which addChat,
 * addMessage and addFile fill from the test. Requests read that state under the same object lock.
 * awaitAnswers waits on that lock until api has counted enough answers for a request name.
 */
package chatapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the chat server behind api.chatapp.example and files.chatapp.example, which can't be
 * had here. It listens on 127.0.0.1:443 (stubs/hosts points both names at it), serves TLS with the
 * keystore that the build makes (the javax.net.ssl.trustStore of the test JVM), and keeps chats,
 * messages and files in memory:
 * GET /api?req=getListChats (only with the session cookie), POST /api?req=getAllNewMessages with
 * chats={"chat uid":last message uid,...}, and GET /file/name.
 */
public class ChatApiServer {
    private final String sessionCookie;
    private final HttpsServer server;
    private final Map<Integer, JSONObject> chats = new HashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> answered = new HashMap<>();
    /** The sound that every message names; the app plays it from /file/. */
    public String receiveMessageSound = "receive_message.wav";

    public ChatApiServer(String sessionCookie) throws Exception {
        this.sessionCookie = sessionCookie;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        // The default provider's TLS: inside Robolectric that is Conscrypt, as on the client side.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/api", this::api);
        server.createContext("/file/", this::file);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addChat(int uid, String stringId, String name, String icon) throws JSONException {
        chats.put(uid, new JSONObject().put("stringId", stringId).put("nameChat", name).put("icon", icon));
    }

    /** Stores a message whose text is the given hex ciphertext, and returns its uid. */
    public synchronized int addMessage(int chatUid, String fromNickname, boolean isFrom, String hexMessage, String... attachments) throws JSONException {
        JSONObject chat = chats.get(chatUid);
        int uid = messages.size() + 1;
        messages.add(new JSONObject()
                .put("uid", uid)
                .put("chatUID", chatUid)
                .put("chatId", chat.getString("stringId"))
                .put("chatStringId", chat.getString("stringId"))
                .put("isFrom", isFrom)
                .put("attachments", new JSONArray(Arrays.asList(attachments)))
                .put("message", hexMessage)
                .put("fromNickname", fromNickname)
                .put("nameChat", chat.getString("nameChat"))
                .put("icon", chat.getString("icon"))
                .put("receive_message_sound", receiveMessageSound));
        return uid;
    }

    public synchronized void addFile(String name, byte[] bytes) {
        files.put(name, bytes);
    }

    /** Waits until the request req has been answered times more than now, for 20 s at most. */
    public synchronized void awaitAnswers(String req, int times) throws InterruptedException {
        int target = answered.getOrDefault(req, 0) + times;
        long end = System.currentTimeMillis() + 20000;
        while (answered.getOrDefault(req, 0) < target && System.currentTimeMillis() < end) {
            wait(end - System.currentTimeMillis());
        }
    }

    private void api(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String req = query == null ? "" : query.replaceFirst("^req=", "");
        JSONObject answer;
        try {
            synchronized (this) {
                if (req.equals("getListChats")) {
                    answer = listChats(exchange.getRequestHeaders().getFirst("Cookie"));
                } else if (req.equals("getAllNewMessages")) {
                    answer = newMessages(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                } else {
                    answer = new JSONObject().put("errorCode", 2);
                }
                answered.merge(req, 1, Integer::sum);
                notifyAll();
            }
        } catch (JSONException e) {
            answer = new JSONObject();
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject listChats(String cookie) throws JSONException {
        if (cookie == null || !Arrays.asList(cookie.split(";\\s*")).contains(sessionCookie)) {
            return new JSONObject().put("errorCode", 1);
        }
        JSONArray list = new JSONArray();
        for (int chatUid : chats.keySet()) {
            JSONObject lastMessage = null;
            for (JSONObject message : messages) {
                if (message.getInt("chatUID") == chatUid) {
                    lastMessage = new JSONObject().put("uid", message.getInt("uid"));
                }
            }
            list.put(new JSONObject().put("uid", chatUid).put("lastMessage", lastMessage == null ? JSONObject.NULL : lastMessage));
        }
        return new JSONObject().put("errorCode", 0).put("chats", list);
    }

    /** For each posted chat, its messages above the posted uid, in ascending uid order. */
    private JSONObject newMessages(String body) throws JSONException {
        JSONObject lastUids = new JSONObject(body.substring(body.indexOf('=') + 1));
        JSONArray found = new JSONArray();
        for (Iterator<String> it = lastUids.keys(); it.hasNext(); ) {
            String chatUid = it.next();
            for (JSONObject message : messages) {
                if (String.valueOf(message.getInt("chatUID")).equals(chatUid) && message.getInt("uid") > lastUids.getInt(chatUid)) {
                    found.put(message);
                }
            }
        }
        return new JSONObject().put("errorCode", 0).put("messages", found);
    }

    private void file(HttpExchange exchange) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = files.get(exchange.getRequestURI().getPath().substring("/file/".length()));
        }
        if (bytes == null) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, bytes);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
