/*
 * Stand-in for the chat UI library tz.co.hosannahighertech.messagekit, which no package registry
 * serves: only the members that the app calls, written from its callers.
 */
package tz.co.hosannahighertech.messagekit.commons;

import android.widget.ImageView;

/** Loads an avatar URL into a view. */
public interface ImageLoader {
    void loadImage(ImageView imageView, String url, Object payload);
}
