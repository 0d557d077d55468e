package io.presage.adcontrol.dns;

/**
 * A host name the server asks to have resolved, with the user agent to resolve it with.
 */
public class DnsRequest {

    public static class DnsRequestInput {
        private final String host;
        private final String userAgent;

        public DnsRequestInput(String host, String userAgent) {
            this.host = host;
            this.userAgent = userAgent;
        }

        public String getHost() {
            return host;
        }

        public String getUserAgent() {
            return userAgent;
        }
    }

    private final String id;
    private final DnsRequestInput input;

    public DnsRequest(String id, DnsRequestInput input) {
        this.id = id;
        this.input = input;
    }

    public String getId() {
        return id;
    }

    public DnsRequestInput getInput() {
        return input;
    }
}
