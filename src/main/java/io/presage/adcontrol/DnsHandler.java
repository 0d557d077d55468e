/*
 * Reads the JSON array stored under this handler's key in a config object and turns each
 * "dnsResolution" entry into a DnsRequest carrying its id and its input host and userAgent. handle
 * passes the resulting list, possibly empty, to the listener when one is set.
 */
package io.presage.adcontrol;

import io.presage.adcontrol.dns.DnsRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DnsHandler extends ConfigHandler {

    public interface DnsListener {
        public void onDnsRequests(List<DnsRequest> requests);
    }

    private DnsListener listener;

    public DnsHandler(String key) {
        super(key);
    }

    public void setListener(DnsListener listener) {
        this.listener = listener;
    }

    @Override
    public void handle(JSONObject config) {
        List<DnsRequest> dnsRequests = parseRequests(config);
        if (listener != null) {
            listener.onDnsRequests(dnsRequests);
        }
    }

    /**
     * Entries of other types are skipped. Because the return sits in finally, any exception thrown
     * while parsing is discarded and the list gathered so far is returned. For example, a valid
     * dnsResolution entry followed by one without "input" yields a list of one.
     */
    public List<DnsRequest> parseRequests(JSONObject config) {
        JSONArray node;
        JSONObject block;
        List<DnsRequest> dnsRequests = new ArrayList<DnsRequest>();

        try {
            node = (JSONArray) config.get(this.getKey());
            for (int i = 0; i < node.length(); i++) {
                block = (JSONObject) node.get(i);

                if (block.getString("type").equals("dnsResolution")) {
                    String id = block.getString("id");
                    JSONObject input = block.getJSONObject("input");
                    DnsRequest.DnsRequestInput requestInput =
                        new DnsRequest.DnsRequestInput(
                            input.getString("host"),
                            input.getString("userAgent")
                        );

                    dnsRequests.add(new DnsRequest(id, requestInput));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            return dnsRequests;
        }
    }
}
