/* Stand-in for the HMS SDK's AGConnect, not the real SDK (which no public registry serves): no configuration is read, so every value is null. */
package com.huawei.agconnect;

public class AGConnectInstance {

    private static final AGConnectInstance INSTANCE = new AGConnectInstance();

    public interface Options {
        String getString(String path);
    }

    public static AGConnectInstance getInstance() {
        return INSTANCE;
    }

    public Options getOptions() {
        return path -> null;
    }
}
