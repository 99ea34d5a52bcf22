package com.quadania.sdk.core;

import org.json.JSONArray;

public class JsonUtil {

    /** A table as a JSON array of arrays of strings; a null cell is written as null. */
    public static String toJson(String[][] rows) {
        JSONArray table = new JSONArray();
        for (String[] row : rows) {
            JSONArray cells = new JSONArray();
            for (String cell : row) {
                cells.put(cell);
            }
            table.put(cells);
        }
        return table.toString();
    }
}
