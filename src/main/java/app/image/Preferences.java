package app.image;

import java.io.Serializable;

/**
 * Serializable ad config: name is the last sync time, count the sync interval in minutes, enabled
 * turns ads on, visible turns the banner on and total is the banner retry limit. A fresh instance
 * has name "", counts 0 and flags false.
 */
public class Preferences implements Serializable {
    String name = "";
    int count;
    boolean enabled;
    boolean visible;
    int total;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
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
