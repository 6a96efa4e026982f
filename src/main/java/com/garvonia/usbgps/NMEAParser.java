package com.garvonia.usbgps;

import android.location.Location;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Parser of NMEA messages.
 */
public class NMEAParser {

    /**
     * This map is static, so every instance shares it, and each constructor call replaces all six
     * entries. Sentence names without an entry are not parsed at all.
     */
    private static final Map <String, SentenceParser> sentenceParsers =
            new HashMap <String, SentenceParser>();

    private final String TAG = "NMEAParser";

    GPSPosition position;

    public NMEAParser() {
        position = new GPSPosition();
        sentenceParsers.put("GPGLL", new GPGLL());
        sentenceParsers.put("GPGGA", new GPGGA());
        sentenceParsers.put("GPGSA", new GPGSA());
        sentenceParsers.put("GPGGL", new GPGGL());
        sentenceParsers.put("GPRMC", new GPRMC());
        sentenceParsers.put("GPRMZ", new GPRMZ());
    }

    /**
     * Converts ddmm.mmmm plus N/S into signed decimal degrees. For example, "3321.7505","S" gives
     * 33 + 21.7505/60 = 33.3625, which becomes -33.3625. An empty field or any exception (short
     * string, bad number, null dir) yields NaN.
     */
    static double Latitude2Decimal (String lat_str, String dir) {
        double ret = Double.NaN;

        if (lat_str.isEmpty()) {
            return ret;
        }
        try {
            double min = Double.parseDouble(lat_str.substring(2));
            min = min / 60.0;
            ret = Double.parseDouble(lat_str.substring(0,2));
            ret = ret + min;
            if (dir.startsWith("S")) {
                ret = -ret;
            }
        } catch (Exception ex) {
            ret = Double.NaN;
        }

        return ret;
    }

    /**
     * Same conversion with a three-digit degree part (dddmm.mmmm) and W as negative. For example,
     * "15111.3060","E" gives 151 + 11.306/60 = 151.1884.
     */
    static double Longitude2Decimal (String lon_str, String dir) {
        double ret = Double.NaN;

        if (lon_str.isEmpty()) {
            return ret;
        }
        try {
            double min = Double.parseDouble(lon_str.substring(3));
            min = min / 60.0;
            ret = Double.parseDouble(lon_str.substring(0,3));
            ret = ret + min;
            if (dir.startsWith("W")) {
                ret = -ret;
            }
        } catch (Exception ex) {
            ret = Double.NaN;
        }

        return ret;
    }

    /**
     * Parses a line in NMEA format and returns the generated GPSPosition object.

     * @param line Line in NMEA (0183) format.
     * @return GPSPosition.
     */
    public GPSPosition parse (String line) {
        // Lines without a leading "$" leave the position untouched. The position is cumulative:
        // each sentence overwrites only its own fields.
        if (line.startsWith("$"))
        {
            // The "*hh" checksum stays attached to the last token, for example "1.5*34". Sentences
            // here only read fields that come before it.
            String tokens[] = line.substring (1).split (",");
            String sent_name = tokens[0];
            if (sentenceParsers.containsKey(sent_name)) {
                sentenceParsers.get(sent_name).parse(tokens, position);
            }
            // Runs after every "$" line, including unknown ones. A blank coordinate field in a
            // later sentence therefore clears a fix set earlier.
            position.updatefix();
        }
        return position;
    }

    /**
     * Parses a line in NMEA format and returns the location one object.

     * @param line  Line in NMEA (0183) format.
     * @return Location, or null if the position has no fix.
     */
    public Location location (String line) {
        // Returns null until a fix exists. Otherwise it builds a Location from the latest
        // cumulative fields.
        Location loc = null;
        GPSPosition position = parse (line);
        if (position.fixed == false) {
            return loc;
        }

        loc = new Location ("gps");

        loc.setLongitude (position.lon);
        loc.setLatitude (position.lat);
        loc.setAltitude (position.altitude);
        loc.setSpeed (position.velocity);
        loc.setBearing (position.dir);
        // The timestamp comes from the device clock, not from the NMEA time field.
        loc.setTime (System.currentTimeMillis());
        loc.setAccuracy(position.accuracy);

        // Complete the Location object via makeComplete where the platform provides it.
        try {
            // getMethod throws NoSuchMethodException rather than returning null when the method is
            // absent. That case is silently skipped.
            Method locationJellyBeanFixMethod = Location.class.getMethod("makeComplete");
            if (locationJellyBeanFixMethod != null) {
                locationJellyBeanFixMethod.invoke(loc);
            }
        } catch (NoSuchMethodException nome) {
            // Method not available on this platform
        }
        catch (IllegalArgumentException e) {
            Log.e(TAG,e.getMessage());
        }
        catch (IllegalAccessException e) {
            Log.e(TAG,e.getMessage());
        }
        catch (InvocationTargetException e) {
            Log.e(TAG,e.getMessage());
        }

        return loc;
    }

