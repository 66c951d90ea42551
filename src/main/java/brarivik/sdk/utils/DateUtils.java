/*
 * Formats times for logs: wall-clock stamps through SimpleDateFormat, and elapsed milliseconds as
 * zero-padded hours, minutes and seconds.
 */
package brarivik.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /**
     * Builds a new formatter on each call, so no locking is needed; the output is an underscore,
     * the date as yyyyMMdd, another underscore, then hour and minute.
     */
    public static String getLogTime(long time) {
        SimpleDateFormat formater = new SimpleDateFormat("_yyyyMMdd_HHmm", Locale.getDefault());
        return formater.format(new Date(time));
    }

    /**
     * SimpleDateFormat keeps state between calls, so this shared instance is used only inside the
     * synchronized getTime.
     */
    static SimpleDateFormat formater = new SimpleDateFormat("MM-dd HH:mm:ss.SSS ", Locale.getDefault());

    public static synchronized String getTime(long time) {
        return formater.format(new Date(time));
    }

    /**
     * 3723004 ms gives "01:02:03.004". Hours never wrap at 24 and take as many digits as they
     * need.
     */
    public static String foramtTime(long time) {
        long ms = time % 1000;
        time -= ms;

        long s = (time / 1000) % 60;
        time -= s * 1000;

        long m = ((time / 1000) / 60) % 60;
        long h = (time / 1000) / 60 / 60;

        StringBuilder builder = new StringBuilder();
        if (h > 9)
            builder.append(h);
        else {
            builder.append('0');
            builder.append(h);
        }

        builder.append(':');
        if (m > 9)
            builder.append(m);
        else {
            builder.append('0');
            builder.append(m);
        }

        builder.append(':');
        if (s > 9)
            builder.append(s);
        else {
            builder.append('0');
            builder.append(s);
        }

        builder.append('.');
        // Pads milliseconds to three digits: 4 becomes 004 and 45 becomes 045.
        if (ms < 10) {
            builder.append('0');
            builder.append('0');
        } else if (ms < 100) {
            builder.append('0');
        }
        builder.append(ms);

        return builder.toString();
    }

    /**
     * Output is HH:mm:ss with ms dropped, e.g. 3723004 gives "01:02:03".
     */
    public static String formatTime(int value) {
        int sec = value / 1000;
        // Hours are not wrapped at 24: 90000000 gives "25:00:00".
        int h = sec / 3600;
        int m = (sec - h * 3600) / 60;
        int s = sec % 60;

        String ret = "";
        if (h > 9) {
            ret += h;
        } else {
            ret += "0" + h;
        }

        if (m > 9) {
            ret += ":" + m;
        } else {
            ret += ":0" + m;
        }

        if (s > 9) {
            ret += ":" + s;
        } else {
            ret += ":0" + s;
        }

        return ret;
    }
}
