/*
 * Holds one entry of the recents list. Number, display time, numeric time, type and gName are
 * fixed when the entry is made; the name, photo and the row's thumbnail view can change
 * afterwards.
 */
package com.elronix.softphonelib;

import com.makeramen.roundedimageview.RoundedImageView;

/**
 * One call of the recents list. Types: 0 missed, 1 dialled, 2 incoming, 3 group pick-up.
 */
public class RecentCall {
    private String name;
    private final String number;
    private final String time;
    /**
     * The same moment as time, kept as a number rather than as display text.
     */
    private final long lTime;
    private final int type;
    private final String gName;
    private String photo;
    /**
     * A view, not image data: the entry keeps a reference to a list row's RoundedImageView.
     */
    private RoundedImageView photoThumb;

    public RecentCall(String name, String number, String time, long lTime, int type, String gName) {
        this.name = name;
        this.number = number;
        this.time = time;
        this.lTime = lTime;
        this.type = type;
        this.gName = gName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getTime() {
        return time;
    }

    public long getlTime() {
        return lTime;
    }

    public int getType() {
        return type;
    }

    public String getGName() {
        return gName;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public RoundedImageView getPhotoThumb() {
        return photoThumb;
    }

    /**
     * The stored view belongs to whichever row last set it; nothing here clears it.
     */
    public void setPhotoThumb(RoundedImageView photoThumb) {
        this.photoThumb = photoThumb;
    }
}
