package com.teltetro.animarmotivar;

/**
 * Told by In_ViewPort which layer a double tap selects, before it is highlighted.
 */
public interface OnLayerSelected {
    void onLayerSelected(Layer layer);
}
