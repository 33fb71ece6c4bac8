/*
 * Exposes the app's custom permission name as a compile-time string constant.
 */
package zentevio.free.fast.vpn.proxy;

public final class Manifest {
  public static final class permission {
    /**
     * The name is prefixed with the application package.
     */
    public static final String C2D_MESSAGE="zentevio.free.fast.vpn.proxy.permission.C2D_MESSAGE";
  }
}
