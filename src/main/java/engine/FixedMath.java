package engine;

/**
 * 16.16 fixed point: 65536 is 1.0. Angles are in radians, so 205887 is pi.
 */
public final class FixedMath {
    private FixedMath() {
    }

    public static long toFixed(int n) {
        return (long) n << 16;
    }

    public static int toInt(long f) {
        return (int) (f >> 16);
    }

    public static long mul(long a, long b) {
        return a * b >> 16;
    }

    /** a / b in fixed point, from plain numbers or from two fixed-point values. */
    public static long div(long a, long b) {
        return (a << 16) / b;
    }

    /** x to the power n, n a plain whole number. */
    public static long pow(long x, long n) {
        long result = 65536L;
        for (long i = 0; i < n; i++) {
            result = mul(result, x);
        }
        return result;
    }

    public static long sin(long angle) {
        return (long) (Math.sin(angle / 65536.0) * 65536.0);
    }

    public static long cos(long angle) {
        return (long) (Math.cos(angle / 65536.0) * 65536.0);
    }

    public static long abs(long a) {
        return a < 0 ? -a : a;
    }
}
