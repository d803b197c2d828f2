/*
 * Declares an empty class with no fields or methods.
 */
package com.taltator.volvocimapp.utils;

public class GPSTracker {
}
