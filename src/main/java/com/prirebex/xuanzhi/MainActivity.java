package com.prirebex.xuanzhi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

/**
 * WebView 承载网页端；通知点击携带 pht_route 直跳对应页，
 * 网页经 NoticeBridge 启动/切换后台通知监听。
 */
public class MainActivity extends Activity {

  private static final String EXTRA_ROUTE = "pht_route";

  private WebView web;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    web = (WebView) getLayoutInflater().inflate(R.layout.activity_main, null);
    setContentView(web);
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new NoticeBridge(), "NoticeBridge");
    // Android 13+ 未授权 POST_NOTIFICATIONS 时 NoticeService 不弹，先向用户申请
    if (Build.VERSION.SDK_INT >= 33
        && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
           != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
    }
    web.loadUrl(pageUrl(getIntent().getStringExtra(EXTRA_ROUTE)));
  }

  // 通知以 SINGLE_TOP 打开：界面已在栈顶时新路由从这里送达
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    String route = intent.getStringExtra(EXTRA_ROUTE);
    if (route != null && !route.isEmpty()) web.loadUrl(pageUrl(route));
  }

  // 网页端地址拼路由，拼法同 NoticeService 拼 token；无路由 → 首页
  private String pageUrl(String route) {
    String base = getString(R.string.web_app_url);
    if (route == null || route.isEmpty()) return base;
    return base + (base.contains("?") ? "&" : "?") + route;
  }

  // 网页端 JS 调用：NoticeBridge.start(url, token) / configure(url, token) / isRunning()
  public class NoticeBridge {
    // 登录后启动前台监听服务
    @JavascriptInterface public void start(String url, String token) {
      Intent i = new Intent(MainActivity.this, NoticeService.class);
      i.putExtra(NoticeService.EXTRA_URL, url);
      i.putExtra(NoticeService.EXTRA_TOKEN, token);
      ContextCompat.startForegroundService(MainActivity.this, i);
    }

    // 换账号 / 退出登录（token 为空 → 暂停轮询）
    @JavascriptInterface public void configure(String url, String token) {
      NoticeService.configure(url, token);
    }

    @JavascriptInterface public boolean isRunning() { return NoticeService.isRunning(); }
  }
}
