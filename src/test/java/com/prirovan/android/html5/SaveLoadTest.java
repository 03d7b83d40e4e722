/*
 * Checks the five-slot save and load dialogs against files named by slot number in the app's files
 * directory. Each outcome is read back from the javascript: URLs the bridge loads into the page. A
 * save reports 'success' or 'cancel' through SV. A load always starts with OPN and ends with CLS,
 * with the file's text sent between them as escaped SET chunks.
 */
package com.prirovan.android.html5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SaveLoadTest extends AppTest {
  private static final String SV = "javascript:prirovan.flUtl.setFileDataCallback";
  private static final String OPN = "javascript:prirovan.flUtl.getFileDataCallbackOpn()";
  private static final String SET = "javascript:prirovan.flUtl.getFileDataCallbackSet";
  private static final String CLS = "javascript:prirovan.flUtl.getFileDataCallbackCls()";
  /**
   * Matches an entry such as "1. 2024/01/31 - 09:05:07", which is a slot number, then a date and
   * time.
   */
  private static final String DATED = "\\d\\. \\d{4}/\\d\\d/\\d\\d - \\d\\d:\\d\\d:\\d\\d";

  private AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

  private void click( int button ) {
    dialog().getButton( button ).performClick();
    idle();
  }

  /**
   * Slot n is stored as "<n>save.dat", so slot 1 is "1save.dat".
   */
  private File slot( int n ) { return new File( activity.getFilesDir(), n + "save.dat" ); }

  @Test
  public void saveWritesTheChosenSlotAndListsItsDate() throws Exception {
    onBridgeThread( () -> bridge.saveFile( "it's\nsaved" ) );
    assertEquals( "Save Data", shadowOf( dialog() ).getTitle() );
    CharSequence[] items = shadowOf( dialog() ).getItems();
    assertEquals( 5, items.length );
    assertEquals( "1. -----", items[0] );
    // Pressing OK without choosing an item saves into the first slot.
    click( DialogInterface.BUTTON_POSITIVE );
    assertEquals( "it's\nsaved", Files.readString( slot( 1 ).toPath() ) );
    assertEquals( SV + "('success')", urls.get( urls.size() - 1 ) );

    // This call runs on the test's main thread, while the first went through onBridgeThread, and
    // both open the same dialog.
    bridge.saveFile( "third" );
    // Item index 2 is the third entry, so the text is written to slot 3.
    shadowOf( dialog() ).clickOnItem( 2 );
    click( DialogInterface.BUTTON_POSITIVE );
    assertEquals( "third", Files.readString( slot( 3 ).toPath() ) );

    bridge.saveFile( "not saved" );
    items = shadowOf( dialog() ).getItems();
    // Slots that hold a file show their number and a timestamp, while slot 2 is still shown as
    // empty.
    assertTrue( items[0].toString().matches( DATED ) );
    assertEquals( "2. -----", items[1] );
    assertTrue( items[2].toString().matches( DATED ) );
    click( DialogInterface.BUTTON_NEGATIVE );
    assertEquals( SV + "('cancel')", urls.get( urls.size() - 1 ) );
  }

  @Test
  public void loadSendsTheSlotBetweenOpnAndCls() throws Exception {
    // The content has an apostrophe, a backslash, a percent sign, a newline and no trailing
    // newline, to exercise each escape.
    Files.writeString( slot( 1 ).toPath(), "it's \\ 100%\nloaded" );
    onBridgeThread( bridge::loadFile );
    assertEquals( List.of( OPN ), urls );
    assertEquals( "Load Data", shadowOf( dialog() ).getTitle() );
    click( DialogInterface.BUTTON_POSITIVE );
    // Tracing the SET shows ' becoming &#039;, \ doubled to \\, % becoming %25 and each line break
    // becoming &#010;, and every line, the last one included, ends with &#010;.
    assertEquals( List.of( OPN, SET + "('it&#039;s \\\\ 100%25&#010;loaded&#010;')", CLS ), urls );
  }

  @Test
  public void loadSplitsTextOverTheLimitIntoSeveralSets() throws Exception {
    // Each line is 300001 characters, so one SET carries the first two lines and the third line
    // starts a second SET.
    String line = "x".repeat( 300000 ) + "\n";
    Files.writeString( slot( 1 ).toPath(), line + line + line, StandardCharsets.UTF_8 );
    bridge.loadFile();
    click( DialogInterface.BUTTON_POSITIVE );
    // The four URLs are OPN, the two SET chunks and CLS.
    assertEquals( 4, urls.size() );
    assertEquals( SET + "('" + ( line + line ).replace( "\n", "&#010;" ) + "')", urls.get( 1 ) );
    assertEquals( SET + "('" + line.replace( "\n", "&#010;" ) + "')", urls.get( 2 ) );
    assertEquals( CLS, urls.get( 3 ) );
  }

  @Test
  public void loadOfAnEmptySlotOrCancelSendsOnlyCls() {
    bridge.loadFile();
    click( DialogInterface.BUTTON_POSITIVE );
    // A slot with no file sends no SET, so OPN is followed directly by CLS.
    assertEquals( List.of( OPN, CLS ), urls );

    urls.clear();
    bridge.loadFile();
    click( DialogInterface.BUTTON_NEGATIVE );
    assertEquals( List.of( OPN, CLS ), urls );
  }
}
