package com.alrera.launcherpro;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * A contact shown in drawer search results; thumb is null when the contact has no photo.
 */
public class Contact
{
    public String name;
    public String id;
    public Bitmap thumb;

    public Contact(String name, String id)
    {
        this.name = name;
        this.id = id;
    }

    /**
     * Loads the thumbnail from its content uri; a photo that cannot be read leaves thumb null.
     */
    public void setThumb(ContentResolver cr, String thumbUri)
    {
        // try-with-resources closes the stream, even when decoding fails.
        try (InputStream in = cr.openInputStream(Uri.parse(thumbUri)))
        {
            thumb = BitmapFactory.decodeStream(in);
        }
        catch (IOException | SecurityException e)
        {
            e.printStackTrace();
        }
    }
}
