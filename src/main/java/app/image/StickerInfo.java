/*
 * Holds six sticker fields (code, name, color, label, size and category), each read and written
 * through its own getter and setter with no checks or conversion; size is kept as a String.
 */
package app.image;

import java.io.Serializable;

/**
 * Serializable sticker entry. Each field stays null until its setter runs.
 */
public class StickerInfo implements Serializable {

    Integer code;
    String name;
    String color;
    String label;
    String size;
    String category;

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    /**
     * The body is empty, so the flag passed in is dropped and no getter reports it.
     */
    public void setActive(Boolean active) {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
