/*
 * Runs a foreground service that polls a server URL with a token about every 20 seconds and raises
 * a high-importance alert for notices newer than the last seen sequence. The static url, token and
 * lastSeq are shared by configure, onStartCommand and the background poll worker. A token change
 * resets lastSeq to -1, so the next successful poll only records a baseline. A main-looper handler
 * schedules each round, and a single-thread executor does the network work. A stop action, sent
 * either from the ongoing notification's button or as a start intent, stops the service, and
 * onDestroy then cancels pending polls and shuts the executor.
 */
package com.prirebex.xuanzhi;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 前台 dataSync 服务 + 自定义轮询 HTTP 拉取服务端通知，每 ~20 秒拉一次，
 * 新通知以高重要级通知弹出。
 */
public class NoticeService extends Service {

  public static final String CHANNEL_ID = "xz_notice_svc";
  public static final String EXTRA_TOKEN = "token";
  public static final String EXTRA_URL = "url";

  private static final int NID = 3100;
  private static final long PERIOD = 20000L; // 20 秒一轮拉取
  private static final int NID_ALERT_BASE = 3000; // 弹窗通知 id 起点
  private static final String ACTION_STOP = "com.prirebex.xuanzhi.STOP_NOTICE"; // 「停止监听」自定义action
  private BroadcastReceiver stopReceiver; // 接收通知上的「停止监听」按钮

  /**
   * Static and volatile so that configure, which has no instance, the main thread and the pool
   * thread all see the latest url and token.
   */
  private static volatile String sUrl = null;
  private static volatile String sToken = null;
  /**
   * Written by the pool thread after each shown notice, and reset to -1 from other threads when
   * the token changes.
   */
  private static volatile long lastSeq = -1L; // -1=尚未初始化；首轮只定基线不弹
  private static volatile boolean sRunning = false; // 监听服务是否在运行
  public static boolean isRunning() { return sRunning; }

  private Handler handler;
  /**
   * One worker thread, so polls run one at a time in order and two rounds never update lastSeq at
   * once.
   */
  private final ExecutorService pool = Executors.newSingleThreadExecutor();
  /**
   * Guards against starting a second poll chain when onStartCommand is called again for the same
   * instance.
   */
  private volatile boolean running = false;

  // 账号换了就把 lastSeq 归零（重新定基线）
  public static void configure(String url, String token) {
    // A null token leaves the baseline untouched; configure(u, "A") followed by configure(u, "B")
    // resets lastSeq to -1.
    if (token != null && !token.equals(sToken)) lastSeq = -1L;
    sUrl = url; sToken = token;
  }

  @Override public IBinder onBind(Intent i) { return null; }

