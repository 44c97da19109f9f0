/*
 * List adapter that, after SimpleCursorAdapter binds a contact row, picks that row's thumbnail.
 * When the bound view has no image yet, the row's displayed name is looked up in the shared
 * internalContact lists under SoftphoneDialog.contactsem to choose a fixed icon for selected,
 * group or skill entries, a remote profile picture loaded with Picasso, or a blank picture indexed
 * by the name's character sum. When an image is already present it is redrawn as an oval through a
 * throwaway RoundedImageView. The one and two fields are scratch references overwritten on every
 * getView call.
 */
package com.elronix.softphonelib;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import dialog.SoftphoneDialog;

public class ExtendedCursorAdapter extends SimpleCursorAdapter
{
	Context localContext; 
	ImageView one = null;
	TextView two = null;
	public ExtendedCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) 
	{ 
		super(context, layout, c, from, to, flags); 
		this.localContext=context;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view;

		view = super.getView(position, convertView, parent);

		// The row layout must contain contact_thumbnail; a null here would throw at getDrawable.
		one = (ImageView)view.findViewById(R.id.contact_thumbnail); 

		if (one.getDrawable() == null)
		{
			// picnum codes: -2 selected, -3 group, -4 skill, -1 default round icon, and any value
			// of zero or more picks a blank picture by name.
			int	picnum = -1;
			String Url = null;
			Drawable mIcon = null;

			two = (TextView)view.findViewById(R.id.text_name);
			if (two != null)
			{
				String name = two.getText().toString(); 
				picnum = getIntPic(two.getText().toString());
				
				try
				{
					int	 i=0;

					// When no permit is free the lookup is skipped instead of waiting, and the row
					// keeps its name-based picnum with no remote URL.
					if (SoftphoneDialog.contactsem.availablePermits()>0)
					{
						SoftphoneDialog.contactsem.acquire();
						
						if (SoftphoneDialog.internalContactIdx!=null)
						{
							int	size = SoftphoneDialog.internalContactIdx.size();
							// Only the first entry with the same display name counts; a selected
							// entry ("1") gives -2 and stops before the type checks, so it never
							// gets a URL.
							for (i=0; i<size; i++)
								if (SoftphoneDialog.internalContactNames.get(i).equals(name))
								{
									if (SoftphoneDialog.internalContactSelected.get(i).equals("1"))
									{
										picnum = -2;
										break;
									}
									if (SoftphoneDialog.internalContactType.get(i).equals(SoftPhoneApplication.TYPE_GROUP))
									{
										picnum = -3;
									}
									else if (SoftphoneDialog.internalContactType.get(i).equals(SoftPhoneApplication.TYPE_SKILL))
									{
										picnum = -4;
									}
									// Group and skill entries also build a URL, but their negative
									// codes pick the fixed icon below, so only self and extension
									// rows, which keep a non-negative picnum, load a remote
									// picture; any other type falls back to -1.
									if (SoftphoneDialog.internalContactType.get(i).equals(SoftPhoneApplication.TYPE_SELF)||
									    SoftphoneDialog.internalContactType.get(i).equals(SoftPhoneApplication.TYPE_EXTN)||
									    SoftphoneDialog.internalContactType.get(i).equals(SoftPhoneApplication.TYPE_GROUP)||
									    SoftphoneDialog.internalContactType.get(i).equals(SoftPhoneApplication.TYPE_SKILL))
									{
										// Built only with picture support on and a picture name
										// longer than one character; the URL is https, the
										// address, then the address up to its first dot as a path
										// segment, then user_profiles and the picture name.
										if (SoftPhoneApplication.bContactPicSupport && 
										   SoftphoneDialog.internalContactPics.get(i).length()>1)
										{
											Url = SoftPhoneApplication.getAppContext().getIpAddr1();
											int idx = Url.indexOf('.');
											if (idx!=-1)
											{
												String prefix = Url.substring(0, idx);
												Url = "https://"+SoftPhoneApplication.getAppContext().getIpAddr1()+"/"+prefix+"/user_profiles/"+SoftphoneDialog.internalContactPics.get(i);
											}
										}
									}
									else
									{
										picnum = -1;
									}
									break;
								}
						}
						// Released only inside the branch that acquired it.
						SoftphoneDialog.contactsem.release();
					}			
				}
				catch (InterruptedException ex)
				{
					Log.e("EXT","Sema exception");
				}
			}
			
			if (picnum==-2)
			{
				one.setImageDrawable(SoftPhoneActivity.rivBlankS.getDrawable());
			}
			else if (picnum==-3)
			{
				one.setImageDrawable(SoftPhoneActivity.rivBlankGr.getDrawable());
			}
			else if (picnum==-4)
			{
				one.setImageDrawable(SoftPhoneActivity.rivBlankSk.getDrawable());
			}
			else if (picnum==-1)
			{
				one.setImageDrawable(SoftPhoneActivity.rivRound.getDrawable());
			}
			else
			{
				if (Url==null)
				{
					// Example: "Al Bo" sums 65+108+66+111 = 350 with the space skipped; the
					// remainder by rivNum selects the case, and any remainder of 6 or more uses
					// rivBlank6.
					picnum = picnum%SoftPhoneActivity.rivNum;
					switch (picnum)
					{
					case 0: one.setImageDrawable(SoftPhoneActivity.rivBlank0.getDrawable());break;
					case 1: one.setImageDrawable(SoftPhoneActivity.rivBlank1.getDrawable());break;
					case 2: one.setImageDrawable(SoftPhoneActivity.rivBlank2.getDrawable());break;
					case 3: one.setImageDrawable(SoftPhoneActivity.rivBlank3.getDrawable());break;
					case 4: one.setImageDrawable(SoftPhoneActivity.rivBlank4.getDrawable());break;
					case 5: one.setImageDrawable(SoftPhoneActivity.rivBlank5.getDrawable());break;
					default: one.setImageDrawable(SoftPhoneActivity.rivBlank6.getDrawable());break;
					}
				}
				else
				{
					// Picasso fills the view asynchronously; the cast requires the thumbnail in
					// the layout to be the messagekit RoundedImageView, and setCorners receives
					// the dimension resource ids.
					Picasso.get().load(Url).into(one);
					tz.co.hosannahighertech.messagekit.utils.RoundedImageView cur = (tz.co.hosannahighertech.messagekit.utils.RoundedImageView)one;
					cur.setCorners(R.dimen.message_bubble_corners_radius, R.dimen.message_bubble_corners_radius, R.dimen.message_bubble_corners_radius, R.dimen.message_bubble_corners_radius);
				}
			}
		}
		else
		{
			// An image is already present: a temporary RoundedImageView set to oval is given it,
			// and the drawable it produces replaces the original so the thumbnail is drawn as a
			// circle.
			Drawable mIcon = one.getDrawable();
			RoundedImageView rivMask = new RoundedImageView(SoftPhoneApplication.getAppContext());
			rivMask.setScaleType(ImageView.ScaleType.CENTER_CROP);
			rivMask.setCornerRadius(10.0F);
			rivMask.setBorderWidth(0.0F);
			rivMask.setBorderColor(Color.DKGRAY);
			rivMask.mutateBackground(true);
			rivMask.setImageDrawable(mIcon);
			rivMask.setOval(true);
			one.setImageDrawable(rivMask.getDrawable());
		}
		return view;
	} 

	/**
	 * Sums the character codes of the name, skipping spaces; an empty name gives 0.
	 * FavouriteDetailsFragment uses the same sum, so a name gets the same index modulo rivNum in
	 * both places.
	 */
	private int getIntPic(String name)
	{
		int i=0, accum=0, length=name.length();
		char c;
		for (i=0; i<length; i++)
		{
			c = name.charAt(i);
			if (c!=' ')
				accum += (int)c;
		}
		return accum;
	}

}
