/*
 * Feeds NMEAParser one sentence at a time and checks the Location it returns: null before a GPGGA
 * fix, then position, altitude, accuracy, speed and bearing, a GPRMZ altitude kept across a blank
 * field, and null again once a coordinate is blank or the fix quality is 0.
 */
package com.garvonia.usbgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NMEAParserTest {

    @Test
    public void sentencesGiveTheLocationTheirNumbersSay() {
        NMEAParser parser = new NMEAParser();
        // The assert message requires a GPGGA before any location is given.
        assertNull("no GPGGA yet", parser.location("$GPRMC,213647.8,A,6019.0626,N,02503.56140,W,3.16,2.87,010711,,*28"));
        parser.location("$GPGGA,124248.899,6019.0626,N,02503.5614,W,1,04,6.9,92.0,M,17.4,M,,0000*74");
        parser.location("$GPGSA,A,3,,,,31,26,21,,,,,,,6.2,6.0,1.5*34");
        Location location = parser.location("$GPRMC,213647.8,A,6019.0626,N,02503.56140,W,3.16,2.87,010711,,*28");
        // 6019.0626 is 60 degrees 19.0626 minutes, which is about 60.31771 degrees; the W makes
        // the next value negative.
        assertEquals(60 + 19.0626 / 60, location.getLatitude(), 1e-9);
        assertEquals(-(25 + 3.5614 / 60), location.getLongitude(), 1e-9);
        assertEquals(92, location.getAltitude(), 0);
        assertEquals(42, location.getAccuracy(), 0);
        // 3.16 knots at 0.514444 m/s per knot is about 1.62564 m/s.
        assertEquals(3.16 * 0.514444, location.getSpeed(), 1e-5);
        assertEquals(2.87, location.getBearing(), 1e-5);
        assertEquals(519, parser.location("$GPRMZ,519,f,3*28").getAltitude(), 0);
        assertEquals("a blank altitude keeps the last", 519, parser.location("$GPRMZ,,f,3*28").getAltitude(), 0);

        assertNull("a blank coordinate clears the fix", parser.location("$GPGLL,,,02503.5614,W,213648.0,V*52"));
        assertNull("quality 0 is no fix", parser.location("$GPGGA,124249.899,6019.0626,N,02503.5614,W,0,00,,,M,,M,,*74"));
    }
}
