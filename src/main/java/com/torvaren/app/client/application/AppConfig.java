/*
 * Compile-time choices of map protocol, brand flavor and map type; onCreate reads flavor.
 */
package com.torvaren.app.client.application;

public class AppConfig {
    public static final MapSettings.Protocol protocol = MapSettings.Protocol.HTTP;
    public static final AppBrand.Flavor flavor = AppBrand.Flavor.Rutaxi;
    public static final MapSettings.MapType mapType = MapSettings.MapType.CITY_DEPENDS;
}
