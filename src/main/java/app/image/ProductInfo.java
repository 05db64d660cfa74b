/*
 * Serializable product record whose code, name, color, label, count, category and enabled flag are
 * read and written through plain getters and setters. setVisible, setLocked, setTag, setNote and
 * setHidden accept a value but keep nothing, so no getter returns it.
 */
package app.image;

import java.io.Serializable;

public class ProductInfo implements Serializable {

    Integer code;
    String name;
    String color;
    String label;
    Integer count;
    String category;
    Boolean enabled;


    public Boolean getEnabled() {
        return enabled;
    }

    public String getCategory() {
        return category;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public String getLabel() {
        return label;
    }

    public Integer getCount() {
        return count;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The body is empty, so a visibility passed here is lost and has no effect on getEnabled.
     */
    public void setVisible(Boolean visible) {

    }

    public void setLocked(Boolean locked) {

    }

    public void setTag(String tag) {

    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setNote(String note) {

    }


    public void setCount(Integer count) {
        this.count = count;
    }


    public void setHidden(Boolean hidden) {


    }
}
