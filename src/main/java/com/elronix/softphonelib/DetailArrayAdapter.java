package com.elronix.softphonelib;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the numbers of one contact or user, each with a call symbol. A tap is handled by the
 * list's listener, which dials the number.
 */
public class DetailArrayAdapter extends ArrayAdapter<String> {
    private final int resource;

    public DetailArrayAdapter(Context context, int resource, ArrayList<String> list) {
        super(context, resource, list);
        this.resource = resource;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            ((ImageView) v.findViewById(R.id.call_symbol)).setImageBitmap(
                    BitmapFactory.decodeResource(getContext().getResources(), R.drawable.phone_icon));
        }
        ((TextView) v.findViewById(R.id.phone_number)).setText(getItem(pos));
        return v;
    }
}
