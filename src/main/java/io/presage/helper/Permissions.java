package io.presage.helper;

import java.util.List;

/**
 * The permissions the host app declares, handed to the parts that must check one.
 */
public class Permissions {
    private final List<String> declared;

    public Permissions(List<String> declared) {
        this.declared = declared;
    }

    public boolean has(String permission) {
        return declared.contains(permission);
    }
}
