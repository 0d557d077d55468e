package io.presage.formats;

/**
 * The presenter's format failure.
 */
public class GoroDaimon extends FormatException {

    public GoroDaimon(int code) {
        super(code);
    }
}
