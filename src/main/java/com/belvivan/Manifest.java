/*
 * Permission name strings, held as constants in a nested class named permission.
 */
package com.belvivan;

public final class Manifest {
    public static final class permission {
        public static final String access="com.melvevo.extension.access";
        public static final String C2D_MESSAGE="com.belvivan.permission.C2D_MESSAGE";
    }
}
