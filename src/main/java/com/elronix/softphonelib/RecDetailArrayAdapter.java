/*
 * Shows a three-row detail list for one record, one row per position: position 0 carries a call
 * icon, 1 an add icon and 2 a bin icon beside the item's text. Items containing a run of ten zeros
 * are shown differently: the first two rows are hidden and the third shows the localized unknown
 * message.
 */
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

public class RecDetailArrayAdapter extends ArrayAdapter<String>
{
	public RecDetailArrayAdapter(Context context, int resource, ArrayList<String> list) 
	{
	    super(context, resource, list);
	}
	
	/**
	 * Rows are recycled: a new row is inflated and its two views cached in a ViewHolder tag, while
	 * a reused row reads the cached views back.
	 */
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) 
	{
		View v = null;
		ViewHolder viewHolder;
        String path = getItem(pos);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) 
        {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            v = inflater.inflate(R.layout.details_list_item, parent, false);
            viewHolder.number = (TextView) v.findViewById(R.id.phone_number);
            viewHolder.icon = (ImageView) v.findViewById(R.id.call_symbol);
            v.setTag(viewHolder);
        }
        else 
        {
        	viewHolder = (ViewHolder) convertView.getTag();
        	v = convertView;
        }

		// Save the record number and set default pics
		if (path.contains("0000000000") == true)
		{
			// The position, not the item text, picks each row's icon and visibility, so the
			// adapter expects exactly three items in this order.
			switch (pos)
			{
				case 0:
					viewHolder.number.setVisibility(View.GONE);
		            viewHolder.icon.setVisibility(View.GONE);
					
					break;
					
				case 1:
					viewHolder.number.setVisibility(View.GONE);
		            viewHolder.icon.setVisibility(View.GONE);
		            
		            break;
				
				case 2:
					viewHolder.number.setText(getContext().getResources().getString(R.string.unknown_msg));
		            viewHolder.icon.setImageBitmap(BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.bin_icon));					
			}
		}
		else
		{
			viewHolder.number.setText(path);

			// Adjust icon based on callback type
			switch (pos)
			{
				case 0:
					viewHolder.icon.setImageBitmap(BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.phone_icon));
					
					break;
					
				case 1:
			        viewHolder.icon.setImageBitmap(BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.add_icon));
	  	
			        break;
				
				case 2:
			        viewHolder.icon.setImageBitmap(BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.bin_icon));
				
			        break;
			}
		}

		return v;
	}

	// ViewHolder pattern for array adapter performance improvement
	private static class ViewHolder 
    {
        /**
         * Cached views of one row, found once at inflation time.
         */
        TextView number;
        ImageView icon;
    }
}
