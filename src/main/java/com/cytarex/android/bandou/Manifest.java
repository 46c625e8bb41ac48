/*
 * Holds the app's JPush message permission name as a string constant.
 */
package com.cytarex.android.bandou;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.cytarex.android.bandou.permission.JPUSH_MESSAGE";
  }
}
