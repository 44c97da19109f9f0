/*
 * Binds each RecentCall to a recent-calls row showing name, time, a type icon and a photo. When
 * contact pictures are enabled, the call's number is looked up in SoftphoneDialog's contact lists
 * under the contactsem semaphore. On a match, the picture is fetched with Picasso from an HTTPS
 * path built from the first server address. Otherwise the record's own thumbnail is shown.
 */
package com.elronix.softphonelib;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import dialog.SoftphoneDialog;

import java.util.ArrayList;

public class RecentArrayAdapter extends ArrayAdapter<RecentCall>
{
	public RecentArrayAdapter(Context context, int resource, ArrayList<RecentCall> list) 
	{
	    super(context, resource, list);
	}
	
	/**
	 * Reuses convertView through the ViewHolder stored in its tag, inflating and caching the four
	 * views only for a new row.
	 */
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) 
	{
	    View v = null;
	    ViewHolder viewHolder;
	    RecentCall item = getItem(pos);
	    String pictureUrl = null;
	    
	    // Check if an existing view is being reused, otherwise inflate the view
	    if (convertView == null) 
	    {
	        viewHolder = new ViewHolder();
	        LayoutInflater inflater = LayoutInflater.from(getContext());
	        v = inflater.inflate(R.layout.recent_list_item, parent, false);
	        viewHolder.photo = (ImageView) v.findViewById(R.id.recent_thumbnail);
	        viewHolder.name = (TextView) v.findViewById(R.id.recent_name);
	        viewHolder.time = (TextView) v.findViewById(R.id.recent_time);
	        viewHolder.type = (ImageView) v.findViewById(R.id.recent_type);
	        v.setTag(viewHolder);
	    } 
	    else
	    {
	    	viewHolder = (ViewHolder) convertView.getTag();
	    	v = convertView;
	    }

	    // Save the record name, time, and thumbnail image and type
	    viewHolder.name.setText(item.getName());
	    viewHolder.time.setText(item.getTime());
	    
	    // See if this record matches a contact that has a photo and set if it exists and is enabled in the app
	    if (SoftPhoneApplication.bContactPicSupport && SoftphoneDialog.internalContactIdx != null)
	    {
	    	try
	    	{
	    		// The lookup is attempted only when a permit is free at that moment, so a busy
	    		// contact list skips the photo rather than blocking the list; the index list is
	    		// checked again after acquiring.
	    		if (SoftphoneDialog.contactsem.availablePermits() > 0)
	    		{
	    			SoftphoneDialog.contactsem.acquire();
	    			
		    		if (SoftphoneDialog.internalContactIdx != null)
		    		{
			    		// The loop is bounded by internalContactIdx but reads the extension and
			    		// picture lists at the same i, so the three lists must stay the same
			    		// length. A picture name must be longer than one character to count, and
			    		// the first match ends the search.
			    		int i, siz = SoftphoneDialog.internalContactIdx.size();
			    		for (i= 0; i < siz; i++)
			    		{
			    			if (SoftphoneDialog.internalContactExtns.get(i).equals(item.getNumber()) && SoftphoneDialog.internalContactPics.get(i).length() > 1)
			    			{    
			    	        	String s = SoftPhoneApplication.getAppContext().getIpAddr1();
			    	        	int j = s.indexOf('.');
			    	        	if (j != -1)
			    	        	{
			    	        		String s1 = s.substring(0, j);
			    	        		pictureUrl = "https://" + SoftPhoneApplication.getAppContext().getIpAddr1() + "/" + s1 + "/user_profiles/" + SoftphoneDialog.internalContactPics.get(i);
			    	                Picasso.get().load(pictureUrl).into(viewHolder.photo);
			    		            ((tz.co.hosannahighertech.messagekit.utils.RoundedImageView)viewHolder.photo).setCorners(R.dimen.message_bubble_corners_radius, R.dimen.message_bubble_corners_radius, R.dimen.message_bubble_corners_radius, R.dimen.message_bubble_corners_radius);
			    	        	}
			    	        	
			    				break;
			    			}
			    		}    			
		    		}

		    		SoftphoneDialog.contactsem.release();		    		
	    		}
	    	}
	    	catch (InterruptedException e)
	    	{
	    		// An interrupted acquire skips the lookup; pictureUrl stays null, so the fallback
	    		// below applies.
	    		Log.e("REC", "RecSema exception");
	    	}
	    }

	    if (pictureUrl == null)	            
   	    {
		    // Fall back to the record's own thumbnail; a reused row drops its earlier photo
		    Picasso.get().cancelRequest(viewHolder.photo);
		    RoundedImageView drawable = item.getPhotoThumb();
		    if (drawable != null)
		    	viewHolder.photo.setImageDrawable(drawable.getDrawable());
		    else
		    	viewHolder.photo.setImageDrawable(null);
   	    }

	    // Adjust image based on callback type
        switch (item.getType())
        {
           	case 0: 	//MISSED_TYPE
            	viewHolder.type.setImageDrawable(SoftPhoneApplication.getAppContext().getResources().getDrawable(R.drawable.gemist));
               	break;
                   
           	case 1:		//DIALED_TYPE:
            	viewHolder.type.setImageDrawable(SoftPhoneApplication.getAppContext().getResources().getDrawable(R.drawable.uitgaand));
               	break;
                   
           	case 2: 	//INCOMING_TYPE:
            	viewHolder.type.setImageDrawable(SoftPhoneApplication.getAppContext().getResources().getDrawable(R.drawable.inkomend));
               	break;
               
           	case 3: 	//GRPPICKUP_TYPE
            	viewHolder.type.setImageDrawable(SoftPhoneApplication.getAppContext().getResources().getDrawable(R.drawable.group));
            	// Group pickups replace the time set earlier with the group name and the time on
            	// two lines.
            	viewHolder.time.setText(item.getGName() + "\n" + item.getTime());
            	break;
        }

        return v;
	}

	  // Static inner class to hold references for performance improvement
	  private static class ViewHolder 
	  {
	    TextView name;
	    TextView time;
	    ImageView type;
	    ImageView photo;
	  }
}
