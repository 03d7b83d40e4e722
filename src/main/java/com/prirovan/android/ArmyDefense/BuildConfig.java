package com.prirovan.android.ArmyDefense;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
