/*
 * Brand flavors; AppConfig.flavor selects one at compile time.
 */
package com.torvaren.app.client.application;

public class AppBrand {
    public enum Flavor
    {
        Rutaxi,
        Jetax
    }
}
