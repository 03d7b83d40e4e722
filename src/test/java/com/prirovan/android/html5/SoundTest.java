/*
 * Checks the bridge's sound calls against Robolectric's MediaPlayer shadow. Every source is
 * reported as 1000 ms long, and the create listener keeps the most recently created player and its
 * shadow. Before each test the "se" sound is loaded from "se.wav". The tests then cover play, loop
 * and stop, how unknown ids are ignored, and how sounds follow the activity through pause, resume
 * and destroy.
 */
package com.prirovan.android.html5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

public class SoundTest extends AppTest {
  private MediaPlayer player;
  private ShadowMediaPlayer shadow;

  @Before
  public void tellTheSound() {
    // MediaInfo(1000, 0) gives every source a length of 1000 ms and no delay in preparing, so a
    // load ends in PREPARED straight away.
    ShadowMediaPlayer.setMediaInfoProvider( dataSource -> new ShadowMediaPlayer.MediaInfo( 1000, 0 ) );
    // This must be set before sndLoad, because player and shadow only exist once a player has been
    // created.
    ShadowMediaPlayer.setCreateListener( ( mp, smp ) -> { player = mp; shadow = smp; } );
    bridge.sndLoad( "se", "se.wav" );
  }

  private static void playFor( int ms ) { Shadows.shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( ms ) ); }

  @Test
  public void playLoopSeStopPauseAndVolume() {
    assertEquals( State.PREPARED, shadow.getState() );
    bridge.sndPlay( "se" );
    assertEquals( State.STARTED, shadow.getState() );
    assertFalse( player.isLooping() );

    bridge.sndPlayLoop( "se" );
    assertTrue( player.isLooping() );
    // Calling sndPlaySe while the sound is looping leaves the loop on.
    bridge.sndPlaySe( "se" );
    assertTrue( player.isLooping() );

    playFor( 300 );
    // After 300 ms of play, stop leaves the player PAUSED and back at position 0, while the pause
    // further down keeps position 300.
    bridge.sndStop( "se" );
    // idle runs anything the bridge posted to the main looper before the state is read.
    idle();
    assertEquals( State.PAUSED, shadow.getState() );
    assertEquals( 0, player.getCurrentPosition() );

    // After a stop, sndPlaySe starts the sound without looping.
    bridge.sndPlaySe( "se" );
    assertFalse( player.isLooping() );
    playFor( 300 );
    bridge.sndPause( "se" );
    idle();
    assertEquals( State.PAUSED, shadow.getState() );
    assertEquals( 300, player.getCurrentPosition() );

    bridge.sndSetVolume( "se", 0.5f );
    assertEquals( 0.5f, shadow.getLeftVolume(), 0f );
  }

  @Test
  public void unknownIdsAndMissingAssetsDoNothing() {
    bridge.sndLoad( "none", "none.wav" );
    bridge.sndPlay( "none" );
    // After loading a missing asset, the most recently created player is the one read here, and it
    // ends in END.
    assertEquals( State.END, shadow.getState() );
    bridge.sndPlayLoop( "never" );
    bridge.sndPlaySe( "never" );
    bridge.sndStop( "never" );
    bridge.sndPause( "never" );
    bridge.sndSetVolume( "never", 1f );
  }

  @Test
  public void activityPauseAndResumeFollowThePlayingSound() {
    bridge.sndPlayLoop( "se" );
    // An activity pause pauses the sound that is playing, and resume starts it again.
    controller.pause();
    assertEquals( State.PAUSED, shadow.getState() );
    controller.resume();
    assertEquals( State.STARTED, shadow.getState() );

    // A sound the page paused itself stays PAUSED across an activity pause and resume.
    bridge.sndPause( "se" );
    controller.pause().resume();
    assertEquals( State.PAUSED, shadow.getState() );

    // Destroying the activity takes the player to END.
    controller.pause().stop().destroy();
    assertEquals( State.END, shadow.getState() );
  }
}
