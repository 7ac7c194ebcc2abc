/*
 * Holds a Parse config and refreshes it in the background when none is held or the last successful
 * fetch is too old. The getters read keys from the held config, so fetchConfigIfNeeded has to run
 * before any getter is called.
 */
package com.sydelia.farmersmarket.util;

import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;

/**
 * Used to cache Parse Config Info.
 */
public class FMConfigHelper {

    private ParseConfig config;
    private long configLastFetchedTime;

    public void fetchConfigIfNeeded() {
        // The elapsed time is in milliseconds, so a refetch starts once more than 259200 ms have
        // passed since the last success.
        if (config == null || ((System.currentTimeMillis() - configLastFetchedTime) > 259200L)) {
            // The locally cached config is used until the background fetch completes.
            config = ParseConfig.getCurrentConfig();
            ParseConfig.getInBackground(new ConfigCallback() {
                public void done(ParseConfig parseConfig, ParseException e) {
                    if (e == null) {
                        config = parseConfig;
                        configLastFetchedTime = System.currentTimeMillis();
                    } else {
                        // Resetting the time to 0 makes the next call try again.
                        configLastFetchedTime = 0;
                    }
                }

            });
        }
    }


    public int getLatestVersionCode() {
        return config.getInt("latestVersionCode");
    }

    public String getXiaomiStoreLink() {
        return config.getString("xiaomiStoreLink");
    }

    public String getPlayStoreLink() {
        return config.getString("playStoreLink");
    }



}
