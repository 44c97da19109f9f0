/*
 * Gives the conversation-list screens their shared setup: onCreate builds an ImageLoader that
 * fetches each avatar URL into its view with Picasso. Subclasses create dialogsAdapter and handle
 * a tap on a dialog. A long press is accepted and does nothing.
 */
package com.tz.co.hosannahighertech.messagekit.sample.features.demo;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.tz.co.hosannahighertech.messagekit.sample.common.data.model.Dialog;

import tz.co.hosannahighertech.messagekit.commons.ImageLoader;
import tz.co.hosannahighertech.messagekit.dialogs.DialogsListAdapter;

/**
 * Base of the conversation list: the avatar loader and the list's adapter.
 */
public abstract class DemoDialogsActivity extends AppCompatActivity
        implements DialogsListAdapter.OnDialogClickListener<Dialog>,
        DialogsListAdapter.OnDialogLongClickListener<Dialog> {

    protected ImageLoader imageLoader;
    /**
     * Left null here; a subclass must create it after super.onCreate has set imageLoader, if the
     * adapter is to draw avatars.
     */
    protected DialogsListAdapter<Dialog> dialogsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String url, Object payload) {
                // The payload argument is not looked at; each call starts a new Picasso request
                // into the given view.
                Picasso.get().load(url).into(imageView);
            }
        };
    }

    @Override
    public void onDialogLongClick(Dialog dialog) {
    }
}
