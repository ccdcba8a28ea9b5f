/*
 * Holds the package-scoped permission name used for C2D messages.
 */
package com.norrilia.android.baby;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.norrilia.android.baby.permission.C2D_MESSAGE";
    }
}
