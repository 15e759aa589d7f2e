/*
 * Keeps a foreground service running that samples the device's best recent location on a fixed
 * interval, queues each sample as a JSON point and POSTs batches to the server's tracking
 * endpoint. Configuration comes from shared preferences, and status is published through static
 * fields on TrackerState. Location callbacks, the repeating tick, queue restore and queue save all
 * run on one worker HandlerThread, so the location fields and the queue are touched from that
 * single thread. Only cookie reads and the final stop go through the main looper. The queue is
 * mirrored to a JSON file in internal storage so unsent points survive a restart within the same
 * session.
 */
package com.jaldalia.vipconvoy.tracking;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.jaldalia.vipconvoy.MainActivity;
import com.jaldalia.vipconvoy.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native duty-tracking foreground service that keeps sending the driver's
 * position over plain HTTP while the screen sleeps.
 *
 * <ul>
 *   <li>GPS (1 s updates) + network/fused provider fallback.</li>
 *   <li>POST /api/tracking/locations every interval (3 s by default).</li>
 *   <li>Offline queue (max 3000 raw fixes) persisted to app-internal storage so
 *       a process kill mid-shift can't drop unsynced coordinates.</li>
 *   <li>Session ended or logged out → clear config and stop self.</li>
 * </ul>
 */
public class TrackerService extends Service {
  /**
   * Preference file holding the sessionId, baseUrl and intervalMs keys read by onStartCommand;
   * clearConfig wipes it together with the queue file.
   */
  static final String PREFS = "convoy_tracker";
  static final String CHANNEL_ID = "duty_tracking";
  private static final int NOTIFICATION_ID = 4108;
  private static final int BATCH = 100;
  private static final int MAX_QUEUE = 3000;
  private static final String TAG = "ConvoyTracker";
  private static final long GPS_PREFERENCE_MS = 10_000;

  private HandlerThread thread;
  private Handler handler;
  private LocationManager locationManager;
  private PowerManager.WakeLock wakeLock;

  // Config.
  private String sessionId;
  private String baseUrl;
  private String cookie;
  /**
   * Delay between ticks in milliseconds, never below 1000 once onStartCommand has run; post also
   * uses it to decide which points count as late.
   */
  private long intervalMs = 3000;

  // State.
  private Location lastGps;
  private Location lastOther;
  /**
   * Pending points in send order, oldest at the head: enqueueLatest appends, flush removes from
   * the head, and the size is capped at MAX_QUEUE.
   */
  private final ArrayDeque<JSONObject> queue = new ArrayDeque<>();
  /**
   * Set whenever the in-memory queue changes and cleared by a successful saveQueue; flush uses it
   * to decide whether the file must be rewritten.
   */
  private boolean queueDirty = false;
  /**
   * True while the last saved or loaded file held at least one point, so flush still rewrites the
   * file after a send empties the queue.
   */
  private boolean fileHasPoints = false;

  /**
   * Held as fields so removeUpdates receives the same listener instances that were registered.
   */
  private final LocationListener gpsListener = this::onGps;
  private final LocationListener otherListener = this::onOther;

  private final Runnable tick = new Runnable() {
    @Override public void run() {
      long iterationStart = SystemClock.elapsedRealtime();
      try {
        enqueueLatest();
        flush();
      } catch (Exception e) {
        Log.w(TAG, "tick failed", e);
      }
      if (TrackerState.running) {
        long spent = SystemClock.elapsedRealtime() - iterationStart;
        // The next run is scheduled relative to when this one started, so sends keep to the
        // interval. With 3000 ms and a 400 ms iteration the delay is 2600 ms; a 2900 ms iteration
        // is floored to 250 ms.
        handler.postDelayed(this, Math.max(250, intervalMs - spent));
      }
    }
  };

