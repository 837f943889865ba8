package com.soltelix.billing.v3;

public final class Manifest {
    public static final class permission {
        /**
         * Same value as com.soltelix.pack.Manifest and Settings.SECURE_PERMISSION; keep all
         * three equal.
         */
        public static final String SECURE="com.soltelix.pack.SECURE";
    }
}
