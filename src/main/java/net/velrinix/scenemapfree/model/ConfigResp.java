/*
 * Gson maps the config answer onto this; a missing vip field leaves vip at 0.
 */
package net.velrinix.scenemapfree.model;

public class ConfigResp {

    public Config config;

    public static class Config {
        // 1：VIP
        public int vip;
    }
}