    class GPGLL implements SentenceParser {
        public boolean parse (String[] tokens, GPSPosition position) {
            boolean ret = false;
            if (tokens.length >= 5) {
                try {
                    position.lat = Latitude2Decimal(tokens[1],tokens[2]);
                    position.lon = Longitude2Decimal(tokens[3],tokens[4]);
                    ret = true;
                } catch (NumberFormatException ex) {
                }
            }
            return ret;
        }
    }    

    /**
     * Parses $GPVTG.
     *
     * For example:
     * $GPVTG,360.0,T,348.7,M,0.14,N,0.3,K*1F.
     */
    class GPVTG implements SentenceParser {
        public boolean parse (String[] tokens, GPSPosition position) {
            boolean ret = false;
            if (tokens.length >= 4) {
                try {
                    position.dir = Float.parseFloat (tokens[1]);
                    position.velocity = Float.parseFloat (tokens[5]) * (float) 0.514444;
                    ret = true;
                } catch (NumberFormatException ex) {
                }
            }
            return ret;
        }
    }

    /**
     * Parses $GPGGA.
     *
     * For example:
     *
     * $GPGGA,124248.899,3321.7505,S,15111.3060,E,1,04,6.9,92.0,M,17.4,M,,0000*74
     *        124248.001,2615.5421,S,03143.1700,E,2,7,1.65,107.0,M,0.0,M*5F
     *
     * 1.         name - string
     * 2.         time - float
     * 3-4.       latitude - float + direction
     * 5-6.       longitude - float + direction
     * 7.         quality - int  { invalid: 0, fix: 1, dgps: 2, sps: 3, rtk: 4 float: 5, estimated: 6,
     *                             manual: 7, simulation: 8 }
     * 8.         satellites - int
     * 9.         HDOP
     * 10 (+11).  MSL altitude (units - meters)
     * 12 (+13).  Units of geoidal separation (meters)
     * 14.        Age of differential data (seconds)
     * 15.        Differential reference station ID
     * X.         Checksum
     *
     * Format is:
     * $GPGGA, time, latitude (float), latitude dir, longitude (float), longitude dir, quality,
     * satellites, HDOP, MSL altitude, units, geoidal separation, units, age, diff station TC
     */
    class GPGGA implements SentenceParser {
        public boolean parse (String[] tokens, GPSPosition position) {
            boolean ret = false;

            // A NumberFormatException on a blank field stops assignment partway through. Fields
            // assigned before it keep their new values, and false is returned.
            if (tokens.length >= 10) {
                try {
                    position.time = Float.parseFloat (tokens[1]);
                    position.lat = Latitude2Decimal(tokens[2],tokens[3]);
                    position.lon = Longitude2Decimal(tokens[4],tokens[5]);
                    // Only GPGGA sets quality. Without GPGGA sentences, quality stays 0 and fixed
                    // never becomes true.
                    position.quality = Integer.parseInt (tokens[6]);
                    position.altitude = Float.parseFloat (tokens[9]);
                    ret = true;
                } catch (NumberFormatException ex) {
                }
            }
            return ret;
        }
    }

    /**
     * Parses $GPGSA.
     *
     * For example:
     * $GPGSA, A, 3, ,  ,  , 31, 26, 21,  ,  ,  ,  ,  ,  , 6.2, 6.0, 1.5*34
     * 1          Name
     * 2          Mode: M=Manual, forced to operate in 2D or 3D; A=Automatic, 3D/2D
     * 3          Fix: 1=Fix not available; 2=2D; 3=3D
     * 4-15       PRN Satellite numbers.
     * 16         PDOP, Position dilution of precision
     * 17         Horizontal dilution of precision
     * 18         Vert. diln prec.
     * Last       Height SD
     */
    class GPGSA implements SentenceParser {
        public boolean parse (String[] tokens, GPSPosition position) {
            boolean ret = false;

            if (tokens.length >= 17) {
                try {
                    // tokens[16] is the horizontal DOP. In the documented example it is 6.0,
                    // giving an accuracy of 7 * 6.0 = 42.
                    position.accuracy = 7 * Float.parseFloat (tokens[16]);
                    ret = true;
                } catch (NumberFormatException ex) {
                }
            }
            return ret;
        }
    }

