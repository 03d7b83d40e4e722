/*
 * Launcher activity that builds a WebView in code, makes it the whole content view, and hands it
 * to the inherited useWebView for setup.
 */
package com.prirovan.android.ArmyDefense;

import android.os.Bundle;
import android.webkit.WebView;

import com.prirovan.android.html5.Html5Activity;

public class MainActivity extends Html5Activity {
  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    WebView webView = new WebView( this );
    setContentView( webView );
    useWebView( webView );
  }
}
