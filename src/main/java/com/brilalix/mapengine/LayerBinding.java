/*
 * Holds a map controller and a tile map layer together.
 */
package com.brilalix.mapengine;

public class LayerBinding {

    public MapController controller;

    public TileMapLayer layer;

}
