package engine;

public final class Log {
    private Log() {
    }

    /** Prints the message and the exception's stack trace. */
    public static void error(String message, Throwable e) {
        System.out.println(message);
        e.printStackTrace();
    }
}
