/*
 * Holds the app's custom permission names as string constants, so code can refer to them by field.
 */
package com.sydelia.farmersmarket;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.sydelia.farmersmarket.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.sydelia.farmersmarket.permission.MAPS_RECEIVE";
    }
}
