/*
 * Builds two static lookup tables, one mapping each integer from 30 to 60 to a set value and one
 * mapping back. They are seeded with seven anchor points at the multiples of 5 and filled in
 * between by linear interpolation. initialize must run before the getters return anything but 0.
 */
package cn.lanvorio.androidapp.core;

import cn.lanvorio.androidapp.helper.WeLog;

import java.util.HashMap;

public class HeatTable {

    private final static String TAG = HeatTable.class.getSimpleName();

    public static HashMap<Integer, Integer> mHeatSetTable = new HashMap<Integer, Integer>();
    public static HashMap<Integer, Integer> mHeatAntiSetTable = new HashMap<Integer, Integer>();

    public static void initialize() {
        mHeatSetTable.put(60, 80);
        mHeatSetTable.put(55, 76);
        mHeatSetTable.put(50, 72);
        mHeatSetTable.put(45, 60);
        mHeatSetTable.put(40, 50);
        mHeatSetTable.put(35, 42);
        mHeatSetTable.put(30, 37);

        {
            // Fill the values between the known points by linear interpolation
            for (int i = 30; i <= 60; i++) {
                // Multiples of 5 reuse their seeded value, so 60 never looks up a missing 65.
                if (i % 5 == 0) {
                    mHeatAntiSetTable.put(mHeatSetTable.get(i), i);
                } else {
                    // Example for 32: x=6 and r=2, so lowerV is 37 (from 30) and upperV is 42
                    // (from 35), giving 37 + round(5/5.0*2) = 39.
                    int x = i / 5;
                    int r = i % 5;

                    int upperV = mHeatSetTable.get((x + 1) * 5);
                    int lowerV = mHeatSetTable.get(x * 5);

                    int value = lowerV + Math.round((upperV - lowerV) / 5.0f * r);

                    mHeatSetTable.put(i, value);
                    mHeatAntiSetTable.put(value, i);
                }
            }
        }

        for (int i = 30; i <= 60; i++) {
            WeLog.d(TAG, i + "  => " + getSetValue(i));
            WeLog.d(TAG, getAntiSetValue(getSetValue(i)) + "  => " + i);
        }
    }

    public static int getSetValue(int antiSetValue) {
        Integer v = mHeatSetTable.get(antiSetValue);
        // Keys absent from the table, such as those outside 30 to 60, yield 0.
        return v != null ? v.intValue() : 0;
    }

    public static int getAntiSetValue(int setValue) {
        Integer v = mHeatAntiSetTable.get(setValue);
        return v != null ? v.intValue() : 0;
    }

}
