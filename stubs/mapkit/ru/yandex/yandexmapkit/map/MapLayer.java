// Plain stand-in for Yandex MapKit's MapLayer (a map renderer that cannot be had here).
package ru.yandex.yandexmapkit.map;

public class MapLayer {
}
