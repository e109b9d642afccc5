package com.se.cpodmini.utils;

/**
 * Turns an RSSI reading into a rough distance and a proximity zone.
 */
public class ProximityCalculator {

    public ProximityCalculator(){

    }
    /**
     * Calculate the proximity (distance measured in meters).
     *
     * @param txPower Calibrated RSSI @ 1m
     * @param rssi Measured RSSI value
     * @return Calculated accuracy value
     */
    protected static double calculateAccuracy(int txPower, double rssi) {
        // An RSSI of 0 means no reading; -1 makes calculateProximity return "Unknown".
        if (rssi == 0) {
            return -1.0; // if we cannot determine accuracy, return -1.
        }

        // Both values are negative dBm, so the ratio is positive and rises above 1 as the signal
        // weakens. With txPower -59: RSSI -50 gives 0.847^10 ≈ 0.19 m (immediate), and RSSI -70
        // gives 0.89976·1.186^7.7095 + 0.111 ≈ 3.46 m (near).
        double ratio = rssi*1.0/txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio,10);
        } else {
            double accuracy =  (0.89976)*Math.pow(ratio,7.7095) + 0.111;
            return accuracy;
        }
    }


    /**
     * Determine the proximity zone
     *
     * @param accuracy Measured accuracy (in meters)
     * @return Proximity zone (immediate, near, far), or Unknown for the -1 of an undetermined
     *         accuracy
     */
    protected static String calculateProximity(double accuracy) {
        if (accuracy < 0) {
            return "Unknown";
        }
        // Zones are: below 0.5 is immediate, 0.5 up to and including 4.0 is near, and above 4.0 is
        // far.
        if (accuracy < 0.5) {
            return BeaconProximity.PROXIMITY_PROXIMITY_IMMEDIATE.toString();
        }
        // up to 4.0 meters counts as "near"
        if (accuracy <= 4.0) {
            return BeaconProximity.PROXIMITY_NEAR.toString();
        }
        // if it is > 4.0 meters, call it "far"
        return BeaconProximity.PROXIMITY_FAR.toString();
    }

    /**
     * @param txPower Calibrated RSSI @ 1m
     * @param rssi Measured RSSI value
     * @return Proximity zone of the Beacon (immediate, near, far, or Unknown)
     */
    public static String getProximityString(int txPower, double rssi){
        double distance = calculateAccuracy(txPower, rssi);

        return calculateProximity(distance);
    }
}
