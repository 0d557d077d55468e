package io.presage.formats;

/**
 * A format that can't be shown: 0 an unknown format, 1 SYSTEM_ALERT_WINDOW not declared, 2 a video
 * below API 16.
 */
public class FormatException extends Exception {

    private static final String[] MESSAGES = {"unknown format", "SYSTEM_ALERT_WINDOW is not declared",
            "video needs API 16"};

    public FormatException(int code) {
        super(MESSAGES[code]);
    }
}
