/*
 * Callbacks AppsCache fires: update after storing a new map, redraw on request.
 */
package org.telriza.andrubis.cache;

public interface AppsCacheListener {
    void redraw();

    void update();
}
