/*
 * convert hands back the very int it is given.
 */
package support.util;

public class IntValues {

    public static int convert(int value) {
        return value;
    }
}
