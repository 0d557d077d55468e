package io.presage.adcontrol.model;

import java.util.List;

/**
 * One api key's part of the server config, read by Gson from
 * {"api_key", "data_optin", "timeout_config": {"ads_timeout"}, "optins": [...]}.
 */
public class ConfigData {

    public static class TimeoutConfig {
        private int adsTimeout;

        public int getAdsTimeout() {
            return adsTimeout;
        }
    }

    private String apiKey;
    private boolean dataOptin;
    private TimeoutConfig timeoutConfig;
    private List<String> optins;

    public String getApiKey() {
        return apiKey;
    }

    public boolean isDataOptin() {
        return dataOptin;
    }

    public TimeoutConfig getTimeoutConfig() {
        return timeoutConfig;
    }

    public List<String> getOptins() {
        return optins;
    }
}
