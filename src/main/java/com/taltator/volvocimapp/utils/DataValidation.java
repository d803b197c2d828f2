/*
 * Provides static checks for missing text values and for email address format.
 */
package com.taltator.volvocimapp.utils;

import android.util.Patterns;

public class DataValidation {

    public static boolean isNullString(String data)
    {
        boolean isNull=false;
        try {
            // The literal text "null", in any case, counts as missing, as do a null reference and
            // the empty string.
            if(data==null||data.equalsIgnoreCase("")||data.equalsIgnoreCase("null")) {
                isNull = true;
            }
        }catch (NullPointerException np)
        {
            isNull=true;
        }

        return isNull;
    }


    public final static boolean  isValidEmail(CharSequence target) {
        // A null target returns false rather than reaching the matcher.
        return target == null ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
