/*
 * Forwards each call to an Android JsonReader over the given reader. Calls must follow the JSON's
 * structure; JsonReader throws when, for example, nextName is called where a value stands.
 */
package com.telvarix.vsetv.android;

import android.util.JsonReader;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads a JSON response token by token.
 */
public final class ResponseReader implements Closeable {
    private final JsonReader reader;

    public ResponseReader(Reader in) {
        reader = new JsonReader(in);
    }

    public void beginObject() throws IOException {
        reader.beginObject();
    }

    public void endObject() throws IOException {
        reader.endObject();
    }

    public void beginArray() throws IOException {
        reader.beginArray();
    }

    public void endArray() throws IOException {
        reader.endArray();
    }

    public boolean hasNext() throws IOException {
        return reader.hasNext();
    }

    public String nextName() throws IOException {
        return reader.nextName();
    }

    public String nextString() throws IOException {
        // A number is returned as its text as well, which lets steps read numeric ids as strings.
        return reader.nextString();
    }

    public void skipValue() throws IOException {
        reader.skipValue();
    }

    @Override
    public void close() throws IOException {
        // Closes the underlying reader too.
        reader.close();
    }
}