  @Override public void onCreate() {
    super.onCreate();
    thread = new HandlerThread("convoy-tracker");
    thread.start();
    handler = new Handler(thread.getLooper());
    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
    String newSessionId = sp.getString("sessionId", null);
    String newBaseUrl = sp.getString("baseUrl", null);
    // Without both a session and a server base URL there is nothing to report, so the service
    // stops and asks not to be restarted.
    if (newSessionId == null || newBaseUrl == null) {
      stopSelf();
      return START_NOT_STICKY;
    }

    // Run the foreground promotion synchronously so Android's
    // startForegroundService-must-call-startForeground rule is satisfied.
    try {
      // The location foreground type only exists from API 29; older versions receive 0.
      int fgType = Build.VERSION.SDK_INT >= 29 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0;
      ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification("กำลังเริ่มส่งตำแหน่ง…"), fgType);
    } catch (Exception e) {
      // The system may refuse to start a foreground service from the
      // background. Stash the error so it can be shown, then bail the service;
      // samples stay in the offline queue file.
      Log.w(TAG, "startForeground failed", e);
      TrackerState.error = "ระบบไม่อนุญาตให้ส่งตำแหน่งเบื้องหลัง — เปิดแอปแล้วกดเริ่มอีกครั้ง";
      TrackerState.running = false;
      stopSelf();
      return START_NOT_STICKY;
    }

    // Compared with the previous start, so a repeated start for the same session keeps the
    // in-memory queue instead of reloading it from disk.
    boolean sessionChanged = !newSessionId.equals(sessionId);
    sessionId = newSessionId;
    baseUrl = newBaseUrl;
    // A stored value of 500 becomes 1000; a missing key gives 3000.
    intervalMs = Math.max(1000, sp.getLong("intervalMs", 3000));

    if (sessionChanged) {
      TrackerState.reset(newSessionId);
      handler.post(this::loadQueue);
    }
    TrackerState.running = true;
    TrackerState.sessionId = newSessionId;
    TrackerState.error = null;
    // Takes a partial wake lock so the CPU keeps running the tick while the screen is off.
    acquireWakeLock();
    startLocationUpdates();

