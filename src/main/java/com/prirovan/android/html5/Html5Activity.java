/*
 * Shows a game page from the app's assets in a WebView and gives its script a bridge object for
 * save slots, sound playback and a language key. Everything depends on useWebView having been
 * called with a WebView: it sets up the view, registers the bridge and loads the page two seconds
 * later. Bridge calls that need dialogs or the WebView move to the UI thread, and the page gets
 * answers when javascript: URLs call fixed callback names. Sounds live in a map from id to
 * AssetPlayer, which the lifecycle methods pause, resume and release. Saves go to five files in
 * app-private storage, one per slot.
 */
package com.prirovan.android.html5;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Html5Activity extends Activity{
/////////////////////////////////////////////////////////////////////
//  フィールド
  private final String URL = "file:///android_asset/index_c.html";
  /**
   * Null until useWebView runs, which is why clrCshWebView checks it.
   */
  private WebView mWebView = null;
  // Filled on the bridge thread and walked on the UI thread, so each walk holds the map's lock.
  private Map<String,AssetPlayer> mHshSnd = Collections.synchronizedMap( new HashMap<String,AssetPlayer>() );


/////////////////////////////////////////////////////////////////////
//  WebViewの設定,Java Script,WebChromeClient
  @SuppressLint("SetJavaScriptEnabled")
  protected void useWebView( WebView webView ) {
    mWebView = webView;

    //WebViewでJavaScriptを使用する
    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.getSettings().setSupportZoom(false);
    // With a wide viewport and overview mode, the page is laid out at its own viewport width and
    // scaled to fit the screen.
    mWebView.getSettings().setLoadWithOverviewMode(true);
    mWebView.getSettings().setUseWideViewPort(true);
    mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
    //WebChromeClient
    mWebView.setWebChromeClient( new MyWebChromeClient() );
    // The page reaches the bridge as window.android and can call only its @JavascriptInterface
    // methods.
    mWebView.addJavascriptInterface( new JSObj( mWebView ), "android" );

    // The Handler posts to the calling thread's Looper, so useWebView has to run on a thread that
    // has one, such as the UI thread; the page loads 2000 ms after this call.
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() { @Override
    public void run() { mWebView.loadUrl(URL); } }, 2000);
  }
