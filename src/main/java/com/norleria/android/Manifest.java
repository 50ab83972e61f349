/*
 * Holds the string names of one custom permission group and two custom permissions, grouped by
 * kind in nested classes.
 */
package com.norleria.android;

public final class Manifest {


  public static final class permission_group {


    public static final String content = "norleria.permission-group.content";
  }


  public static final class permission {


    public static final String C2D_MESSAGE = "com.norleria.android.permission.C2D_MESSAGE";

    public static final String profiles = "norleria.permission.profiles";
  }
}
