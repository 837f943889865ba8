/*
 * Declares the custom SECURE permission name as a string constant.
 */
package com.soltelix.pack;

public final class Manifest {
    public static final class permission {
        public static final String SECURE="com.soltelix.pack.SECURE";
    }
}
