package app.image;

import java.io.Serializable;

/**
 * Serializable frame entry: the server's frame id, its file name and its encrypted URL path.
 */
public class FrameItem implements Serializable {
    int frameId;
    String frameName;
    String framePath;

    public int getFrameId() {
        return frameId;
    }

    public void setFrameId(int frameId) {
        this.frameId = frameId;
    }

    public String getFrameName() {
        return frameName;
    }

    public void setFrameName(String frameName) {
        this.frameName = frameName;
    }

    public String getFramePath() {
        return framePath;
    }

    public void setFramePath(String framePath) {
        this.framePath = framePath;
    }
}
