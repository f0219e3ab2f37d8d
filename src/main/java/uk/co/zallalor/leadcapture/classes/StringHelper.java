/*
 * Converts between a list of integers and comma-separated text, for example [3, 7] to "3,7" and
 * back again.
 */
package uk.co.zallalor.leadcapture.classes;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

// string utilities

public class StringHelper {

    static private final String TAG = StringHelper.class.getSimpleName();

    public static String integerArrayToString(List<Integer> list) {
        return TextUtils.join(",", list);
    }

    public static List<Integer> stringToIntegerArray(String string) {
        String[]        array = TextUtils.split(string, ",");
        List<Integer>   list = new ArrayList<Integer>();

        // Items that don't parse are skipped, so "3,x,7" gives [3, 7]. Padded items such as " 7"
        // in "3, 7" and empty text are dropped as well, and empty text gives an empty list.
        for (String value : array) {
            try {
                list.add(Integer.parseInt(value));

            } catch (NumberFormatException e) {
                // ignore
            }
        }

        return list;
    }

}
