/*
 * Declares the name string of the package's JPush message permission.
 */
package com.misator.bobantang;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.misator.bobantang.permission.JPUSH_MESSAGE";
    }
}
