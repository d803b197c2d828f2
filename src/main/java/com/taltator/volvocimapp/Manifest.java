/*
 * Holds the app's custom permission name as a string constant.
 */
package com.taltator.volvocimapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.taltator.volvocimapp.permission.C2D_MESSAGE";
    }
}
