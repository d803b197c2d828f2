/*
 * Keeps a JSON array of saved login objects under the key USERCREDS, keyed by their username
 * field. savePassword inserts or replaces an entry, availableUsers lists the stored usernames, and
 * getCredentials looks up the stored password for one username. Every method reads the array
 * afresh from SharedPref, and each one logs any exception and continues rather than rethrowing.
 */
package com.taltator.volvocimapp.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RememberPassword {

    public void savePassword(Context context,JSONObject jsonObject){
        SharedPref sharedPref = new SharedPref(context);

        try{
            JSONArray jsonArray = new JSONArray();


            // Text counted as missing by isNullString, such as "null", leaves the list empty
            // instead of being parsed.
            if (!DataValidation.isNullString(sharedPref.readString("USERCREDS"))){
                jsonArray = new JSONArray(sharedPref.readString("USERCREDS"));
            }

            System.out.println("USERCREDS"+jsonArray.length());

            boolean isPresent = false;

            for (int i=0;i<jsonArray.length();i++){
                if (jsonObject.optString("username").equals(jsonArray.optJSONObject(i).optString("username"))){
                    // An entry with the same username is replaced in place; with duplicates, every
                    // matching slot is overwritten.
                    jsonArray.put(i,jsonObject);
                    isPresent = true;
                }
            }

            if (!isPresent){
                // Only a new username adds an element, so the array grows by one per distinct
                // user.
                jsonArray.put(jsonObject);
            }


            sharedPref.removeData("USERCREDS");
            sharedPref.writeString("USERCREDS",jsonArray.toString());
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    public List availableUsers(Context context){
        SharedPref sharedPref = new SharedPref(context);
        List<String> usernames = new ArrayList<>();
        try {
            // If the stored text fails to parse, the exception is caught and an empty list is
            // returned.
            JSONArray jsonArray = new JSONArray(sharedPref.readString("USERCREDS"));
            for (int i = 0; i < jsonArray.length(); i++) {
                     usernames.add(jsonArray.optJSONObject(i).optString("username"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return usernames;
    }

    public String getCredentials(Context context,String username){
        SharedPref sharedPref = new SharedPref(context);
        String password = "";
        try {
         JSONArray jsonArray = new JSONArray(sharedPref.readString("USERCREDS"));
            for (int i = 0; i < jsonArray.length(); i++) {
                // No early exit, so the last entry with this username wins; when none matches, the
                // empty string is returned.
                if (jsonArray.optJSONObject(i).optString("username").equals(username)){
                       password = jsonArray.optJSONObject(i).optString("password");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return password;
    }
}
