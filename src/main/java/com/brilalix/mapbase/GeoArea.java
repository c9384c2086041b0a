package com.brilalix.mapbase;

/**
 * Geographic area; held by TileMapLayer, no members used.
 */
public class GeoArea {
}
