/*
 * On Android 15 and newer, makes the Cordova WebView draw edge to edge and tells the page how much
 * of the screen the system bars, gesture band and keyboard cover. Inset readings come from a
 * posted first read, an insets listener, a per-frame animation callback, page load and resume, and
 * each is passed to pushOcclusionToJS. That method shrinks the WebView with a bottom margin when
 * the keyboard is taller than the bars, or else leaves it full height and reports the band as a
 * CSS variable; it also reports the status bar height. On older versions no inset handling
 * happens.
 */
package com.eldetia.app;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

import org.apache.cordova.CordovaActivity;

public class ClozeActivity extends CordovaActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // pushOcclusionToJS dereferences appView, but it is reached only from posted code and
    // callbacks, which run after onCreate returns and a subclass has had its chance to create
    // appView.
    initOcclusion();
  }

  private void initOcclusion() {
    // edge-to-edge
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) { // Android 15+ only
      Window window = getWindow();
      final View root = window.getDecorView().findViewById(android.R.id.content);
      // Lets content draw behind the now transparent bars, leaving the page to pad itself from the
      // reported insets.
      WindowCompat.setDecorFitsSystemWindows(window, false);
      window.setStatusBarColor(Color.TRANSPARENT);
      window.setNavigationBarColor(Color.TRANSPARENT);

      // 0) Initial layout: read whatever Android gives now (IME may not be visible yet)
      root.post(() -> {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(root);
        if (insets != null) pushOcclusionToJS(insets, root);
      });
      // Re-push whenever the insets change
      ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
        pushOcclusionToJS(insets, root);
        // Insets are returned unconsumed so child views still receive them.
        return insets;
      });

      // 1) Animating: follow inset animations, also dispatched to child views
      WindowInsetsAnimationCompat.Callback cb = new WindowInsetsAnimationCompat.Callback(
        WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE
      ) {
        // Runs every animation frame, so the margin and CSS variables follow the keyboard as it
        // slides.
        @Override public WindowInsetsCompat onProgress(
          WindowInsetsCompat insets,
          List<WindowInsetsAnimationCompat> running
        ) {
          // Live updates while the insets animate
          pushOcclusionToJS(insets, root);
          return insets;
        }
        @Override public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
        }
      };
      ViewCompat.setWindowInsetsAnimationCallback(root, cb);
    }
  }

  // Optional: call on app resume or when you explicitly want to resync
  protected void updateOcclusion() {
    // Reads insets after the view's pending work; a null result, as when the view is not attached,
    // skips the push.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      View root = getWindow().getDecorView().findViewById(android.R.id.content);
      root.post(() -> {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(root);
        if (insets != null) pushOcclusionToJS(insets, root);
      });
    }
  }

  private void pushOcclusionToJS(@NonNull WindowInsetsCompat insets, @NonNull View root) {
    // BOTTOM: read safe bands
    Insets sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());       // status + nav
    Insets gestures = insets.getInsets(WindowInsetsCompat.Type.systemGestures());  // bottom gesture band
    // The larger of the nav bar and gesture band, e.g. nav bar 0 and gesture band 63 px gives 63.
    int gestureOrNav = Math.max(sysBars.bottom, gestures.bottom);

    // Is keyboard actually visible?
    boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
    int imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
    // While the keyboard shows, the larger of its height and the bar band is used.
    int safeBottom = imeVisible ? Math.max(imeBottom, gestureOrNav) : gestureOrNav;

    // 2) Auto-adjust Cordova WebView
    View cordovaView = appView.getView(); // Cordova's WebView / SystemWebView
    ViewGroup.LayoutParams lp = cordovaView.getLayoutParams();
    if (lp instanceof ViewGroup.MarginLayoutParams) {
      ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
      // Example: a 900 px keyboard over a 63 px band gives a 900 px margin, so the WebView ends
      // above the keyboard and safeBottom is zeroed because the margin already clears it; with the
      // keyboard hidden the margin is 0 and safeBottom stays 63.
      int newBottom = (imeVisible && imeBottom > gestureOrNav) ? safeBottom : 0;
      // Set only on change, since setLayoutParams requests a new layout and this can run every
      // frame.
      if (mlp.bottomMargin != newBottom) {
        mlp.bottomMargin = newBottom;
        cordovaView.setLayoutParams(mlp);
      }
      if(newBottom>0) safeBottom = 0;
    }

    // TOP: read safe bands
    int safeTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
    // 3) Convert to CSS px
    float density = root.getResources().getDisplayMetrics().density;
    // Device pixels divided by density give CSS px, e.g. 63 / 2.625 = 24.
    int safeBottomPx = Math.round(safeBottom / density);
    int safeTopPx = Math.round(safeTop / density);

    Log.i("Cloze Safe Area", "IME visible: " + imeVisible + ", bottomCss: " + safeBottomPx + " (css px)");

    String js =
      "if(document && document.documentElement && document.documentElement.style) {" +
      "document.documentElement.style.setProperty('--safe-bottom','" + safeBottomPx + "px');" +
      "document.documentElement.style.setProperty('--safe-top','" + safeTopPx + "px');" +
      "}";

    // The script runs on the UI thread; if evaluateJavascript throws, the same script is run
    // through a javascript: URL instead.
    runOnUiThread(() -> {
      try { appView.getEngine().evaluateJavascript(js, null); }
      catch (Throwable t) { appView.loadUrl("javascript:" + js); }
    });
  }

  @Override
  public Object onMessage(String id, Object data) {
    // A newly loaded page has not got the variables set on the previous document, so they are sent
    // again.
    if (id!=null && id.equals("onPageFinished")) {
      // e2e
      updateOcclusion();
    }
    return super.onMessage(id, data);
  }

  @Override
  protected void onResume() {
    // Insets may have changed while the activity was paused.
    super.onResume();
    // e2e
    updateOcclusion();
  }
}
