/*
 * Stores a technician's update on the device and mirrors it onto the cached ticket list. The
 * update JSON is appended to a JSON array kept under the key TECHNICIANUPDATE. The OPENTICKET
 * cache is then scanned for tickets whose ticketid equals the update's record field. Each matching
 * ticket gets a technicianupdate field and a techResponse array entry, and the cache is written
 * back.
 */
package com.taltator.volvocimapp.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineMode {

    /**
     * Queues a technician update for later sync and applies it to the cached open tickets.
     */
    public static boolean updateOffline(JSONObject jsonObject, Context context){
        boolean isWrite = true;
        try {
            JSONArray jsonArray = new JSONArray();
            SharedPref sharedPref = new SharedPref(context);
            // When a queue is already stored, it is parsed and the update is appended; otherwise a
            // new one-element array is started.
            if (sharedPref.readString("TECHNICIANUPDATE").length()>0){
                try {
                    jsonArray = new JSONArray(sharedPref.readString("TECHNICIANUPDATE"));
                    jsonArray.put(jsonObject);
                }catch (JSONException je){
                    je.printStackTrace();
                }
            }else{
                jsonArray.put(jsonObject);
            }
            sharedPref.writeString("TECHNICIANUPDATE",jsonArray.toString());

            try {
                JSONArray jsonArray1 = new JSONArray(sharedPref.readString("OPENTICKET"));
                for (int i=0;i<jsonArray1.length();i++){
                    // Matching compares the update's "record" with each cached ticket's "ticketid"
                    // as strings; for example, record "42" matches a ticket with ticketid "42" but
                    // not one with 42.0.
                    if (jsonObject.optString("record").equals(jsonArray1.optJSONObject(i).optString("ticketid"))){
                        System.out.println("here");
                        jsonArray1.optJSONObject(i).put("technicianupdate",jsonObject.optString("techResponse"));
                        if (jsonArray1.optJSONObject(i).optJSONArray("techResponse") == null)
                            jsonArray1.optJSONObject(i).put("techResponse", new JSONArray());
                        // JSONObject.put returns the object itself, so the whole update, now
                        // carrying response_status equal to its techResponse text, is appended to
                        // the ticket's techResponse array.
                        jsonArray1.optJSONObject(i).optJSONArray("techResponse").put(jsonObject.put("response_status",jsonObject.optString("techResponse")));
                        sharedPref.removeData("OPENTICKET");
                        // The cache is rewritten after every match, so with duplicate ticket ids
                        // each match triggers another write.
                        sharedPref.writeString("OPENTICKET",jsonArray1.toString());
                    }
                }

            }catch (NullPointerException np){
                // On a null pointer during the scan, OPENTICKET is parsed again and the same match
                // runs, this time without first creating a missing techResponse array.
                JSONArray jsonArray1 = new JSONArray(sharedPref.readString("OPENTICKET"));
                for (int i=0;i<jsonArray1.length();i++){
                    if (jsonObject.optString("record").equals(jsonArray1.optJSONObject(i).optString("ticketid"))){
                        System.out.println("here");
                        jsonArray1.optJSONObject(i).put("technicianupdate",jsonObject.optString("techResponse"));
                        jsonArray1.optJSONObject(i).optJSONArray("techResponse").put(jsonObject.put("response_status",jsonObject.optString("techResponse")));
                        sharedPref.removeData("OPENTICKET");
                        sharedPref.writeString("OPENTICKET",jsonArray1.toString());
                    }
                }
                np.printStackTrace();
            }
        }catch (Exception e1){
            e1.printStackTrace();
        }

        // Stays true on every path, including when parsing or writing throws.
        return isWrite;
    }

}
