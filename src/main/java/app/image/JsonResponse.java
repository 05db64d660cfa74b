/*
 * Wraps one raw server response string, set after a request and read back for parsing.
 */
package app.image;

import java.io.Serializable;

/**
 * Holds one server response string.
 */
public class JsonResponse implements Serializable {
    String response;

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