/////////////////////////////////////////////////////////////////////
//  内部クラス
  public class JSObj{
/////////////////////////////////////////////////////////////////////
//  フィールド
    private final String  SV_FNM = "save.dat";
    /**
     * The page must define these functions. The save callback gets 'success', 'error' or 'cancel'.
     * A load calls Opn once before the dialog, Set once per data chunk and Cls once at the end,
     * whether or not data was sent.
     */
    private final String  CB_SV = "prirovan.flUtl.setFileDataCallback";
    private final String  CB_LD_OPN = "prirovan.flUtl.getFileDataCallbackOpn";
    private final String  CB_LD_SET = "prirovan.flUtl.getFileDataCallbackSet";
    private final String  CB_LD_CLS = "prirovan.flUtl.getFileDataCallbackCls";
    private WebView mWebView;

    /**
     * Counted in characters of the buffer before escaping. A chunk is sent only once the buffer is
     * past this size, so it can exceed the limit by up to one line.
     */
    private int mSndJSStrMax = 500000;//これを超えたら分割してJS側に送る。

    /**
     * Save and load share this, so each dialog opens with the last chosen slot selected; 0 is slot
     * 1.
     */
    private int mSelItm = 0;

    private DialogInterface.OnClickListener mClckSelItm = new DialogInterface.OnClickListener() {
      public void onClick( DialogInterface dialog, int item ) {
        mSelItm = item;
      }
    };
    private DialogInterface.OnClickListener mClckNgtvBtn = new DialogInterface.OnClickListener() {
      public void onClick( DialogInterface dialog, int id ){ dialog.cancel(); }
    };

    /**
     * SimpleDateFormat is not thread-safe, but mkDlgFlLst, its only user, runs only inside
     * UI-thread runnables.
     */
    private SimpleDateFormat mSDF = new SimpleDateFormat( "yyyy/MM/dd - HH:mm:ss", Locale.getDefault() );



/////////////////////////////////////////////////////////////////////
//  コンストラクタ
    public JSObj( WebView webView ){
      mWebView = webView;
    }

/////////////////////////////////////////////////////////////////////
//  セーブファイルの一覧を準備する
    private String[] mkDlgFlLst(){
      // Five slots map to files "1save.dat" to "5save.dat". If only slot 3 exists, item 2 reads
      // "3. " plus its modified time and the others read "1. -----" and so on.
      String[] itms = new String[5];

      File dir = getFilesDir();
      for( int i = 0; i < itms.length; i++ ){
        itms[i] = (i+1) + ". ";
        File f = new File( dir, (i+1) + SV_FNM );
        if( f.exists() ){ itms[i] += mSDF.format( f.lastModified() ); }
        else{ itms[i] += "-----"; }
      }
      return itms;
    }

/////////////////////////////////////////////////////////////////////
//  セーブデータダイアログの表示し用意する
    @JavascriptInterface
    public void saveFile( final String strSv ){
      // Bridge methods run on the WebView's own thread; dialogs and the WebView need the UI thread.
      runOnUiThread( new Runnable(){ @Override public void run(){
        final String[] itms = mkDlgFlLst();

        new AlertDialog.Builder( Html5Activity.this )
          .setTitle("Save Data")
          .setSingleChoiceItems( itms, mSelItm, mClckSelItm )
          .setNegativeButton( "Cancel", mClckNgtvBtn )
          .setPositiveButton( "OK", new DialogInterface.OnClickListener(){
            public void onClick( DialogInterface dialog, int id ){
              dialog.dismiss();
              String res = "error";
              // List position 2 saves to "3save.dat", the same mapping mkDlgFlLst uses for
              // display.
              if( mSelItm == -1 ){ res = "cancel"; }
              else if( svStr( (mSelItm+1) + SV_FNM, strSv ) ){ res = "success"; }
              mWebView.loadUrl( "javascript:" + CB_SV + "('" + res + "')" );
            }
          } )
          .setOnCancelListener( new DialogInterface.OnCancelListener(){
            // The Cancel button cancels the dialog through mClckNgtvBtn, so it reaches this
            // listener just as the back key does, and both report 'cancel'.
            @Override
            public void onCancel( DialogInterface dialog ){
              String res = "cancel";
              mWebView.loadUrl( "javascript:" + CB_SV + "('" + res + "')" );
            }
          } )
          .show();
      } } );
    }

/////////////////////////////////////////////////////////////////////
//  ファイルの保存
    private boolean svStr( String fnm, String strSv ) {
      // Stays false if opening fails or if the writer records an error.
      boolean isSucces = false;
      try {
        // The file is private to the app and replaces any earlier contents of the slot.
        OutputStream out = openFileOutput(fnm, MODE_PRIVATE);
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
        writer.append(strSv);
        writer.close();
        // PrintWriter does not throw on write failures, so checkError, which also covers close, is
        // what reveals them.
        isSucces = !writer.checkError();
      } catch (IOException e) {
        e.printStackTrace();
      }
      return isSucces;
    }

/////////////////////////////////////////////////////////////////////
//  ロードダイアログの準備
    @JavascriptInterface
    public void loadFile() {
      // Bridge methods run on the WebView's own thread; dialogs and the WebView need the UI thread.
      runOnUiThread( new Runnable(){ @Override public void run(){
        // Sent before the dialog appears and paired with the Cls call made on OK or cancel.
        mWebView.loadUrl( "javascript:" + CB_LD_OPN + "()" );

        final String[] itms = mkDlgFlLst();

        new AlertDialog.Builder( Html5Activity.this )
          .setTitle("Load Data")
          .setSingleChoiceItems( itms, mSelItm, mClckSelItm )
          .setNegativeButton( "Cancel", mClckNgtvBtn )
          .setPositiveButton( "OK", new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int id ){
              dialog.dismiss();

              // On a failed read nothing is sent through Set, yet the Cls call below still runs.
              if( mSelItm != -1 ){ ldStr( (mSelItm+1) + SV_FNM ); }

              mWebView.loadUrl( "javascript:" + CB_LD_CLS + "()" );
            }
          } )
          .setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel( DialogInterface dialog ){
              mWebView.loadUrl( "javascript:" + CB_LD_CLS + "()" );
            }
          } )
          .show();
      } } );
    }

/////////////////////////////////////////////////////////////////////
//  ファイルを読む
    private void ldStr( String fnm ){
      // readLine drops line endings and a newline is appended after each line, so "\r\n" becomes
      // "\n" and a last line without a newline gains one.
      StringBuilder sb = new StringBuilder();

      try{
        // A slot never saved throws FileNotFoundException, an IOException, so the catch returns
        // without any Set call.
        InputStream in = openFileInput( fnm );
        BufferedReader reader = new BufferedReader( new InputStreamReader( in,"UTF-8" ) );
        String s;
        while( ( s = reader.readLine() ) != null ){
          // The size is checked before the next line is added. With the limit at 500000, a buffer
          // of 500010 characters is sent and the next line starts a fresh buffer.
          if( sb.length() > mSndJSStrMax ){
            // Single quotes and newlines become HTML entities so the text fits inside the
            // single-quoted string literal of the javascript: URL; the callback receives the text
            // with these entities still in it. Backslashes are doubled and percent signs encoded, so
            // the URL's decoding and the literal give them back unchanged.
            String res = sb.toString().replaceAll("\\\\", "\\\\\\\\").replaceAll("%", "%25")
              .replaceAll("'", "&#039;").replaceAll("\n", "&#010;");
            mWebView.loadUrl( "javascript:" + CB_LD_SET + "('" + res + "')" );
            sb = new StringBuilder();
          }
          sb.append( s ).append( "\n" );
        }
        reader.close();
      } catch( IOException e ){
        e.printStackTrace();
        // Chunks already sent to the page stay sent; no further Set call follows.
        return;
      }
      // The last chunk is always sent, as an empty string for an empty file.
      String res = sb.toString().replaceAll("\\\\", "\\\\\\\\").replaceAll("%", "%25")
        .replaceAll("'", "&#039;").replaceAll("\n", "&#010;");
      mWebView.loadUrl( "javascript:" + CB_LD_SET + "('" + res + "')" );
    }

