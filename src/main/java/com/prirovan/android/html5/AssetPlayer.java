package com.prirovan.android.html5;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

public class AssetPlayer {
/////////////////////////////////////////////////////////////////////
//  フィールド
  private MediaPlayer mMP = null;
  /**
   * Tracks requested playback, so lifecycle pause and resume only touch players that were playing.
   */
  private boolean mIsPlaying = false;

/////////////////////////////////////////////////////////////////////
//  コンストラクタ
  public AssetPlayer( Context cntxt, String path ) {
    mMP = new MediaPlayer();
    AssetFileDescriptor fd = null;
    try {
      fd = cntxt.getAssets().openFd( path );
      mMP.setDataSource( fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength() );
      fd.close();
      mMP.prepare();
    } catch (Exception e) {
      System.out.println( "@@@ MediaPlayer Error : " + path );
      e.printStackTrace();
      // Any failure releases the player and leaves mMP null; every method below then does nothing,
      // and getEnable reports false.
      try{ if( fd != null ){ fd.close(); } } catch( IOException e2 ){ e2.printStackTrace(); }
      mMP.release();
      mMP = null;
    }
  }

  public boolean getEnable(){ return( mMP != null ); }

/////////////////////////////////////////////////////////////////////
//  ライフサイクル対応処理
  public void activityStop(){
    // Pauses, keeping mIsPlaying only for a sound still playing, so activityRestart resumes it but
    // not one that has finished.
    if( mMP != null && mIsPlaying == true ){ mIsPlaying = mMP.isPlaying(); mMP.pause(); }
  }

  public void activityRestart(){
    if( mMP != null && mIsPlaying == true ){ mMP.start(); }
  }

/////////////////////////////////////////////////////////////////////
//  削除
  public void delete() {
    if( mMP != null ){
      if( mMP.isPlaying() == true ){ mMP.stop(); }
      mMP.release();
      mMP = null;
    }
  }

/////////////////////////////////////////////////////////////////////
//  再生関数
  public void play() {
    if( mMP != null ){
      mMP.setLooping(false);
      mMP.start();
      mIsPlaying = true;
    }
  }

  public void playLoop() {
    if( mMP != null ){
      mMP.setLooping(true);
      mMP.start();
      mIsPlaying = true;
    }
  }

  public void playSe() {
    // An effect that is already playing is not restarted; repeated calls while it plays are
    // ignored.
    if( mMP != null && mMP.isPlaying() == false ){
      play();
    }
  }

/////////////////////////////////////////////////////////////////////
//  停止関数
  public void stop(){
    if( mMP != null ){
      if( mMP.isPlaying() == true ) {
        mMP.pause();
      }
      // Rewinds, also after a pause, so the next play starts at the beginning, unlike pause, which
      // keeps the position.
      mMP.seekTo(0);
      mIsPlaying = false;
    }
  }

/////////////////////////////////////////////////////////////////////
//  一時停止関数
  public void pause(){
    if( mMP != null ){
      if( mMP.isPlaying() == true ) {
        mMP.pause();
        mIsPlaying = false;
      }
    }
  }

/////////////////////////////////////////////////////////////////////
//  音量
  public void setVolume( float vol ){ if( mMP != null ){ mMP.setVolume( vol, vol ); } }
}
