/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.twitter.sdk.android.tweetcomposer;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.app.permission.C2D_MESSAGE";
    }
}
