/*
 * Holds one post's six strings, any of which may be null, as it moves between the fetch service,
 * MainActivity's views and the saved history. It travels as a Parcelable in broadcast extras and
 * as Gson JSON in preferences, so both formats depend on this field set.
 */
package com.elnerio.tiksaver;

import android.os.Parcel;
import android.os.Parcelable;

public class TiktokPost implements Parcelable {

    /**
     * The post URL's last path segment; it is also the base name of the saved file.
     */
    private String id;
    private String userName;
    private String caption;
    private String thumbnail;
    private String downloadUrl;
    private String originalUrl;

    /**
     * All other fields stay null; the adapter treats a post whose id is "add" as a banner row.
     */
    public TiktokPost(String id) {
        this.id = id;
    }

    public TiktokPost(String id, String userName, String caption, String thumbnail, String downloadUrl, String originalUrl) {
        this.id = id;
        this.userName = userName;
        this.caption = caption;
        this.thumbnail = thumbnail;
        this.downloadUrl = downloadUrl;
        this.originalUrl = originalUrl;
    }

    public static final Creator<TiktokPost> CREATOR = new Creator<TiktokPost>() {
        @Override
        public TiktokPost createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow writeToParcel's order;
            // adding or reordering a field means changing both places.
            return new TiktokPost(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public TiktokPost[] newArray(int size) {
            return new TiktokPost[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(userName);
        dest.writeString(caption);
        dest.writeString(thumbnail);
        dest.writeString(downloadUrl);
        dest.writeString(originalUrl);
    }

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getCaption() {
        return caption;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }
}
