/*
 * Marker interface with no methods, passed to helpers as their listener.
 */
package io.presage.activities.helpers;

public interface ActivityListener {

}