    // A repeated start command would otherwise run two tick chains at once. The removal is done
    // again on the worker thread, where a tick that was running has reposted itself by then.
    handler.removeCallbacks(tick);
    handler.post(() -> { handler.removeCallbacks(tick); tick.run(); });
    return START_STICKY;
  }

  @Override public void onTaskRemoved(Intent rootIntent) {
    // Service continues — the explicit stop comes from endTrip().
    super.onTaskRemoved(rootIntent);
  }

  @Override public void onDestroy() {
    // Drops pending ticks first so no new send starts; the queue save posted next still runs
    // because quitSafely lets already-queued messages finish.
    handler.removeCallbacksAndMessages(null);
    stopLocationUpdates();
    handler.post(this::saveQueue);
    thread.quitSafely();
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    TrackerState.running = false;
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  // ── Public control ─────────────────────────────────────────────────────────
  static void clearConfig(Context ctx) {
    // Deleting the file together with the preferences means a later saveQueue finds no matching
    // session and does not recreate it.
    ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().apply();
    queueFile(ctx).delete();
  }

  // ── Location ───────────────────────────────────────────────────────────────
  private void startLocationUpdates() {
    // Unregisters any earlier listeners first, so repeated start commands do not stack duplicate
    // registrations.
    stopLocationUpdates();
    boolean hasFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
    boolean hasCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
    // With neither permission, the service keeps running and ticking but never receives a fix, so
    // only the error is reported.
    if (!hasFine && !hasCoarse) {
      TrackerState.error = "แอปยังไม่ได้รับสิทธิ์ตำแหน่ง";
      return;
    }
    // Callbacks are delivered on the worker looper, the same thread that reads lastGps and
    // lastOther in the tick.
    Looper looper = thread.getLooper();
    if (hasFine) {
      try {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
          locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsListener, looper);
        }
      } catch (Exception e) {
        Log.w(TAG, "GPS provider unavailable", e);
      }
    }
    // The fallback uses the fused provider on API 31+ when the device has it, otherwise the
    // network provider. It is registered even with only coarse permission, at a 2 s interval.
    String fallback = Build.VERSION.SDK_INT >= 31 && locationManager.hasProvider(LocationManager.FUSED_PROVIDER)
        ? LocationManager.FUSED_PROVIDER : LocationManager.NETWORK_PROVIDER;
    try {
      if (locationManager.isProviderEnabled(fallback)) {
        locationManager.requestLocationUpdates(fallback, 2000, 0, otherListener, looper);
      }
    } catch (Exception e) {
      Log.w(TAG, fallback + " provider unavailable", e);
    }
  }

  private void stopLocationUpdates() {
    try {
      locationManager.removeUpdates(gpsListener);
      locationManager.removeUpdates(otherListener);
    } catch (Exception ignored) {}
  }

  private void onGps(Location l) {
    lastGps = l;
    publishFix(l);
  }

  private void onOther(Location l) {
    lastOther = l;
    // A fallback fix only updates the published position when GPS has been silent for more than
    // GPS_PREFERENCE_MS; it is still stored for bestFix.
    if (lastGps != null && ageMs(lastGps) <= GPS_PREFERENCE_MS) return;
    publishFix(l);
  }

  private static long ageMs(Location l) {
    // Uses the elapsed-realtime clock, so the age is unaffected by wall-clock changes; nanoseconds
    // are divided down to milliseconds.
    return (SystemClock.elapsedRealtimeNanos() - l.getElapsedRealtimeNanos()) / 1_000_000;
  }

  /**
   * A GPS fix at most 10 s old always wins. Otherwise the younger of the two wins, for example GPS
   * 12 s old against fallback 3 s old picks the fallback. Null comes back only when neither source
   * has reported.
   */
  private Location bestFix() {
    if (lastGps != null && ageMs(lastGps) <= GPS_PREFERENCE_MS) return lastGps;
    if (lastGps == null) return lastOther;
    if (lastOther == null) return lastGps;
    return ageMs(lastOther) < ageMs(lastGps) ? lastOther : lastGps;
  }

  /**
   * Optional values are stored as null when the fix lacks them, so a missing speed is not confused
   * with zero.
   */
  private void publishFix(Location l) {
    TrackerState.lat = l.getLatitude();
    TrackerState.lng = l.getLongitude();
    TrackerState.accuracy = l.hasAccuracy() ? (double) l.getAccuracy() : null;
    TrackerState.speed = l.hasSpeed() ? (double) l.getSpeed() : null;
    TrackerState.heading = l.hasBearing() ? (double) l.getBearing() : null;
    TrackerState.fixTime = l.getTime();
  }

  // ── Sampling + flush ───────────────────────────────────────────────────────
  private long lastQueuedFixTime = 0;

  /**
   * Takes the current best fix and appends it as one point. Nothing is appended when there is no
   * fix yet or when the same fix was already queued or sent.
   */
  private void enqueueLatest() {
    Location loc = bestFix();
    try {
      if (loc != null) {
        JSONObject p = new JSONObject();
        p.put("lat", loc.getLatitude());
        p.put("lng", loc.getLongitude());
        // Values are clamped before sending: accuracy to at most 100000, speed to at most 150,
        // heading into 0–360. Negative speeds are left out.
        if (loc.hasAccuracy()) p.put("accuracy", Math.min(100_000f, loc.getAccuracy()));
        if (loc.hasSpeed() && loc.getSpeed() >= 0) p.put("speed", Math.min(150f, loc.getSpeed()));
        if (loc.hasBearing()) p.put("heading", Math.min(360f, Math.max(0f, loc.getBearing())));
        // The battery level goes in as a fraction from 0 to 1 and is omitted when unreadable.
        Double battery = batteryLevel();
        if (battery != null) p.put("battery", battery);
        // Always send the GPS timestamp.
        p.put("t", loc.getTime());

        // Don't push a duplicate GPS fix when no new position has arrived since
        // the last enqueue.
        if (loc.getTime() == lastQueuedFixTime) {
          // Peek the most recent queued point — if it's the same fix, skip.
          JSONObject recent = queue.peekLast();
          // The skip also applies once a flush has emptied the queue: that fix was sent already.
          if (recent == null || recent.optLong("t") == loc.getTime()) return;
        }
        // Recorded only when a point is actually appended, so the next tick can recognise an
        // unchanged fix.
        lastQueuedFixTime = loc.getTime();

        queue.addLast(p);
        // FIFO discard if past capacity — oldest first.
        while (queue.size() > MAX_QUEUE) queue.pollFirst();
        queueDirty = true;
        TrackerState.queueSize = queue.size();
      }
    } catch (Exception e) {
      Log.w(TAG, "enqueue failed", e);
    }
  }

  /**
   * Wall-clock time before which flush returns without trying to send.
   */
  private long backoffUntil = 0;

  /**
   * Sends the queue in batches of up to BATCH points, oldest first, until it is empty, a send
   * fails, or the session ends. For example, 250 queued points go out as 100, 100 and 50. The
   * response code decides whether a batch is removed, dropped, retried or causes a stop.
   */
  private void flush() {
    if (queue.isEmpty() || System.currentTimeMillis() < backoffUntil) return;
    while (!queue.isEmpty() && TrackerState.running) {
      List<JSONObject> batch = new ArrayList<>();
      // The batch is copied from the head without removing anything, so a failed send leaves the
      // queue untouched.
      for (JSONObject p : queue) {
        if (batch.size() >= BATCH) break;
        batch.add(p);
      }
      int code = post(batch);
      if (code >= 200 && code < 300) {
        // Exactly the sent count is removed from the head; points appended by enqueueLatest cannot
        // land there because both run on the same thread.
        for (int i = 0; i < batch.size(); i++) queue.pollFirst();
        queueDirty = true;
        TrackerState.online = true;
        TrackerState.lastSentAt = System.currentTimeMillis();
        TrackerState.queueSize = queue.size();
        updateNotification();
      } else if (code == 409 || code == 404 || code == 401 || code == 403) {
        // 401/403 = likely cookie stale — retry if a fresher cookie is available.
        if ((code == 401 || code == 403) && refreshCookie()) {
          // Loop back, retry the post with the fresh cookie.
          continue;
        }
        // 409 or 404 means the session no longer exists on the server. 401 or 403 with no new
        // cookie means the login is gone. Either way the service shuts down.
        endTrip(code == 409 || code == 404 ? "SESSION_ENDED" : "LOGGED_OUT");
        return;
      } else if (code == 400 || code == 413 || code == 422) {
        // Malformed / oversized — drop this batch to avoid a permanent error loop.
        for (int i = 0; i < batch.size(); i++) queue.pollFirst();
        queueDirty = true;
        TrackerState.queueSize = queue.size();
      } else {
        TrackerState.online = false;
        // Any other code, including 0 for a network exception or 5xx, pauses sending: 10 s after a
        // 429, otherwise 2 s. The points stay queued.
        backoffUntil = System.currentTimeMillis() + (code == 429 ? 10_000 : 2_000);
        break;
      }
    }
    // While sending succeeds at most one point remains queued, so the disk write is skipped
    // unless the file still holds points. Offline, every change is saved.
    if (queueDirty && (queue.size() > 1 || !TrackerState.online || fileHasPoints)) saveQueue();
  }

  /**
   * Returns the HTTP status, or 0 if building, sending or connecting throws. flush treats 0 like
   * any other transient failure.
   */
  private int post(List<JSONObject> batch) {
    HttpURLConnection conn = null;
    try {
      long now = System.currentTimeMillis();
      JSONArray points = new JSONArray();
      // Mark a copy of each point as "queued" — the original stays clean
      // for the queue snapshot file.
      for (JSONObject pt : batch) {
        JSONObject copy = new JSONObject(pt.toString());
        // With a 3000 ms interval, a point whose fix time is more than 9000 ms old is flagged as
        // queued.
        if (now - pt.optLong("t") > intervalMs * 3L) copy.put("queued", true);
        points.put(copy);
      }
      JSONObject body = new JSONObject();
      body.put("sessionId", sessionId);
      body.put("points", points);
      byte[] bodyBytes = body.toString().getBytes(StandardCharsets.UTF_8);

      // The cookie is only fetched on the first send or after a 401/403. Otherwise the cached
      // value is reused.
      if (cookie == null) refreshCookie();

      URL url = new URL(baseUrl + "/api/tracking/locations");
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(10_000);
      conn.setReadTimeout(15_000);
      conn.setDoOutput(true);
      conn.setUseCaches(false);
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("Origin", baseUrl);
      conn.setRequestProperty("X-Client", "android-native");
      if (cookie != null) conn.setRequestProperty("Cookie", cookie);
      conn.setFixedLengthStreamingMode(bodyBytes.length);

      try (OutputStream os = conn.getOutputStream()) {
        os.write(bodyBytes);
      }
      // A non-2xx code is returned as is; no error body is read.
      int code = conn.getResponseCode();

      // Server piggy-backs assignment status on the 2xx response — pick it up
      // here.
      if (code >= 200 && code < 300) {
        try (InputStream is = conn.getInputStream()) {
          JSONObject resp = new JSONObject(new String(readAll(is), StandardCharsets.UTF_8));
          // Missing keys or an unparsable body leave the previous values in place.
          TrackerState.assignmentStatus = resp.optString("assignmentStatus", TrackerState.assignmentStatus);
          TrackerState.arrivedFinal = resp.optBoolean("arrivedFinal", TrackerState.arrivedFinal);
        } catch (Exception ignored) {}
      }
      return code;
    } catch (Exception e) {
      return 0;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  private static byte[] readAll(InputStream is) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    // The loop ends when read returns -1 at end of stream.
    int n;
    while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
    return out.toByteArray();
  }

  /** Pull latest auth cookie from CookieManager. Returns true if a fresher
   *  cookie was extracted. */
  private boolean refreshCookie() {
    // CookieManager is read on the main looper while this worker thread waits up to 3 s. On
    // timeout or error the reference stays null, the cached cookie is kept and the method returns
    // false.
    AtomicReference<String> ref = new AtomicReference<>();
    CountDownLatch latch = new CountDownLatch(1);
    new Handler(Looper.getMainLooper()).post(() -> {
      try {
        ref.set(CookieManager.getInstance().getCookie(baseUrl));
      } catch (Exception ignored) {
      } finally {
        latch.countDown();
      }
    });
    try {
      latch.await(3, TimeUnit.SECONDS);
    } catch (InterruptedException ignored) {}
    String fresh = ref.get();
    // True only for a non-null value that differs from the cached one. This stops flush from
    // retrying forever with the same rejected cookie.
    boolean changed = fresh != null && !fresh.equals(cookie);
    if (fresh != null) cookie = fresh;
    return changed;
  }

  /**
   * Marks the trip ended, discards every unsent point and clears preferences and the queue file.
   * Once the session no longer matches, the save in onDestroy does nothing.
   */
  private void endTrip(String reason) {
    TrackerState.ended = true;
    TrackerState.endedReason = reason;
    TrackerState.running = false;
    queue.clear();
    TrackerState.queueSize = 0;
    clearConfig(this);
    // Stopping the foreground state and the service is posted to the main looper rather than done
    // from the worker thread.
    new Handler(Looper.getMainLooper()).post(() -> {
      ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
      stopSelf();
    });
  }

  // ── Battery ────────────────────────────────────────────────────────────────
  private Double batteryLevel() {
    try {
      BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
      int pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
      // A capacity of 87 gives 0.87; values outside 0–100 give null.
      return pct >= 0 && pct <= 100 ? pct / 100.0 : null;
    } catch (Exception e) {
      return null;
    }
  }

  // ── Queue persistence ─────────────────────────────────────────────────────
  private static File queueFile(Context ctx) {
    return new File(ctx.getFilesDir(), "tracker-queue.json");
  }

  /**
   * Replaces the in-memory queue with the saved points, but only when the file belongs to the
   * current session. Points from another session are ignored and are overwritten by the next save.
   */
  private void loadQueue() {
    queue.clear();
    File f = queueFile(this);
    if (!f.exists()) {
      TrackerState.queueSize = 0;
      return;
    }
    try {
      String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
      JSONObject wrapper = new JSONObject(text);
      // sessionId is set before this runs, because onStartCommand assigns it before posting
      // loadQueue.
      if (sessionId.equals(wrapper.optString("sessionId"))) {
        JSONArray arr = wrapper.getJSONArray("points");
        for (int i = 0; i < arr.length(); i++) queue.addLast(arr.getJSONObject(i));
      }
    } catch (Exception e) {
      Log.w(TAG, "queue restore failed", e);
    }
    // Set even after a failed parse, so an unreadable file with an empty queue counts as holding
    // no points.
    fileHasPoints = !queue.isEmpty();
    TrackerState.queueSize = queue.size();
  }

  private void saveQueue() {
    // Skip saving if the configured session no longer matches this one.
    if (sessionId == null) return;
    // The preferences hold the active session. After endTrip or another session's start, this
    // instance must not write its queue.
    String currentSession = getSharedPreferences(PREFS, MODE_PRIVATE).getString("sessionId", null);
    if (!sessionId.equals(currentSession)) return;

    File f = queueFile(this);
    try {
      JSONObject wrapper = new JSONObject();
      wrapper.put("sessionId", sessionId);
      JSONArray arr = new JSONArray();
      for (JSONObject p : queue) arr.put(p);
      wrapper.put("points", arr);
      // Write via temp + rename so a process kill mid-write can't corrupt
      // the queue file.
      File tmp = new File(getFilesDir(), "tracker-queue.json.tmp");
      try (FileOutputStream fos = new FileOutputStream(tmp)) {
        fos.write(wrapper.toString().getBytes(StandardCharsets.UTF_8));
      }
      // The old file is replaced in one rename, so a reader sees either the previous snapshot or
      // the new one.
      tmp.renameTo(f);
      queueDirty = false;
      // A save of an empty queue clears the flag, letting flush skip disk writes again while sends
      // succeed.
      fileHasPoints = !queue.isEmpty();
    } catch (Exception e) {
      Log.w(TAG, "queue save failed", e);
    }
  }

  // ── Android plumbing ──────────────────────────────────────────────────────
  private void acquireWakeLock() {
    // A wake lock already held is reused, so repeated start commands do not stack acquisitions.
    if (wakeLock != null && wakeLock.isHeld()) return;
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VipConvoy:duty");
    // Not reference counted, so the single release in onDestroy frees it however many times it was
    // acquired.
    wakeLock.setReferenceCounted(false);
    // 24h ceiling. Real release happens in onDestroy.
    wakeLock.acquire(24L * 3600 * 1000);
  }

  static void ensureChannel(Context ctx) {
    // Notification channels exist only from API 26; below that the builder ignores the channel ID.
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    // An existing channel is left alone rather than recreated.
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
    NotificationChannel ch = new NotificationChannel(
      CHANNEL_ID,
      "การปฏิบัติหน้าที่",
      NotificationManager.IMPORTANCE_LOW
    );
    ch.setDescription("แสดงขณะแอปส่งตำแหน่งให้ศูนย์บัญชาการ");
    ch.setShowBadge(false);
    nm.createNotificationChannel(ch);
  }

  private Notification buildNotification(String text) {
    ensureChannel(this);
    Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request code 0 with FLAG_UPDATE_CURRENT means every build reuses the same PendingIntent,
    // which reopens the main screen.
    PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // BigTextStyle shows the stop hint below the status text.
    String expanded = text + "\nกด “เสร็จสิ้นภารกิจ” ในแอปเพื่อหยุด";
    return new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_duty)
      .setContentTitle("VIP Convoy · กำลังปฏิบัติหน้าที่")
      .setContentText(text)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(expanded))
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      // Show the foreground-service notification immediately.
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .setContentIntent(pi)
      .build();
  }

  /** Rate-limit notification updates to once per 30s. */
  private long lastNotificationUpdate = 0;

  private void updateNotification() {
    long now = System.currentTimeMillis();
    // Only called after successful sends, so the notification time shows the last delivery,
    // refreshed at most every 30 s.
    if (now - lastNotificationUpdate < 30_000) return;
    lastNotificationUpdate = now;
    // Locale.US keeps the digits ASCII whatever the device locale is.
    String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(now));
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    try {
      nm.notify(NOTIFICATION_ID, buildNotification("ส่งตำแหน่งให้ศูนย์บัญชาการล่าสุด " + time));
    } catch (SecurityException ignored) {
      // Notification not permitted — ignore.
    }
  }
}
