package com.jaldalia.vipconvoy.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the command centre's server, which can't be had here: the one endpoint that the
 * app calls, POST /api/tracking/locations, served by the JDK on a loopback port chosen at start.
 * It keeps sessions, each with the login cookie it accepts, and stores the points it accepts.
 */
public final class CommandCentre implements AutoCloseable {
  private static final class Session {
    final String login;
    final List<JSONObject> points = new ArrayList<>();
    String assignmentStatus;
    boolean arrivedFinal;
    boolean ended;

    Session(String login) {
      this.login = login;
    }
  }

  private final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private final HttpServer server;
  /** The headers of the last request, to see what the app sends. */
  public volatile Headers lastHeaders;

  public CommandCentre() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/api/tracking/locations", this::locations);
    server.start();
  }

  public String baseUrl() {
    return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
  }

  /** Opens a session whose posts must carry the login cookie {@code name=value}. */
  public void open(String sessionId, String login) {
    sessions.put(sessionId, new Session(login));
  }

  public synchronized void end(String sessionId) {
    sessions.get(sessionId).ended = true;
  }

  public synchronized void setStatus(String sessionId, String assignmentStatus, boolean arrivedFinal) {
    Session s = sessions.get(sessionId);
    s.assignmentStatus = assignmentStatus;
    s.arrivedFinal = arrivedFinal;
  }

  public synchronized List<JSONObject> points(String sessionId) {
    return new ArrayList<>(sessions.get(sessionId).points);
  }

  @Override public void close() {
    server.stop(0);
  }

  private void locations(HttpExchange exchange) throws IOException {
    lastHeaders = exchange.getRequestHeaders();
    JSONObject answer = new JSONObject();
    int code;
    try {
      code = accept(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)),
          String.join(";", lastHeaders.getOrDefault("Cookie", List.of())), answer);
    } catch (JSONException e) {
      code = 400;
    }
    byte[] reply = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, reply.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(reply);
    }
  }

  private synchronized int accept(JSONObject body, String cookies, JSONObject answer) throws JSONException {
    Session s = sessions.get(body.getString("sessionId"));
    JSONArray points = body.getJSONArray("points");
    for (int i = 0; i < points.length(); i++) {
      JSONObject p = points.getJSONObject(i);
      if (Math.abs(p.getDouble("lat")) > 90 || Math.abs(p.getDouble("lng")) > 180 || p.getLong("t") <= 0) {
        throw new JSONException("point " + i + " is not a position");
      }
    }
    if (s == null) return 404;
    if (s.ended) return 409;
    if (Arrays.stream(cookies.split(";")).map(String::trim).noneMatch(s.login::equals)) return 401;
    for (int i = 0; i < points.length(); i++) s.points.add(points.getJSONObject(i));
    answer.put("assignmentStatus", s.assignmentStatus).put("arrivedFinal", s.arrivedFinal);
    return 200;
  }
}
