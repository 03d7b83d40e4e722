/*
 * Checks the bridge's language answer and its alert handling. The default locale is changed only
 * inside a try block that puts it back afterwards. The alert test drives the chrome client
 * directly and then presses the dialog's OK.
 */
package com.prirovan.android.html5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LanguageAndAlertTest extends AppTest {
  @Test
  public void getLngIsJpOnlyUnderJaJp() {
    // The JVM default locale is shared, so it is restored in finally to keep other tests
    // unaffected.
    Locale before = Locale.getDefault();
    try {
      Locale.setDefault( Locale.JAPAN );
      assertEquals( "jp", bridge.getLng() );
      // With language "ja" alone and no "JP" country, the answer falls back to "en".
      Locale.setDefault( new Locale( "ja" ) );
      assertEquals( "en", bridge.getLng() );
    } finally {
      Locale.setDefault( before );
    }
  }

  @Test
  public void alertShowsADialogWhoseOkConfirms() {
    boolean[] done = { false };
    // The receiver stores the result's final value, so done[0] becomes true only if the alert is
    // confirmed.
    JsResult result = new JsResult( r -> done[0] = r.getResult() );
    assertTrue( shadowOf( webView ).getWebChromeClient().onJsAlert( webView, "file:///android_asset/index_c.html", "success", result ) );

    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals( "Dialog", shadowOf( dialog ).getTitle() );
    assertEquals( "success", shadowOf( dialog ).getMessage() );
    // The click is handled through the main looper, so idle runs before done[0] is read.
    dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
    idle();
    assertTrue( done[0] );
  }
}
