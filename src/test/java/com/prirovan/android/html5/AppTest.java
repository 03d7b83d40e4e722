/*
 * Base for the bridge tests that drives the launcher through setup and fetches the object the page
 * reaches as "android". It then swaps in a client that logs every onPageStarted URL into urls, so
 * tests can read the javascript: callbacks the bridge sends back as an ordered list.
 * onBridgeThread mimics a page call from a worker thread and checks that no load ran there. idle
 * then runs whatever was posted to the main looper.
 */
package com.prirovan.android.html5;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prirovan.android.ArmyDefense.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the launcher activity and takes its bridge as the page sees it; records each URL loaded. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  protected WebView webView;
  protected Html5Activity.JSObj bridge;
  protected final List<String> urls = new ArrayList<>();

  @Before
  public void startApp() {
    // setup runs create, start, resume and visible, so the delayed first page load and the
    // keep-screen-on flag are already in place.
    controller = Robolectric.buildActivity( MainActivity.class ).setup();
    activity = controller.get();
    webView = (WebView) ( (ViewGroup) activity.findViewById( android.R.id.content ) ).getChildAt( 0 );
    bridge = (Html5Activity.JSObj) shadowOf( webView ).getJavascriptInterface( "android" );
    // The page-load callbacks go through the app's own client before it is replaced, so its
    // finished-page handling still runs once.
    shadowOf( webView ).performSuccessfulPageLoadClientCallbacks();
    // Replacing the client means every URL loaded from here on is appended to urls, in the order
    // it was started.
    webView.setWebViewClient( new WebViewClient() {
      @Override
      public void onPageStarted( WebView view, String url, Bitmap favicon ) { urls.add( url ); }
    } );
  }

  /** Calls the bridge as the page does, on a thread of its own, then runs what it posted. */
  protected void onBridgeThread( Runnable call ) throws Exception {
    // The last loaded URL is kept so the check below can prove the call, made off the main thread,
    // did not load anything itself.
    String loaded = shadowOf( webView ).getLastLoadedUrl();
    FutureTask<Void> task = new FutureTask<>( call, null );
    new Thread( task ).start();
    // get waits for the worker and rethrows anything the call threw, wrapped in an
    // ExecutionException.
    task.get();
    assertEquals( "loaded off the UI thread", loaded, shadowOf( webView ).getLastLoadedUrl() );
    idle();
  }

  /**
   * This runs the tasks already due on the main looper without moving the clock forward.
   */
  protected static void idle() { shadowOf( Looper.getMainLooper() ).idle(); }
}
