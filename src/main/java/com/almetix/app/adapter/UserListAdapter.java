/*
 * Binds UserProfile objects into rows that show a photo, a display name, an @username, a verified
 * badge and a follow button. Rows are recycled through a UserViewHolder kept as the view's tag,
 * and every bind refreshes the position and holder tags on the follow button. When an account is
 * signed in, tapping that button queues the request built by UserProfile.createFollowRequest on
 * the App request queue. It also restyles the button at once, without waiting for a response. The
 * button is hidden on the row of the signed-in account itself.
 */
package com.almetix.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.almetix.app.Alerts;
import com.almetix.app.R;
import com.almetix.app.app.App;
import com.almetix.app.chat.UserProfile;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

/**
 * List adapter for user rows with a follow toggle. Follow state is read from and written to the
 * shared UserProfile objects.
 */
public final class UserListAdapter extends BaseAdapter
{
	private Activity activity;
	private LayoutInflater inflater;
	private List<UserProfile> users;
	
	ImageLoader imageLoader = App.getInstance().getImageLoader();
	
	public UserListAdapter(Activity activity,
            List<UserProfile> users) 
	{
		this.activity = activity;
        this.users = users;
	}

	@Override
	public int getCount() 
	{
		return this.users.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return this.users.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	static final class UserViewHolder
	{
		public TextView username;
		public TextView fullName;
		public ImageView verifiedBadge;
		public Button followButton;
		public ImageView photo;
		public Boolean flag = false;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		
		UserViewHolder holder = null;
		if (inflater == null)
		{
			inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		UserProfile user;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.user_list_row, null);

			user = users.get(position);
							
			holder = new UserViewHolder();
			holder.photo = (ImageView) convertView.findViewById(R.id.personPhoto);
			holder.followButton = (Button) convertView.findViewById(R.id.personFollowBtn);
			holder.fullName = (TextView) convertView.findViewById(R.id.personFullName);
			holder.verifiedBadge = (ImageView) convertView.findViewById(R.id.verify_badge);			
			// The badge starts hidden, and its visibility is set for each user during binding.
			holder.verifiedBadge.setVisibility(View.GONE);
			holder.username = (TextView) convertView.findViewById(R.id.personUsername);
			holder.followButton.setOnClickListener(new OnClickListener() 
	        {
	        @Override
	        public void onClick(View v)
	        {
	        	// An accountId of 0 is treated as signed out: a login alert is shown, and no
	        	// request is sent and no local state changes.
	        	if(App.getInstance().accountId != 0) {
	        	
	        	// Position and holder are read from tags written on each bind, because this
	        	// listener is attached once per inflated row and the row may later show another
	        	// user.
	        	int position = (Integer)v.getTag();     
	        	UserViewHolder tappedHolder = (UserViewHolder) v.getTag(R.id.personFollowBtn);
                UserProfile tappedUser = users.get(position);	
                
                // send the follow request for the tapped user
                App.getInstance().addToRequestQueue(UserProfile.createFollowRequest(tappedUser));       
   
                // The button text and the flag are flipped from the state before the tap, as the
                // server toggles the follow.
                if (users.get(position).follow)
	            {
	            	tappedHolder.followButton.setText("Follow");
					tappedHolder.followButton.setTextColor(activity.getResources().getColor(R.color.white));
					tappedHolder.followButton.setBackgroundResource(R.drawable.button_pink);
	               
	            } else {
	                
	            	tappedHolder.followButton.setText("Following");
					tappedHolder.followButton.setTextColor(activity.getResources().getColor(R.color.black));
					tappedHolder.followButton.setBackgroundResource(R.drawable.button_white);
		            
	            }
                // The flag is flipped only after the styling above, because that styling depends
                // on the value the flag had before the tap.
                users.get(position).follow = !users.get(position).follow;
	        	}else
	        	{
	        		Alerts.showLoginAlert(activity, activity.getString(R.string.login_alert_follow));

	        	}
	        	}
	        });	
			holder.followButton.setTag(position);
			convertView.setTag(holder);
		}
		else
		{
			holder = (UserViewHolder) convertView.getTag();
		}
		
		// getting data for the row
		holder.followButton.setTag(position);
		holder.photo.setTag(position);		
		holder.followButton.setTag(R.id.personFollowBtn, holder);	
		
		
		// fullname
		user = users.get(position);
		
		// Only a non-null, empty full name falls back to the username: a fullName of "" with the
		// username "kim" shows "kim".
		if(user.fullName != null && user.fullName.length() == 0){
			holder.fullName.setText(user.username);
		}else{
			holder.fullName.setText(user.fullName);
		}
		
		// user name
		holder.username.setText("@"+user.username);
		// user photo
		if (imageLoader == null)
		{
			imageLoader = App.getInstance().getImageLoader();
		}
		
		if(users.get(position).id == App.getInstance().accountId)
		{
			holder.followButton.setVisibility(View.GONE);
		}else
		{
			holder.followButton.setVisibility(View.VISIBLE);
		}

		if(!users.get(position).isVerified()){
			holder.verifiedBadge.setVisibility(View.GONE);
	      }else{
	    	  holder.verifiedBadge.setVisibility(View.VISIBLE);
	      }
		
		// This check decides the button's final visibility. For other users, the style must mirror
		// the click handler: a follow value of true shows white "Following", and false shows pink
		// "Follow".
		if(App.getInstance().accountId == user.id)
		{
			holder.followButton.setVisibility(View.GONE);
		}else
		{
			if (users.get(position).follow)
	            {
					holder.followButton.setVisibility(View.VISIBLE);

	            	holder.followButton.setText("Following");
					holder.followButton.setTextColor(activity.getResources().getColor(R.color.black));
					holder.followButton.setBackgroundResource(R.drawable.button_white);
		            
	            }else{

					holder.followButton.setVisibility(View.VISIBLE);

		        	holder.followButton.setText("Follow");
					holder.followButton.setTextColor(activity.getResources().getColor(R.color.white));
					holder.followButton.setBackgroundResource(R.drawable.button_pink);
	            }
		}
		
		// Every branch sets an image, so a recycled row never keeps the previous user's photo. The
		// Volley listener shows the default photo while loading and on failure.
		if(user.lowPhotoUrl != null)
		{
			// A state other than 0 forces the default photo even when a URL is present.
			if(user.lowPhotoUrl.length() > 0 && user.state == 0)
			{
				imageLoader.get(user.lowPhotoUrl,
				ImageLoader.getImageListener(holder.photo,
				R.drawable.profile_default_photo, R.drawable.profile_default_photo));
			}
			else
			{
				holder.photo.setImageResource(R.drawable.profile_default_photo);
			}
		}
		else
		{
			holder.photo.setImageResource(R.drawable.profile_default_photo);
		}
		
		return convertView;
		}
	}
