/*
 * Writes a JSON array of objects as a CSV file in the public Downloads folder and shows its path
 * in a toast. The header lists every key, in the order first seen across all the objects. Each row
 * gives that object's value under each header key, or "" where the key is missing.
 */
package com.taltator.volvocimapp.utils;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSVCreator {

    public void saveExcelFile(JSONArray jsonArray, String name, Context context) throws IOException {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Iterator<String> it = jsonArray.optJSONObject(i).keys();
            while (it.hasNext()) {
                String key = it.next();
                if (!keys.contains(key)) keys.add(key);
            }
        }

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // An existing folder is fine here; a folder that can't be made shows up as an IOException
        // from FileWriter.
        dir.mkdirs();
        // Writing with the same name overwrites the earlier report.
        File file = new File(dir, name + ".csv");
        FileWriter writer = new FileWriter(file);
        try {
            writer.write(line(keys, null));
            for (int i = 0; i < jsonArray.length(); i++) {
                writer.write(line(keys, jsonArray.optJSONObject(i)));
            }
        } finally {
            // The writer is closed even when a write fails, and the toast appears only after every
            // line has been written.
            writer.close();
        }
        Toast.makeText(context, "Report saved to " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
    }

    private String line(List<String> keys, JSONObject row) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            // A null row means the header line. A field with a comma, a quote or a newline is
            // wrapped in quotes with inner quotes doubled, so a"b,c becomes "a""b,c".
            String value = row == null ? keys.get(i) : row.optString(keys.get(i));
            if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
                value = "\"" + value.replace("\"", "\"\"") + "\"";
            }
            sb.append(i > 0 ? "," : "").append(value);
        }
        return sb.append("\n").toString();
    }
}
