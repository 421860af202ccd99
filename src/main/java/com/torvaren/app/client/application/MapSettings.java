/*
 * Choices that AppConfig makes at compile time: the protocol of the server requests and the map
 * that the screens open.
 */
package com.torvaren.app.client.application;

public class MapSettings {
    public enum Protocol
    {
        HTTP,
        HTTPS
    }

    public enum MapType
    {
        GoogleMaps,
        CITY_DEPENDS
    }
}
