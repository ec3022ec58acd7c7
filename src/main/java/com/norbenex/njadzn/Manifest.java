/*
 * Holds the app's custom push-message permission name as a constant.
 */
package com.norbenex.njadzn;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.norbenex.njadzn.permission.JPUSH_MESSAGE";
  }
}
