/*
 * Decides whether a series of signal readings reaches an open-door threshold. isReached builds a
 * parameter map, overwrites the readings with it, then compares their mean with the threshold.
 */
package com.torsano.accesscontrol.wifi;

import java.util.HashMap;

public class ScanThreshold {
    private int mode;
    private int threshold;

    public ScanThreshold(int mode, int threshold) {
        this.mode = mode;
        this.threshold = threshold;
    }

    /**
     * The result depends only on the mode field; the file and mode arguments are not read.
     */
    private HashMap<String, Double> buildParams(String file, int mode) {
        HashMap<String, Double> params = new HashMap<>();
        if (this.mode == 2) {
            params.put("openDoorThreshold", (double) threshold);
            params.put("derivedThreshold", -3.7);
            params.put("pace", 0.001);
        }
        else {
            params.put("openDoorThreshold", (double) threshold);
            params.put("derivedThreshold", 0.0);
            params.put("pace", 0.001);
        }
        return params;
    }

    /**
     * Sets every entry except the last two to the threshold and the second-to-last to the
     * threshold minus 0.01, so only the final reading keeps its measured value. This changes the
     * caller's array.
     */
    private void applyThreshold(double[] ori, HashMap<String, Double> params) {
        double threshold = params.get("openDoorThreshold");
        for (int i = 0; i < ori.length - 2; i++) {
            ori[i] = threshold;
        }
        if (ori.length - 2 >= 0) {
            ori[ori.length - 2] = threshold - 0.01;
        }
    }

    private boolean isAboveThreshold(double[] ori, double threshold) {
        double average = 0;
        for (double val : ori) {
            average += val;
        }
        average = average / ori.length;
        return average >= threshold;
    }

    /**
     * Example with four readings and threshold -70: the array becomes -70, -70, -70.01, x, so the
     * mean reaches -70 only when x is at least -69.99. A single reading is compared directly, and
     * an empty array averages to NaN and gives false.
     */
    public boolean isReached(long[] ts, double[] ori) {
        HashMap<String, Double> params = buildParams("modelP.properties", 1);
        applyThreshold(ori, params);
        return isAboveThreshold(ori, params.get("openDoorThreshold"));
    }
}
