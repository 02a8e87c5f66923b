/*
 * Builds service URLs from two static settings: endpointType picks gateway or load balancer, and
 * environmentType 0 forces the sandbox. Fixed paths are appended to that base, while the
 * adjust-information URL ignores both settings. The base URLs are read from system properties
 * once, when the class loads.
 */
package com.torviria.pulseandroid;

public class URLService {
    // Constants for URLs, each overridable by a JVM system property read when the class loads
    private static final String GatewayURL = System.getProperty("pulse.gatewayUrl", "https://gateway.pulse-service.example/dev/v2");
    private static final String SandboxURL = System.getProperty("pulse.sandboxUrl", "https://staging.api.pulse-service.example");
    private static final String AdjustInformationURL = System.getProperty("pulse.adjustInformationUrl", "https://adjust.pulse-service.example/adjustInformation");
    private static final String LoadBalancerURL = System.getProperty("pulse.loadBalancerUrl", "https://api.pulse-service.example");

    /**
     * The defaults of 1 and 1 resolve to the load-balancer URL.
     */
    public static int endpointType = 1;
    public static int environmentType = 1;


    public static String getBaseURL() {

        // Endpoint 0 gives sandbox for environment 0 and gateway otherwise; endpoint 1 gives
        // sandbox or load balancer.
        if (endpointType == 0) {
            if (environmentType == 0) {
                Logger.log("baseURL: Sandbox");
                return SandboxURL;
            } else {
                Logger.log("baseURL: Gateway");
                return GatewayURL;
            }
        } else if (endpointType == 1) {
            if (environmentType == 0) {
                Logger.log("baseURL: Sandbox");
                return SandboxURL;
            } else {
                Logger.log("baseURL: LoadBalancer");
                return LoadBalancerURL;
            }
        }

        // Any other endpoint type returns the load balancer, whatever the environment setting.
        Logger.log("Endpoint unknown. will use baseURL: Gateway");
        return LoadBalancerURL;
    }

    public static String getDeviceCreationURL() {
        // For example, endpointType 0 with environmentType 1 yields the gateway base followed by
        // "/android/createUser".
        return getBaseURL() + "/android/createUser";
    }

    public static String getPulseVerifiedURL() {
        return getBaseURL() + "/android/pulse";
    }

    public static String getPulseUnsafeURL() {
        return getBaseURL() + "/android/unsafePulse";
    }

    public static String getPlaytimeURL() {
        return getBaseURL() + "/general/playtime";
    }

    public static String getServerTimeURL() {
        return getBaseURL() + "/general/time";
    }

    public static String getAdjustInformationURL() {
        return AdjustInformationURL;
    }
}
