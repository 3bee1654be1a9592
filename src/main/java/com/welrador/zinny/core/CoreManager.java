package com.welrador.zinny.core;

/**
 * SDK 설정을 보관.
 */
public final class CoreManager {

    /**
     * SDK 설정.
     */
    public static class Configuration {
        private final String market;

        /**
         * @param market 마켓 이름("google", "amazon" 등)
         */
        public Configuration(String market) {
            this.market = market;
        }

        /**
         * 마켓 이름 반환.
         */
        public String getMarket() {
            return market;
        }
    }

    private static CoreManager instance = null;
    /**
     * Stays null until setConfiguration is called, so readers must handle a missing configuration.
     */
    private Configuration configuration = null;

    private CoreManager() {}

    /**
     * 인스턴스 반환.
     */
    public static synchronized CoreManager getInstance() {
        if (instance == null) {
            instance = new CoreManager();
        }
        return instance;
    }

    /**
     * 설정 반환. 설정하기 전에는 null.
     */
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * 설정 지정.
     */
    public void setConfiguration(Configuration configuration) {
        // Passing null clears the configuration again, as the tests do between runs.
        this.configuration = configuration;
    }
}
