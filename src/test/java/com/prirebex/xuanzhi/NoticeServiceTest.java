package com.prirebex.xuanzhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;

import stubs.NoticeServer;

@RunWith(RobolectricTestRunner.class)
public class NoticeServiceTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  private NoticeServer server;

  @Before public void setUp() throws Exception {
    server = new NoticeServer(0, "A", "B");
    NoticeService.configure(null, null); // static state outlives a test: the next token sets a new baseline
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  @After public void tearDown() { server.stop(); }

  /** Starts the service as Android does for MainActivity's bridge. */
  static ServiceController<NoticeService> start(Intent intent) {
    return Robolectric.buildService(NoticeService.class, intent).create().startCommand(0, 1);
  }

  private Intent intent(String url, String token) {
    return new Intent(app, NoticeService.class)
        .putExtra(NoticeService.EXTRA_URL, url).putExtra(NoticeService.EXTRA_TOKEN, token);
  }

  /** Runs one round of the 20 s schedule and waits for its request on the service's pool. */
  static void poll(NoticeService s) throws Exception {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    Field pool = NoticeService.class.getDeclaredField("pool");
    pool.setAccessible(true);
    ((ExecutorService) pool.get(s)).submit(() -> { }).get(10, TimeUnit.SECONDS);
  }

  static List<Notification> alerts(Context c) {
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(nm).getAllNotifications().stream()
        .filter(n -> "pht_alert".equals(n.getChannelId())).collect(Collectors.toList());
  }

  static String route(PendingIntent pi) { return shadowOf(pi).getSavedIntent().getStringExtra("pht_route"); }

  @Test public void startGoesForegroundWithStopAction() {
    NoticeService s = start(intent(server.url(), "A")).get();
    Notification n = shadowOf(s).getLastForegroundNotification();
    assertEquals(NoticeService.CHANNEL_ID, n.getChannelId());
    assertEquals("配货通 · 后台通知监听中", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("正在监听后台通知", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("停止监听", n.actions[0].title.toString());
    assertTrue(NoticeService.isRunning());
  }

  @Test public void firstPollSetsBaselineThenNewNoticesAlertWithTheirRoute() throws Exception {
    NoticeService s = start(intent(server.url(), "A")).get();
    poll(s); // empty inbox: seq 0 is the baseline
    assertTrue(alerts(app).isEmpty());
    server.add("A", "order", "订单已发货");
    server.add("A", "drv", null);
    server.add("A", "KF_Reply", "客户回复");
    poll(s);
    Map<String, String> routes = new HashMap<>();
    for (Notification n : alerts(app)) {
      assertEquals("配货通 · 配货通", n.extras.getString(Notification.EXTRA_TITLE));
      assertEquals("回复", n.actions[0].title.toString());
      assertEquals("pg=pCs", route(n.actions[0].actionIntent));
      routes.put(n.extras.getString(Notification.EXTRA_TEXT), route(n.contentIntent));
    }
    assertEquals(Map.of("订单已发货", "pg=pOrd", "收到一条新通知", "pg=pRide", "客户回复", "pg=pCs"), routes);

    nm.cancelAll();
    poll(s); // the same notices again: none is above the baseline now
    assertTrue(alerts(app).isEmpty());
  }

  @Test public void failedRoundIsSkippedButRejectedTokenStops() throws Exception {
    int closed;
    try (ServerSocket free = new ServerSocket(0)) { closed = free.getLocalPort(); }
    NoticeService s = start(intent("http://127.0.0.1:" + closed + "/", "A")).get();
    poll(s);
    assertFalse(shadowOf(s).isStoppedBySelf());
    NoticeService.configure(server.url(), "unknown");
    poll(s);
    assertTrue(shadowOf(s).isStoppedBySelf());
  }

  @Test public void stopActionStopsAndDestroyRemovesNotification() throws Exception {
    ServiceController<NoticeService> c = start(intent(server.url(), "A"));
    PendingIntent stop = shadowOf(c.get()).getLastForegroundNotification().actions[0].actionIntent;
    stop.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(c.get()).isStoppedBySelf());
    c.destroy();
    assertTrue(shadowOf(c.get()).getNotificationShouldRemoved());
    assertFalse(NoticeService.isRunning());

    NoticeService again = start(new Intent(shadowOf(stop).getSavedIntent().getAction())).get();
    assertTrue(shadowOf(again).isStoppedBySelf());
  }

  @Test public void switchingAccountResetsBaselineAndEmptyTokenPauses() throws Exception {
    server.add("B", "order", "B 的旧通知");
    ServiceController<NoticeService> c = start(intent(server.url(), "A"));
    poll(c.get());
    NoticeService.configure(server.url(), "B");
    poll(c.get()); // new baseline: B's old notice is not shown
    c.withIntent(intent(server.url(), "A")).startCommand(0, 2);
    server.add("A", "order", "A 的旧通知");
    poll(c.get()); // a new start with another token: a new baseline again
    assertTrue(alerts(app).isEmpty());
    server.add("A", "msg", "A 的新通知");
    poll(c.get());
    assertEquals("A 的新通知", alerts(app).get(0).extras.getString(Notification.EXTRA_TEXT));

    NoticeService.configure(server.url(), ""); // logged out: no request, so no 401 for the empty token
    poll(c.get());
    assertFalse(shadowOf(c.get()).isStoppedBySelf());
  }

  @Test public void noAlertWithoutNotificationPermission() throws Exception {
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    NoticeService s = start(intent(server.url(), "A")).get();
    poll(s);
    server.add("A", "order", "订单");
    poll(s);
    assertTrue(alerts(app).isEmpty());
  }
}