    /**
     * Parses $GPGGL (From EtrexVenture cx)
     *
     * For example:
     * $GPGGL,3321.7505,S,15111.3060,E,124248.899,A*52
     * 1          Name
     * 2,3        Latitude,N or S
     * 4,5        Longitude,E or W
     * 6          time
     * 7          Validity - A/V
     */
    class GPGGL implements SentenceParser {
        public boolean parse (String[] tokens, GPSPosition position) {
            boolean ret = false;
            if (tokens.length >= 6) {
                try {
                    position.lat = Latitude2Decimal(tokens[1],tokens[2]);
                    position.lon = Longitude2Decimal(tokens[3],tokens[4]);
                    position.time = Float.parseFloat (tokens[5]);                    
                    ret = true;
                } catch (NumberFormatException ex) {
                }
            }
            return ret;
        }
    }

    /**
     * Parses $GPRMC.
     *
     * For example:
     *
     * $GPRMC,213647.8,A,6019.0626,N,2503.56140,E,3.16,2.87,010711,,*28
     *        211402.251,A,2615.5421,S,03143.1700,E,1.202,189.201,090505,5.0,E*6C
     * $GPRMC,104148.00,A,2448.982685,S,12129.176490,E,000.0,247.4,230307,005.2,E*79
     *
     * 1   = UTC of position fix
     * 2   = Data status (V=navigation receiver warning)
     * 3   = Latitude of fix
     * 4   = N or S
     * 5   = Longitude of fix
     * 6   = E or W
     * 7   = Speed over ground in knots
     * 8   = Track made good in degrees True
     * 9   = UT date
     * 10  = Magnetic variation degrees (Easterly var. subtracts from true course)
     * 11  = E or W
     * 12  = Checksum
     *
     * Format is:
     * $GPRMC,time,data status,latitude (ddmm.mmmm),N/S,longitude (dddmm.mmmm),E/W,
     * velocity (knots),course degrees,date (ddmmyy),magnetic var. degrees,direction,checksum
     */
    class GPRMC implements SentenceParser {
        public boolean parse (String[] tokens, GPSPosition position) {
            boolean ret = false;
            // The status field tokens[2] is not read, so a "V" sentence still updates the
            // position.
            if (tokens.length >= 9) {
                try {
                    position.time = Float.parseFloat (tokens[1]);
                    position.lat = Latitude2Decimal(tokens[3],tokens[4]);
                    position.lon = Longitude2Decimal(tokens[5],tokens[6]);
                    // Converts knots to m/s. For example, 3.16 knots becomes 3.16 * 0.514444 =
                    // 1.626 m/s.
                    position.velocity = Float.parseFloat (tokens[7]) * (float) 0.514444;
                    position.dir = Float.parseFloat (tokens[8]);
                    ret = true;
                } catch (NumberFormatException ex) {
                }
            }
            return ret;
        }
    }

    /**
     * Parses $GPRMZ; altitude if GPGGA doesn't have it.
     *
     * For example:
     * $GPRMZ,519,f,3*28
     *
     * 1.         name - string
     * 2.         altitude - float (units - meters)
     * 3.         unknown - string (units - feet?)
     */
    class GPRMZ implements SentenceParser {
        public boolean parse (String[] tokens, GPSPosition position) {
            boolean ret = true;
            if (tokens.length < 2) {
                ret = false;
            } else {
                // A blank or non-numeric altitude leaves it as it was and returns false. For
                // example, "$GPRMZ,519,f,3*28" sets altitude to 519.
                try {
                    position.altitude = Float.parseFloat(tokens[1]);
                } catch (NumberFormatException ex) {
                    ret = false;
                }
            }
            return ret;
        }
    }

    interface SentenceParser {
        public boolean parse (String tokens[], GPSPosition position);
    }

    /**
     * Class holds the current position, as obtained by GPS or Glonass.
     */
    public class GPSPosition {
        /**
         * All fields start at 0. Coordinates are not NaN at first, but quality 0 keeps fixed
         * false.
         */
        public float time = 0;
        public double lat = 0;
        public double lon = 0;
        public boolean fixed = false;
        public int quality = 0;
        public float dir = 0;
        public float altitude = 0;
        public float velocity = 0;
        public float accuracy = 0;

        /**
         * fixed is true only when both coordinates are numbers and quality is above 0.
         */
        public void updatefix() {
            if (!Double.isNaN(lon) && !Double.isNaN(lat)) {
                fixed = quality > 0 ? true : false;
            } else {
                fixed = false;
            }
        }

        public String toString() {
            return String.format ("POSITION: lat: %f, lon: %f, time: %f, acc: %f, dir: %f, alt: " +
                    "%f, vel: %f", lat, lon, time, accuracy, dir, altitude, velocity);
        }
    };
}
