/*
 * Holds one crash's details: the app's package version, phone model, Android version, exception
 * type, message and stack frames. It can also hold a link to another report as its cause, which
 * only code in this package can set.
 */
package io.presage.long_.crash;

import java.util.List;

public class CrashReport {
    private final String packageVersion;
    private final String phoneModel;
    private final String androidVersion;
    private final List<StackTraceElement> stackTrace;
    private final String message;
    private final String errorDetail;
    /**
     * The only non-final field; it stays null unless setCause is called after construction.
     */
    private CrashReport cause;
    private final String exceptionType;

    /**
     * Argument order differs from field order: exceptionType precedes errorDetail and message, and
     * swapping two String arguments still compiles.
     */
    public CrashReport(String packageVersion, String phoneModel, String androidVersion, String exceptionType, String errorDetail, String message, List<StackTraceElement> stackTrace) {

        this.packageVersion = packageVersion;
        this.phoneModel = phoneModel;
        this.androidVersion = androidVersion;
        this.errorDetail = errorDetail;
        this.message = message;
        // The caller's list reference is kept as is, so later changes to that list show through
        // getStackTrace.
        this.stackTrace = stackTrace;
        this.exceptionType = exceptionType;
    }

    public String getPackageVersion() {
        return packageVersion;
    }

    void setCause(CrashReport cause) {
        this.cause = cause;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public List<StackTraceElement> getStackTrace() {
        return stackTrace;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public String getMessage() {
        return message;
    }
}
