package app.image;

import java.io.Serializable;

/**
 * Serializable ad config: the last sync time, the sync interval in minutes, enabled turns ads on,
 * visible turns the banner on and total is the banner retry limit. A fresh instance has an empty
 * sync time, counts 0 and flags false.
 */
public class Preferences implements Serializable {
    String lastSyncTime = "";
    int syncInterval;
    boolean enabled;
    boolean visible;
    int total;

    public String getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(String lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public int getSyncInterval() {
        return syncInterval;
    }

    public void setSyncInterval(int syncInterval) {
        this.syncInterval = syncInterval;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
