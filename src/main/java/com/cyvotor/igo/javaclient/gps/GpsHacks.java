package com.cyvotor.igo.javaclient.gps;

import android.location.GpsSatellite;

import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;

/**
 * Workarounds for missing or unreliable accuracy values of GPS fixes.<br>
 * The accuracy is estimated either from the list of satellites or from
 * NMEA GPGGA messages.
 *
 */
public final class GpsHacks
{

    /**
     * Value of DOP which is considered a good practical result
     */
    public static final double DOP_AVERAGE_VALUE = 3.0;

    /**
     * Value of DOP which is considered an acceptable result
     */
    public static final double DOP_BAD_VALUE = 6.0;

    /**
     * Shared static state read through the getters below; written only by overrideAccuracy.
     */
    private static boolean ovrHasAccuracy = false;
    private static float ovrFlAccuracy = 0;

    /**
     * Convert horizontal DOP value to estimated accuracy in meters
     *
     * @param hdop - value if HDOP 
     *
     * @return    estimated accuracy in meters
     */
    public static float convertHdopToMeters(float hdop) {

        // Scales linearly so an HDOP of 6 (DOP_BAD_VALUE) maps to exactly the threshold; e.g.
        // threshold 30 and HDOP 2 give 10 m.
        return (float) (Config.horizontal_accuracy_treshold * hdop / 6.0);
    }

    /**
     * Get accuracy override.
     *
     * @return accuracy in meters
     */
    public static float getOvrFlAccuracy() {

        return ovrFlAccuracy;
    }

    /**
     * Get hasAccuracy override.
     *
     * @return <code>true</code> if an accuracy value is available
     */
    public static boolean getOvrHasAccuracy() {

        return ovrHasAccuracy;
    }

    /**
     * Guess the accuracy of position from GPS satellites list.
     * 
     * With at least 5 satellites used in the fix the accuracy is set to 25 m,
     * with at least 6 satellites it is set to 5 m. With fewer satellites
     * no accuracy is reported.
     *
     * @param satellites list of satellites. This list is used for calculating the accuracy.
     */
    public static void guessAccuracy( final Iterable<GpsSatellite> satellites) {

        // With fewer than 5 used satellites this stays 0 with hasAccuracy false, which still
        // overwrites a previous estimate.
        float accuracy = 0;
        boolean hasAccuracy = false;
        int usedSatellites = 0;
        int satellitesCount = 0;
        for (GpsSatellite gs : satellites) {
            ++satellitesCount;
            if (gs.usedInFix()) {
                ++usedSatellites;
            }
        }

        if (usedSatellites >= 5) {
            accuracy = 25;
            hasAccuracy = true;
            if (usedSatellites >= 6) {
                accuracy = 5;
                hasAccuracy = true;
            }
        }

        // Ignored once any NMEA GPGGA message has arrived, because hasNmea then blocks non-NMEA
        // updates.
        overrideAccuracy(hasAccuracy, accuracy, false);
    }

    /**
     * Override accuracy field using an arbitrary source. 
     *
     * @param fromNmea Indicator if the event is triggered from NMEA listener.
     *    Once NMEA data has been received, only NMEA updates change the
     *    overridden values.
     *
     * @param hasAccuracy new value of hasAccuracy.
     * 
     * @param newFlAccuracy new accuracy value.
     */
    public static void overrideAccuracy( final boolean hasAccuracy, final float newFlAccuracy,
            boolean fromNmea) {

        // hasNmea latches true and is never reset, so the satellite-based guess is permanently
        // disabled after the first GPGGA message.
        if (fromNmea) {
            if (!hasNmea) {
                DebugLogger.D3("accuracy_workaround", "NMEA works and sends GPGGA messages.");
            }
            hasNmea = true;
        }

        if (fromNmea || !hasNmea) {
            ovrHasAccuracy = hasAccuracy;
            ovrFlAccuracy = newFlAccuracy;
        }
    }

    private final static int NMEA_GPGGA_MINLEN = 10;

    private final static int NMEA_GPGGA_FIX = 6;

    private final static int NMEA_GPGGA_ACC = 8;

    private static boolean hasNmea = false;

    /*
     * Parse NMEA message
     * 0: GPGGA
     * 1: Current Time
     * 2: Current Latitude
     * 3: North / South
     * 4: Current Longitude
     * 5: East / West
     * 6: Position Fix (0: Not available, otherwise a fix is present)
     * 7: Satellites Used
     * 8: HDOP Gauge
     * 9: Antenna Altitude Above/Below Mean Sea Level
     */
    public static boolean ovrAccuracyNmea( String msg) {

        if (!msg.startsWith("$GPGGA,")) {
            return false;
        }

        String[] token = msg.split(",");

        // split drops trailing empty strings, so a sentence whose trailing fields are empty can
        // fall below 10 tokens and be rejected.
        if (token.length < NMEA_GPGGA_MINLEN) {
            DebugLogger.D3("accuracy_workaround", "Malformed NMEA message, $GPGGA has "
                    + token.length + " fields: " + msg);
            return false;
        }

        final boolean valid;
        final float acc;
        try {
            valid = Integer.parseInt(token[NMEA_GPGGA_FIX]) != 0;

            // Without a fix HDOP is not parsed; accuracy 0 is reported with hasAccuracy false.
            acc = convertHdopToMeters( valid
                    ? Float.parseFloat(token[NMEA_GPGGA_ACC])
                    : 0);
        } catch (NumberFormatException e) {
            // An empty fix or HDOP field, as before the first fix: the sentence is ignored here.
            DebugLogger.D3("accuracy_workaround", "Unreadable NMEA message: " + msg);
            return false;
        }

        overrideAccuracy(valid, acc, true);

        return true;
    }
}
