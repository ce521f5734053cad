/*
 * Declares, as string constants in a nested permission class, the app-specific permission names
 * used for C2D and ADM message receipt.
 */
package net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.pushnotification.permission.C2D_MESSAGE";
        public static final java.lang.String RECEIVE_ADM_MESSAGE = "net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.permission.RECEIVE_ADM_MESSAGE";
    }
}
