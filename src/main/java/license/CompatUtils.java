package license;

public final class CompatUtils {

    // Zero stands for an unset value and is rejected
    public static boolean intEquals(int x, int y) {

        if (x == 0) throw null;

        if (x == y) return true;

        return false;
    }

    public static String concatStrings(String x, String y) {
        return x + y;
    }

    // Zero stands for an unset value and is rejected
    public static int decrementChecked(int x) {

        if (x == 0) throw null;

        return x - 1;
    }

}
