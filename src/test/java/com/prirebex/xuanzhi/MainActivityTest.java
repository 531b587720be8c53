package com.prirebex.xuanzhi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.NoticeServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final String home = app.getString(R.string.web_app_url);

  private static WebView web(MainActivity a) {
    return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static String page(MainActivity a) { return shadowOf(web(a)).getLastLoadedUrl(); }

  @Test public void launchShowsHomeAndAsksForNotificationsThenTapsOpenTheirPages() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    assertEquals(home, page(c.get()));
    assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS },
        shadowOf(c.get()).getLastRequestedPermission().requestedPermissions);

    c.newIntent(new Intent(app, MainActivity.class).putExtra("pht_route", "pg=pCs"));
    assertEquals(home + "?pg=pCs", page(c.get()));
    c.newIntent(new Intent(app, MainActivity.class));
    assertEquals(home + "?pg=pCs", page(c.get()));
  }

  @Test public void bridgeStartsListenerWhoseAlertOpensItsPage() throws Exception {
    NoticeServer server = new NoticeServer(0, "T");
    try {
      shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
      NoticeService.configure(null, null);
      MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
      assertNull(shadowOf(a).getLastRequestedPermission());
      MainActivity.NoticeBridge bridge = (MainActivity.NoticeBridge) shadowOf(web(a)).getJavascriptInterface("NoticeBridge");
      bridge.start(server.url(), "T");

      NoticeService s = NoticeServiceTest.start(shadowOf(app).getNextStartedService()).get();
      assertTrue(bridge.isRunning());
      NoticeServiceTest.poll(s);
      server.add("T", "order", "新订单");
      NoticeServiceTest.poll(s);
      Intent tap = shadowOf(NoticeServiceTest.alerts(app).get(0).contentIntent).getSavedIntent();
      assertEquals(home + "?pg=pOrd", page(Robolectric.buildActivity(MainActivity.class, tap).setup().get()));
    } finally {
      server.stop();
    }
  }
}
