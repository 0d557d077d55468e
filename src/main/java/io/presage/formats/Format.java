/*
 * Show, hide and close of an ad's format; BaseFormat closes by hiding.
 */
package io.presage.formats;

public interface Format {

    void show();

    void hide();

    void close();
}
