package com.tz.co.hosannahighertech.messagekit.sample.features.demo;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.tz.co.hosannahighertech.messagekit.sample.common.data.model.Message;

import tz.co.hosannahighertech.messagekit.commons.ImageLoader;
import tz.co.hosannahighertech.messagekit.messages.MessagesListAdapter;

/**
 * Base of the conversation screens: the avatar loader, the conversation's device key and the
 * messages' adapter. All messages are loaded at once, so there is nothing more to load.
 */
public abstract class DemoMessagesActivity extends AppCompatActivity
        implements MessagesListAdapter.SelectionListener,
        MessagesListAdapter.OnLoadMoreListener {

    protected ImageLoader imageLoader;
    protected MessagesListAdapter<Message> messagesAdapter;
    protected String devNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String url, Object payload) {
                Picasso.get().load(url).into(imageView);
            }
        };
    }

    @Override
    public void onSelectionChanged(int count) {
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount) {
    }
}
