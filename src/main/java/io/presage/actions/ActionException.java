package io.presage.actions;

/**
 * An action that refused or failed to run.
 */
public class ActionException extends Exception {

    public ActionException(String message) {
        super(message);
    }
}
