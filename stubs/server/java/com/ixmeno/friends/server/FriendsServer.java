// Stand-in for the Friends server, its picture server and the ping ("nezabudka") server: one
// plain JDK HTTP server on 127.0.0.1 with POST /friends/api, GET /friends/pic/<name> and
// POST /ping/api. State lives in memory for one run. Test source only, not part of the app.
package com.ixmeno.friends.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsServer {
	public static final int DEFAULT_PORT = 18765;

	private static FriendsServer oShared;

	private final HttpServer oHttp;
	private final ExecutorService oPool;
	private final int nPort;
	private final FriendsApi oApi;

	// Ping server state, guarded by "this".
	private final Map<String, JSONObject> mPassports = new LinkedHashMap<>();
	private final Map<String, String> mPushTokens = new LinkedHashMap<>();
	private final List<JSONObject> aEvents = new ArrayList<>();
	private String sLastClient;
	private int nPings;

	private FriendsServer(int nPort) throws IOException {
		oHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", nPort), 0);
		this.nPort = oHttp.getAddress().getPort();
		oApi = new FriendsApi("http://127.0.0.1:" + this.nPort + "/f/");
		oPool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "friends-server");
			t.setDaemon(true);
			return t;
		});
		oHttp.setExecutor(oPool);
		oHttp.createContext("/friends/api", packets((oClient, oMsg) -> oApi.handle(oMsg), false));
		oHttp.createContext("/ping/api", packets(this::ping, true));
		oHttp.createContext("/friends/pic/", this::picture);
	}

	/** Starts a new server on 127.0.0.1:nPort (0 picks a free port). */
	public static FriendsServer start(int nPort) throws IOException {
		FriendsServer o = new FriendsServer(nPort);
		o.oHttp.start();
		return o;
	}

	/** The shared server on DEFAULT_PORT: started on first call, reset on later ones. */
	public static synchronized FriendsServer ensureStarted() {
		if (oShared == null) {
			// Each Robolectric sandbox (e.g. a test class with @GraphicsMode) loads its own copy of this
			// class: the copy that holds the port stops its server first (a JVM-wide hand-over).
			Object oHolder = System.getProperties().get(FriendsServer.class.getName());
			if (oHolder instanceof Runnable)
				((Runnable) oHolder).run();
			try {
				oShared = start(DEFAULT_PORT);
			} catch (IOException e) {
				throw new IllegalStateException("cannot listen on 127.0.0.1:" + DEFAULT_PORT, e);
			}
			System.getProperties().put(FriendsServer.class.getName(), (Runnable) oShared::stop);
		} else {
			oShared.reset();
		}
		return oShared;
	}

	public void stop() {
		oHttp.stop(0);
		oPool.shutdownNow();
		synchronized (FriendsServer.class) {
			if (oShared == this)
				oShared = null;
		}
	}

	/** Forgets all state (users, questions added, forms, replies, pings). */
	public void reset() {
		oApi.reset();
		synchronized (this) {
			mPassports.clear();
			mPushTokens.clear();
			aEvents.clear();
			sLastClient = null;
			nPings = 0;
		}
	}

	public int getPort() {
		return nPort;
	}

	/** The Friends API state: users, forms, share and answer counts, replies. */
	public FriendsApi api() {
		return oApi;
	}

	public static void main(String[] args) throws Exception {
		int nPort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(nPort);
		System.out.println("Friends server stand-in on http://127.0.0.1:" + nPort + "/");
		Thread.currentThread().join();
	}

	// ---- ping server ----

	/**
	 * The key a passport is filed under: its "hid" (hashed device id), else "wid", else "uid",
	 * else "gid", else "dev|app". Tests can compute it for a passport they built.
	 */
	public static String clientKey(JSONObject oPassport) {
		if (oPassport == null)
			return "";
		for (String s : new String[] {"hid", "wid", "uid", "gid"})
			if (!oPassport.optString(s, "").isEmpty())
				return s + ":" + oPassport.optString(s);
		return "dev:" + oPassport.optString("dev", "") + "|" + oPassport.optString("app", "");
	}

	private synchronized JSONObject ping(JSONObject oClient, JSONObject oMsg) throws JSONException {
		String sAction = oMsg.optString("a");
		if (sAction.equals("reg push"))
			mPushTokens.put(clientKey(oClient), oMsg.optString("token", null));
		else
			aEvents.add(new JSONObject(oMsg.toString()));
		return new JSONObject().put("a", sAction);
	}

	private synchronized void notePassport(JSONObject oClient) {
		sLastClient = clientKey(oClient);
		mPassports.put(sLastClient, FriendsApi.copy(oClient));
		nPings++;
	}

	public synchronized JSONObject getLastPassport(String sClientKey) {
		JSONObject o = mPassports.get(sClientKey);
		return o == null ? null : FriendsApi.copy(o);
	}

	/** The passport of the last packet the ping server got, from any client. */
	public synchronized JSONObject getLastPassport() {
		return sLastClient == null ? null : getLastPassport(sLastClient);
	}

	/** The last token a client registered ("reg push"); null if none, or if it sent none. */
	public synchronized String getPushToken(String sClientKey) {
		return mPushTokens.get(sClientKey);
	}

	public synchronized String getLastPushToken() {
		return sLastClient == null ? null : mPushTokens.get(sLastClient);
	}

	/** Event messages (any "a" but "reg push") in the order received. */
	public synchronized List<JSONObject> getEvents() {
		List<JSONObject> aRes = new ArrayList<>();
		for (JSONObject o : aEvents)
			aRes.add(FriendsApi.copy(o));
		return aRes;
	}

	/** Packets the ping server received, plain pings included. */
	public synchronized int getPingCount() {
		return nPings;
	}

	// ---- HTTP ----

	private interface MessageHandler {
		JSONObject handle(JSONObject oClient, JSONObject oMsg) throws JSONException;
	}

	/** POST {client, messages:[...]} -> 200 {messages:[one answer per message]}. */
	private HttpHandler packets(MessageHandler oHandler, boolean isPing) {
		return ex -> {
			try {
				if (!ex.getRequestMethod().equals("POST")) {
					send(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
					return;
				}
				JSONObject oPacket;
				JSONArray aMessages;
				try {
					oPacket = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
					aMessages = oPacket.has("messages") ? oPacket.getJSONArray("messages") : new JSONArray();
				} catch (JSONException e) {
					send(ex, 400, "text/plain", ("bad packet: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
					return;
				}
				JSONObject oClient = oPacket.optJSONObject("client");
				if (oClient == null)
					oClient = new JSONObject();
				if (isPing)
					notePassport(oClient);
				JSONArray aAnswers = new JSONArray();
				for (int i = 0; i < aMessages.length(); i++) {
					JSONObject oMsg = aMessages.optJSONObject(i);
					aAnswers.put(oMsg == null ? new JSONObject().put("error", "message is not an object")
							: oHandler.handle(oClient, oMsg));
				}
				byte[] aBody = new JSONObject().put("messages", aAnswers).toString().getBytes(StandardCharsets.UTF_8);
				send(ex, 200, "application/json; charset=utf-8", aBody);
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		};
	}

	private void picture(HttpExchange ex) throws IOException {
		String sName = ex.getRequestURI().getPath().substring("/friends/pic/".length());
		String sMethod = ex.getRequestMethod();
		if (!sMethod.equals("GET") && !sMethod.equals("HEAD"))
			send(ex, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
		else if (sName.isEmpty())
			send(ex, 404, "text/plain", "no file name".getBytes(StandardCharsets.UTF_8));
		else
			send(ex, 200, "image/png", PlaceholderPng.forName(sName));
	}

	private static void send(HttpExchange ex, int nCode, String sType, byte[] aBody) throws IOException {
		ex.getResponseHeaders().set("Content-Type", sType);
		boolean isHead = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(nCode, isHead ? -1 : aBody.length);
		try (OutputStream out = ex.getResponseBody()) {
			if (!isHead)
				out.write(aBody);
		}
	}
}
