/*
 * Exposes one permission name string as a constant, reachable as Manifest.permission.C2D_MESSAGE.
 */
package net.bradalin.app;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "me.telekomcloud.storage.permission.C2D_MESSAGE";
  }
}
