package org.telriza.andrubis.cache;

import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

import org.telriza.andrubis.model.App;

/**
 * Listener callbacks run on the calling thread while this object's lock is held.
 */
@Singleton
public class AppsCache {
    private Map<String, App> cache;
    private AppsCacheListener listener;

    /**
     * Returns the live map, not a copy; it stays null until updateCache first runs.
     */
    public Map<String, App> getCache() {
        return this.cache;
    }

    /**
     * Linear scan: returns the first app whose label equals name, or null for a null name, a
     * cache not yet filled or no match.
     */
    public App getAppByName(String name) {
        if (name != null && this.cache != null) {
            for (App app : this.cache.values()) {
                if (name.equals(app.applicationLabel)) {
                    return app;
                }
            }
        }
        return null;
    }

    public synchronized void updateCache(Map<String, App> newCache) {
        this.cache = new HashMap<>(newCache);
        // The listener is told on every call, and it has no way to tell whether the map changed.
        if (this.listener != null) {
            this.listener.update();
        }
    }

    public synchronized void triggerListRedraw() {
        if (this.listener != null) {
            this.listener.redraw();
        }
    }

    public void setAppsCacheListener(AppsCacheListener listener) {
        this.listener = listener;
    }
}
