/*
 * Exposes the same C2D_MESSAGE permission name under this package.
 */
package com.zalvinia.vegasslots;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zalvinia.vegasslots.permission.C2D_MESSAGE";
    }
}