/////////////////////////////////////////////////////////////////////
//  サウンド
    @JavascriptInterface
    public void sndLoad( String id, String path ){
      // Opening and preparing the asset happen right here on the bridge thread, before the call
      // returns to the script.
      AssetPlayer ap = new AssetPlayer( Html5Activity.this, path );
      if( ap.getEnable() == false ){
        System.err.println( "Sound Read Error : " + id + ", " + path );
      }
      // Stored even when loading failed; calls for that id then do nothing. Loading an id again
      // replaces the earlier player, which is released.
      AssetPlayer old = mHshSnd.put( id, ap );
      if( old != null ){ old.delete(); }
    }

    @JavascriptInterface
    public void sndPlay( String id ){
      // An id never loaded gives null, and the call is ignored; each sound method below does the
      // same.
      AssetPlayer ap = mHshSnd.get( id );
      if( ap != null ){ ap.play(); }
    }
    @JavascriptInterface
    public void sndPlayLoop( String id ){
      AssetPlayer ap = mHshSnd.get( id );
      if( ap != null ){ ap.playLoop(); }
    }
    @JavascriptInterface
    public void sndPlaySe( String id ){
      AssetPlayer ap = mHshSnd.get( id );
      if( ap != null ){ ap.playSe(); }
    }
    @JavascriptInterface
    public void sndStop( String id ){
      AssetPlayer ap = mHshSnd.get( id );
      if( ap != null ){ ap.stop(); }
    }
    @JavascriptInterface
    public void sndPause( String id ){
      AssetPlayer ap = mHshSnd.get( id );
      if( ap != null ){ ap.pause(); }
    }

    @JavascriptInterface
    public void sndSetVolume( String id, float vol ){
      // The same value goes to both channels; MediaPlayer takes 0.0 for silent through 1.0 for
      // full volume.
      AssetPlayer ap = mHshSnd.get( id );
      if( ap != null ){ ap.setVolume( vol ); }
    }

/////////////////////////////////////////////////////////////////////
//  言語
  @JavascriptInterface
  public String getLng(){
    String lngKey = "en";
    // Only an exact match with ja_JP returns "jp"; plain "ja" or Japanese with another region gets
    // "en".
    if( Locale.JAPAN.equals( Locale.getDefault() ) == true ){ lngKey = "jp"; }
    return  lngKey;
  }
}

/////////////////////////////////////////////////////////////////////
//  アラートダイアログを表示する為のWebViewクライアントクラス
  private class MyWebChromeClient extends WebChromeClient {
    @Override
    public boolean onJsAlert( WebView view, String url, String message, final JsResult result ) {
      // Returning true tells the WebView the alert is handled here. The script waits until
      // result.confirm runs, and with the dialog not cancelable, OK is its only way out.
      new AlertDialog.Builder( Html5Activity.this )
        .setTitle("Dialog")
        .setMessage( message )
        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick( DialogInterface dlg, int which ){ result.confirm(); }
        } )
        .setCancelable( false )
        .create()
        .show();

      return true;
    }
  }

/////////////////////////////////////////////////////////////////////
//  メモリ関連
  //  サウンドファイルを停止する
  private void sndActivityStop() {
    synchronized( mHshSnd ){ for( AssetPlayer ap : mHshSnd.values() ){ ap.activityStop(); } }
  }
  private void sndActivityRestart() {
    synchronized( mHshSnd ){ for( AssetPlayer ap : mHshSnd.values() ){ ap.activityRestart();  } }
  }
  private void sndAllDelete() {
    // Entries stay in the map after release; each released player ignores later calls.
    synchronized( mHshSnd ){ for( AssetPlayer ap : mHshSnd.values() ){ ap.delete(); } }
  }

  //  WebView のキャッシュを削除する
  private void clrCshWebView() {
    if( mWebView != null ){
      // The true argument also removes cached files on disk, not just those in memory.
      mWebView.clearCache(true);
      mWebView.clearHistory();
    }
  }

/////////////////////////////////////////////////////////////////////
//  ライフサイクル処理
  @Override
  public void onPause() {
    super.onPause();
    // Only players that were still playing resume in onResume.
    sndActivityStop();
    clrCshWebView();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Keeps the screen on while this window is visible; adding the flag again on each resume has
    // no further effect.
    sndActivityRestart();

    //スリープさせないように
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Every player is released, freeing its MediaPlayer.
    sndAllDelete();
    clrCshWebView();
  }
}
