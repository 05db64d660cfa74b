package app.image;

import java.io.Serializable;

/**
 * Serializable entry of the "our apps" list: app name, icon URL and package name.
 */
public class AppItem implements Serializable {
    String name;
    String icon;
    String packageName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
