/*
 * Static helpers that join strings, add an int to a string's length, and sum four ints after
 * passing the first through IntValues.convert.
 */
package text.util;

import androidx.fragment.app.Fragment;

import support.util.IntValues;

import org.xmlpull.v1.XmlPullParser;

public class TextBuilder {

    public static int sumInts(int a, int b, int c, int d) {
        return IntValues.convert(a) + b + c + d;
    }

    /**
     * String.valueOf turns null into "null", so lengthPlus(null, 1) returns 5.
     */
    public static int lengthPlus(String str, int num) {
        return String.valueOf(str).length() + num;
    }

    public static String concatWithFragment(String a, Fragment b, String c) {
        return a + b + c;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * Appends to the caller's builder, which therefore keeps the added text.
     */
    public static String appendPosition(XmlPullParser parser,
        StringBuilder sb, String str) {
        sb.append(parser.getPositionDescription());
        sb.append(str);
        return sb.toString();
    }

    /**
     * Starts a new StringBuilder holding the given text.
     */

    public static StringBuilder newBuilder(String str) {
        return new StringBuilder().append(str);
    }
}
