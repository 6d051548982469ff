/*
 * Logging entry points that take either a tag or a class; the overloads funnel into a few bottom
 * methods whose bodies are empty, and every int-returning method returns 0, so no call produces
 * output.
 */
package com.tm.consent;

/**
 * Logging entry points; the implementations do nothing.
 *
 */
public final class Logger {


    /**
     * Builds the tag from the class's simple name with the "NP.GLOBAL." prefix, e.g. a class named
     * Foo gives "NP.GLOBAL.Foo"; a null class gives "UNKNOWN".
     */
    private static String tagFor(Class who) {
        String tag;
        if (who != null) {
            tag = "NP.GLOBAL." + who.getSimpleName();
        } else {
            tag = "UNKNOWN";
        }
        return tag;
    }

    public static int errorWithClass(Class c, Exception e) {
        // The exception's message is read before delegating, so a null exception throws
        // NullPointerException; otherwise the result is warn's 0.
        return warn(tagFor(c), e.getMessage());
    }

    public static void logError(Class c, Exception e) {
        logError(tagFor(c), e, null);
    }
    public static void logError(String tag, Exception e) {
         logError(tag, e, null);
    }


    public static int errorCode(String tag, Exception e) {
        return 0;
    }

    public static void logError(String tag, Exception e, String msg) {
    }

    public static void logException(Class c, Exception e) {
        logException(tagFor(c), e, null);
    }

    public static void logException(String tag, Exception e) {
        logException(tag, e, null);
    }

    public static void logException(String tag, Exception e, String msg) {
    }

    public static void exception(String tag, Exception e) {
    }

    public static int log(String tag, String msg) {
        return 0;
    }

    public static int error(String tag, String msg) {
        return 0;
    }

    public static int error(String tag, Throwable tr) {
        return 0;
    }

    public static int error(String tag, Throwable tr, String msg) {
        return 0;
    }

    public static int debug(String tag, String msg) {
        return 0;
    }

    public static int warn(String tag, String msg) {
        return 0;
    }

    public static int info(String tag, String msg) {
        return 0;
    }
}
