package app.image;

import android.net.Uri;

import java.io.Serializable;

/**
 * One image row of the media store: id, display name, size in bytes and content Uri. Uri is not
 * Serializable, so it is transient and reads null after deserialization.
 */
public class MediaItem implements Serializable {
    long id;
    String name;
    int size;
    transient Uri uri;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
