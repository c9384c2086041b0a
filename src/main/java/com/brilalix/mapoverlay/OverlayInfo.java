package com.brilalix.mapoverlay;

/**
 * Overlay state kept by the geo service; it has no members yet.
 */
public class OverlayInfo {
}