  @Override public void onCreate() {
    super.onCreate();
    // Set on creation, before the foreground attempt in onStartCommand has succeeded or failed.
    sRunning = true;
    ensureChannel();
    // 动态注册接收器，响应通知上的「停止监听」按钮
    try {
      stopReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent it) { stopSelf(); }
      };
      // On API 33+ a runtime receiver must declare its export state; not exported means only this
      // app's own broadcasts reach it.
      if (Build.VERSION.SDK_INT >= 33) {
        registerReceiver(stopReceiver, new IntentFilter(ACTION_STOP), Context.RECEIVER_NOT_EXPORTED);
      } else {
        registerReceiver(stopReceiver, new IntentFilter(ACTION_STOP));
      }
    } catch (Exception ignore) { }
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // 收到停止指令：直接收工（通知消失 + 轮询停止 + 服务收起）
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    if (intent != null) {
      String u = intent.getStringExtra(EXTRA_URL);
      // An empty URL is ignored, but an empty token is stored and simply makes pollOnce skip its
      // rounds.
      if (u != null && !u.isEmpty()) sUrl = u;
      String t = intent.getStringExtra(EXTRA_TOKEN);
      if (t != null) {
        if (!t.equals(sToken)) lastSeq = -1L; // 换账号重置基线
        sToken = t;
      }
    }
    // 启动后须尽快进入前台
    try {
      if (Build.VERSION.SDK_INT >= 34) {
        // Android 14+ 指定前台服务类型 dataSync
        startForeground(NID, buildNotification("正在监听后台通知"), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      } else {
        startForeground(NID, buildNotification("正在监听后台通知"));
      }
    } catch (Exception e) {
      // 进入前台失败则收工
      stopSelf();
      return START_NOT_STICKY;
    }
    // Later starts only refresh url and token; the existing chain picks the new values up on its
    // next round.
    if (!running) {
      running = true;
      handler = new Handler(Looper.getMainLooper());
      schedulePoll();
    }
    // START_NOT_STICKY：进程被清后不自动拉起
    return START_NOT_STICKY;
  }

  /**
   * The first poll runs 1.5 s after start, then every PERIOD. The runnable reposts itself, so only
   * removeCallbacksAndMessages in onDestroy or running=false ends the chain.
   */
  private void schedulePoll() {
    handler.postDelayed(new Runnable() {
      @Override public void run() {
        if (!running) return;
        pollOnce();
        handler.postDelayed(this, PERIOD);
      }
    }, 1500L);
  }

  private void pollOnce() {
    // Returning here skips only this round; the handler still reposts, so polling resumes once a
    // url and token are set.
    if (!running || sUrl == null || sToken == null || sToken.isEmpty()) return;
    pool.execute(new Runnable() {
      @Override public void run() {
        HttpURLConnection conn = null;
        try {
          // Appends the token with "&" when the URL already has a query, e.g. "h/api?x=1" becomes
          // "h/api?x=1&token=…".
          String full = sUrl + (sUrl.contains("?") ? "&" : "?") + "token=" + URLEncoder.encode(sToken, "UTF-8");
          conn = (HttpURLConnection) new URL(full).openConnection();
          conn.setRequestMethod("GET");
          conn.setRequestProperty("User-Agent", "XZApp/4.7.97 NoticeService");
          conn.setConnectTimeout(8000);
          conn.setReadTimeout(8000);
          int code = conn.getResponseCode();
          // An HTTP 401 ends the whole service, not just this round.
          if (code == 401) { stopSelf(); return; } // token 失效，停止服务
          // Non-200 bodies are still parsed, but they have an effect only if they carry "ok":
          // true.
          InputStream is = code == 200 ? conn.getInputStream() : conn.getErrorStream();
          if (is == null) return;
          StringBuilder sb = new StringBuilder();
          try (BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
            // readLine drops line breaks; concatenating the lines still gives valid JSON text.
            String line; while ((line = br.readLine()) != null) sb.append(line);
          }
          JSONObject j = new JSONObject(sb.toString());
          if (!j.optBoolean("ok", false)) return;
          long seq = j.optLong("seq", 0L);
          JSONArray arr = j.optJSONArray("notices");
          if (arr == null) arr = new JSONArray();
          // The first successful poll after a reset only records the server's seq as the baseline
          // and shows nothing, so old notices are not replayed. A seq of 0 (no notices yet) is a
          // baseline too.
          if (lastSeq < 0L) { lastSeq = seq; return; } // 首轮定基线，不弹历史
          // 逐条弹出比基线新的通知
          for (int i = 0; i < arr.length(); i++) {
            JSONObject n = arr.optJSONObject(i);
            if (n == null) continue;
            long nid = n.optLong("id", 0L);
            // Because lastSeq moves to each shown id, ids are expected in ascending order: with
            // lastSeq 5 and ids [6, 8, 7], the code alerts 6 and 8 and skips 7.
            if (nid <= lastSeq) continue;
            lastSeq = nid;
            String text = n.optString("text", "收到一条新通知");
            String tag = "pht" + nid;
            // 点通知直跳对应页（按服务端下发 type 映射 pht_route；无路由 → 首页）
            String route = noticeRoute(n.optString("type", ""));
            fireAlert(text, "配货通 · 配货通", tag, route);
          }
        } catch (Exception ignore) {
          // 忽略单次网络抖动，下轮重试
        } finally {
          if (conn != null) try { conn.disconnect(); } catch (Exception ignore) { }
        }
      }
    });
  }

  // 新通知以高重要级通知弹出；点通知携带 pht_route 打开 MainActivity，结尾动作「回复」进在线客服
  private void fireAlert(String body, String title, String tag, String route) {
    try {
      // Android 13+ 未授权 POST_NOTIFICATIONS 时不弹
      if (Build.VERSION.SDK_INT >= 33
          && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
             != PackageManager.PERMISSION_GRANTED) return;
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (nm == null) return;
      // 确保弹窗专用高重要级通道存在（已建则跳过）
      if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel("pht_alert") == null) {
        NotificationChannel ch = new NotificationChannel("pht_alert", "配货通业务通知",
            NotificationManager.IMPORTANCE_HIGH); // 高重要级 = 横幅弹窗 + 提示音
        ch.setDescription("锁屏/后台业务提醒（订单、审核、客户咨询等）");
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.enableLights(true);
        ch.enableVibration(true);
        if (Build.VERSION.SDK_INT >= 29) ch.setAllowBubbles(true);
        nm.createNotificationChannel(ch);
      }
      // Maps the tag into 3000..11999: the remainder is in -8999..8999 before abs. The same nid
      // always yields the same id, so a repeat replaces its earlier alert, and tags sharing a
      // remainder also share an id.
      int id = NID_ALERT_BASE + (Math.abs(tag.hashCode() % 9000));
      // 按 type 路由跳页：路由串随点击 Intent 的 extra 送达 MainActivity；无路由则不带
      Intent tap = new Intent(this, MainActivity.class);
      tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      if (route != null && !route.isEmpty()) tap.putExtra("pht_route", route);
      // Extras do not count when PendingIntents are matched: the alert's own id as request code
      // keeps each alert's route from being replaced by a later one's.
      PendingIntent pi = PendingIntent.getActivity(this, id, tap,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // 结尾动作「回复」：打开 App 即进客服（pg=pCs）
      Intent ri = new Intent(this, MainActivity.class);
      ri.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      ri.putExtra("pht_route", "pg=pCs");
      // Every alert shares this reply PendingIntent under request code 1. It does not match the
      // stop broadcast's code 1, because activity and broadcast PendingIntents are distinct.
      PendingIntent rp = PendingIntent.getActivity(this, 1, ri,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      NotificationCompat.Builder b = new NotificationCompat.Builder(this, "pht_alert")
          .setSmallIcon(android.R.drawable.ic_dialog_info)
          .setContentTitle(title)
          .setContentText(body)
          .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
          .setCategory(NotificationCompat.CATEGORY_MESSAGE)
          .setPriority(NotificationCompat.PRIORITY_MAX)
          .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
          .setDefaults(NotificationCompat.DEFAULT_ALL) // 声/震/灯，老版本兜底
          .setAutoCancel(true)
          .setContentIntent(pi)
          .setFullScreenIntent(pi, true) // 锁屏/熄屏全屏弹出
          .addAction(android.R.drawable.ic_dialog_email, "回复", rp); // 结尾按键：回复（进在线客服）
      nm.notify(id, b.build());
    } catch (Exception ignored) { /* 通知失败不影响主流程 */ }
  }

  // 通知直跳映射：服务端下发 notice.type → MainActivity 路由串。未知/空 → 首页
  private static String noticeRoute(String type) {
    if (type == null || type.isEmpty()) return "pg=pHome";
    // Lower-casing makes "ORDER" match "order".
    String t = type.toLowerCase();
    // Substring checks run first, so "wx_order" goes to pg=pCs, while "order_new" matches nothing
    // and goes to the home page.
    if (t.contains("cs") || t.contains("kf") || t.contains("reply") || t.contains("msg") || t.contains("wx"))
      return "pg=pCs"; // 客户咨询/在线客服回复 → 在线客服页
    if (t.equals("order")) return "pg=pOrd"; // 订单
    if (t.equals("drv")) return "pg=pRide";
    return "pg=pHome";
  }

  /**
   * On API 26+ this channel must exist before startForeground posts on it; onCreate calls this
   * before onStartCommand runs.
   */
  private void ensureChannel() {
    if (Build.VERSION.SDK_INT >= 26) {
      try {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
          NotificationChannel ch = new NotificationChannel(
              CHANNEL_ID, "后台通知监听", NotificationManager.IMPORTANCE_LOW);
          ch.setDescription("保持后台通知监听的常驻通知（无声音、不震动）");
          ch.setSound(null, null);
          ch.enableVibration(false);
          nm.createNotificationChannel(ch);
        }
      } catch (Exception ignore) { }
    }
  }

  private Notification buildNotification(String text) {
    // Uses the launcher intent when there is one, and otherwise opens MainActivity explicitly.
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launch == null) launch = new Intent(this, MainActivity.class);
    launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pi = PendingIntent.getActivity(this, 0, launch,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // 「停止监听」按钮动作
    Intent stopIt = new Intent(ACTION_STOP).setPackage(getPackageName());
    PendingIntent stopPi = PendingIntent.getBroadcast(this, 1, stopIt,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle("配货通 · 后台通知监听中")
        .setContentText(text)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setContentIntent(pi)
        .addAction(android.R.drawable.ic_menu_close_clear_cancel, "停止监听", stopPi);
    return b.build();
  }

  @Override public void onDestroy() {
    // Cleared first so that a poll runnable already posted returns without querying. shutdown lets
    // an in-flight request finish but accepts no new work.
    running = false;
    sRunning = false;
    if (handler != null) handler.removeCallbacksAndMessages(null);
    try { if (stopReceiver != null) unregisterReceiver(stopReceiver); } catch (Exception ignore) { }
    stopReceiver = null;
    // REMOVE also clears the ongoing notification from the shade.
    try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception ignore) { }
    try { pool.shutdown(); } catch (Exception ignore) { }
    super.onDestroy();
  }
}
