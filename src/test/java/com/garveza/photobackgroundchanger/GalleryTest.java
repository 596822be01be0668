/*
 * Checks that a Gallery comes back whole from a Parcel. index and selected are set after
 * construction, and CREATOR must restore them along with the four constructor values.
 */
package com.garveza.photobackgroundchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Test
    public void comesBackFromParcelWithEveryField() {
        Gallery gallery = new Gallery("beach", Uri.parse("content://media/external/images/media/7"),
                "/thumbs/7.jpg", "Camera");
        gallery.index = 3;
        gallery.selected = true;
        Parcel parcel = Parcel.obtain();
        gallery.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at the first value written.
        parcel.setDataPosition(0);

        Gallery copy = Gallery.CREATOR.createFromParcel(parcel);

        assertEquals(3, copy.index);
        assertEquals("beach", copy.title);
        assertEquals(gallery.imageUri, copy.getUri());
        assertEquals("/thumbs/7.jpg", copy.thumbnailPath);
        assertTrue(copy.selected);
        assertEquals("Camera", copy.folderName);
    }
}
