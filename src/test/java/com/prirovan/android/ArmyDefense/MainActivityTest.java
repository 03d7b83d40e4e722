/*
 * Checks what the inherited setup does to the launcher's WebView during create, which is that
 * JavaScript is on, a bridge is registered under "android" and a chrome client is set. It also
 * checks that the first page loads only once two seconds have passed, and that the window keeps
 * the screen on after start and resume.
 */
package com.prirovan.android.ArmyDefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.prirovan.android.html5.Html5Activity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startSetsUpTheWebViewAndLoadsThePageAfterTwoSeconds() {
    // Only create is run here, so the check of the delayed load does not depend on start or
    // resume.
    ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class ).create();
    MainActivity activity = controller.get();
    // setContentView puts the WebView as the single child of the android.R.id.content frame, so
    // child 0 is the view the activity built.
    WebView webView = (WebView) ( (ViewGroup) activity.findViewById( android.R.id.content ) ).getChildAt( 0 );

    assertTrue( webView.getSettings().getJavaScriptEnabled() );
    assertTrue( shadowOf( webView ).getJavascriptInterface( "android" ) instanceof Html5Activity.JSObj );
    assertTrue( shadowOf( webView ).getWebChromeClient() != null );
    // Advancing the main looper by 1999 ms and then 1 ms pins the page load to exactly the 2000 ms
    // mark.
    shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 1999 ) );
    assertNull( shadowOf( webView ).getLastLoadedUrl() );
    shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 1 ) );
    assertEquals( "file:///android_asset/index_c.html", shadowOf( webView ).getLastLoadedUrl() );

    // The keep-screen-on window flag is checked only after start and resume have run.
    controller.start().resume();
    assertTrue( ( activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ) != 0 );
  }
}
