/*
 * Holds one image entry (title, content Uri, thumbnail path, folder name, position and selection
 * flag) so it can be passed between components as a Parcelable or Serializable. The Parcel
 * constructor must read the fields in exactly the order writeToParcel writes them.
 */
package com.garveza.photobackgroundchanger;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Gallery implements Serializable, Parcelable {
    public int index;
    public String title;
    public Uri imageUri;
    public String thumbnailPath;
    public boolean selected;
    public String folderName;

    //constructor
    public Gallery(String title, Uri imageUri, String thumbnailPath, String folderName) {
        this.title = title;
        this.imageUri = imageUri;
        this.thumbnailPath = thumbnailPath;
        this.folderName = folderName;
    }

    public Gallery(Parcel in) {
        index = in.readInt();
        title = in.readString();
        imageUri = in.readParcelable(Uri.class.getClassLoader());
        thumbnailPath = in.readString();
        // selected travels as one byte: 1 for true, 0 for false.
        selected = in.readByte() != 0;
        folderName = in.readString();
    }

    public static final Creator<Gallery> CREATOR = new Creator<Gallery>() {
        @Override
        public Gallery createFromParcel(Parcel in) {
            return new Gallery(in);
        }

        @Override
        public Gallery[] newArray(int size) {
            return new Gallery[size];
        }
    };

    public Uri getUri() {
        return imageUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(title);
        // The Uri is written as a nested Parcelable and read back with Uri's class loader.
        dest.writeParcelable(imageUri, flags);
        dest.writeString(thumbnailPath);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeString(folderName);
    }
}
