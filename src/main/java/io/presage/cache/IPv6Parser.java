package io.presage.cache;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An IPv6 address in the text form the stored IP lists hold: 8 groups of 4 zero-padded lowercase
 * hex digits joined by ':', with no "::" shortening.
 */
public class IPv6Parser {
    private final String address;

    private IPv6Parser(String address) {
        this.address = address;
    }

    public static IPv6Parser parse(String ip) throws UnknownHostException {
        byte[] bytes = InetAddress.getByName(ip).getAddress();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i += 2) {
            if (i > 0) {
                builder.append(':');
            }
            builder.append(String.format("%02x%02x", bytes[i], bytes[i + 1]));
        }
        return new IPv6Parser(builder.toString());
    }

    public String getAddress() {
        return address;
    }
}
