/*
 * Holds mutable static settings: debug and SSL flags, request timeouts in milliseconds, a fixed US
 * locale, and two parallel arrays of auth and API base URLs.
 */
package com.jalvotec.android;

import java.util.Locale;

public class ApiConfig {

    public static boolean debugMode = false;
    public static boolean verifySsl = true;


    public static int longTimeoutMillis = 30000;
    public static int extraLongTimeoutMillis = 60000;
    public static int shortTimeoutMillis = 10000;
    public static int retryTimeoutMillis = 10000;

    public static final Locale defaultLocale = Locale.US;

    public static final String[] authUrls = {"https://auth.cloud-service.example/oauth", "https://aws-auth.cloud-service.example/oauth"};
    /**
     * HttpRequestTask rotates its saved server index modulo this array's length.
     */
    public static final String[] apiUrls = {"https://api.cloud-service.example/v1", "https://aws-api.cloud-service.example/v1"};

}
