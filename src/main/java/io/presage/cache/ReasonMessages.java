/*
 * Holds fixed reason texts looked up by position, several of them "Other reasons".
 */
package io.presage.cache;

public class ReasonMessages {

    public static String[] reasons = {"User is opt-out", "Other reasons", "Other reasons", "No campaign targeted because user capping",
            "No campaign available", "User Error already locked", "No campaign targeted for 'type'","Other reasons"};
}
