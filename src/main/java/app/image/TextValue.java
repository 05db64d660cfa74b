/*
 * Serializable holder for one string: setValue changes it, while setNote discards its argument.
 */
package app.image;

import java.io.Serializable;

public class TextValue implements Serializable {
    String value;


    public String getValue() {
        return value;
    }


    public void setNote(String note) {


    }

    public void setValue(String value) {
        this.value = value;
    }


}
