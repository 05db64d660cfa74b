/*
 * Serializable record whose code, name and label are read and written through plain getters and
 * setters; setPriority accepts a value but stores nothing.
 */
package app.image;

import java.io.Serializable;

public class ItemRecord implements Serializable {
    Integer code;
    String name;
    String label;




    public Integer getCode() {
        return code;
    }



    public String getLabel() {
        return label;
    }




    public String getName() {
        return name;
    }



    public void setCode(Integer code) {
        this.code = code;
    }


    public void setLabel(String label) {
        this.label = label;
    }

    public void setName(String name) {
        this.name = name;
    }


    public void setPriority(Integer priority) {


    }
}
