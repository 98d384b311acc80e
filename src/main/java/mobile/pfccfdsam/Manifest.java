/*
 * Exposes one custom permission name as a compile-time string constant for other code to
 * reference.
 */
package mobile.pfccfdsam;

public final class Manifest {
    public static final class permission {
        /**
         * The name is the app package followed by the permission suffix.
         */
        public static final String C2D_MESSAGE="mobile.pfccfdsam.permission.C2D_MESSAGE";
    }
}
