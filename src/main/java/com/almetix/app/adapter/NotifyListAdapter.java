/*
 * Turns a list of NotificationItem objects into list rows, each showing the sender's photo, a
 * one-line message and a relative time. getView inflates the row layout only when no recycled view
 * is offered, caches its children in a NotifyViewHolder stored as the view's tag, and rebinds them
 * on every call. The message is the sender's full name in bold black, followed by a localized
 * phrase chosen from the item's type and postType. Tapping the sender photo opens ProfileActivity
 * for that sender, and finds the item through a position tag refreshed on every bind.
 */
package com.almetix.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almetix.app.ProfileActivity;
import com.almetix.app.R;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.NotificationItem;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

/**
 * Backed directly by the list given to the constructor, which is stored as a reference and not
 * copied, so a caller that changes the list must call notifyDataSetChanged for the rows to follow.
 */
public final class NotifyListAdapter extends BaseAdapter implements ApiUrls
{
	private Activity activity;
	/**
	 * Created lazily on the first getView call from the activity's layout inflater service, then
	 * reused for every later row.
	 */
	private LayoutInflater inflater;
	private List<NotificationItem> notifications;
	/**
	 * Taken from the App singleton when the adapter is built; getView fetches it again if it is
	 * null at bind time.
	 */
	ImageLoader imageLoader = App.getInstance().getImageLoader();
	
	public NotifyListAdapter(Activity activity,
            List<NotificationItem> notifications) 
	{
		this.activity = activity;
        this.notifications = notifications;
	}

	@Override
	public int getCount() 
	{
		return this.notifications.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return this.notifications.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The position doubles as the id, so ids do not stay stable when items are inserted or
		// removed.
		return position;
	}
	
	/**
	 * Holds the row's child views so a recycled row is rebound without repeating the findViewById
	 * lookups.
	 */
	static final class NotifyViewHolder
	{
		public ImageView authorImage;
		public TextView title;
		public TextView timeAgo;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		
		NotifyViewHolder holder = null;
		if (inflater == null)
		{
			inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// The click listener is attached here, once per inflated row, and then serves every item
		// that the row later shows.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.notify_list_row, null);
			holder = new NotifyViewHolder();
			holder.authorImage = (ImageView) convertView.findViewById(R.id.notifyAuthor);
			holder.title = (TextView) convertView.findViewById(R.id.notifyTitle);					
			holder.timeAgo = (TextView) convertView.findViewById(R.id.notifyTimeAgo);
			convertView.setTag(holder);
			
			holder.authorImage.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	// The position comes from the view's tag, not from the enclosing parameter,
                	// because this listener outlives the bind that created it; after recycling,
                	// the tag holds the row's current position.
                	int position = (Integer)v.getTag();                
					NotificationItem notification = notifications.get(position);
					
	                Intent intent = new Intent(activity, ProfileActivity.class);
	                // The sender's id is passed to ProfileActivity under the profileId extra.
	                intent.putExtra("profileId", notification.fromUserId);	                
	                activity.startActivity(intent);
                }
            });	
		}
		else
		{
			// A recycled row carries the holder that was set as its tag when it was inflated.
			holder = (NotifyViewHolder) convertView.getTag();
		}
		
		if (imageLoader == null)
		{
			imageLoader = App.getInstance().getImageLoader();
		}

		// getting notification data for the row
		holder.title.setTag(position);
		holder.timeAgo.setTag(position);
		// This tag must be refreshed on every bind, since the photo click listener reads it to
		// find the tapped item.
		holder.authorImage.setTag(position);
		holder.authorImage.setTag(R.id.notifyAuthor, holder);	
		
		NotificationItem notification = notifications.get(position);
		
		// Branches are tested in order, so the combined type and postType cases must stay ahead of
		// the plain type checks. Type 0 with postType 1 uses the helpful-comment phrase, while
		// type 0 with any other postType uses the likes phrase. Types 3 and 7 share the
		// comment-added phrase, and types 4 and 8 share the reply phrase. Type 11 without postType
		// 1, and any type not listed, falls through to the follow phrase.
		SpannableStringBuilder str = null;
		if(notification.type == 0 && notification.postType == 1){
			
			str =  new SpannableStringBuilder(notification.fromUserFullName + " " + activity.getText(R.string.label_comment_helpful));
			if(notification.fromUserFullName!= null){
				// The span covers only the name, from 0 to its length: for the name "Ana" the
				// range is 0 to 3, which leaves the space and the phrase in the default style.
				// Exclusive-exclusive bounds keep text added at either edge out of the span.
				str.setSpan(new ForegroundColorSpan(Color.BLACK), 0, notification.fromUserFullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				str.setSpan(new StyleSpan(Typeface.BOLD), 0, notification.fromUserFullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	          }
		}else if(notification.type == 0){
			str =  new SpannableStringBuilder(notification.fromUserFullName + " " + activity.getText(R.string.label_likes_item));
			if(notification.fromUserFullName!= null){
				str.setSpan(new ForegroundColorSpan(Color.BLACK), 0, notification.fromUserFullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				str.setSpan(new StyleSpan(Typeface.BOLD), 0, notification.fromUserFullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	          }
		}else if(notification.type == 3 && notification.postType == 1){
			str =  new SpannableStringBuilder(notification.fromUserFullName + " " + activity.getText(R.string.label_answered_your_question));
			if(notification.fromUserFullName!= null){
				str.setSpan(new ForegroundColorSpan(Color.BLACK), 0, notification.fromUserFullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				str.setSpan(new StyleSpan(Typeface.BOLD), 0, notification.fromUserFullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	          }
		}else if(notification.type == 3){
			str =  new SpannableStringBuilder(notification.fromUserFullName + " " + activity.getText(R.string.label_comment_added));
			if(notification.fromUserFullName!= null){
				str.setSpan(new ForegroundColorSpan(Color.BLACK), 0, notification.fromUserFullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				str.setSpan(new StyleSpan(Typeface.BOLD), 0, notification.fromUserFullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	          }
		}else if(notification.type == 4){
			str =  new SpannableStringBuilder(notification.fromUserFullName + " " + activity.getText(R.string.label_comment_reply_added));
			if(notification.fromUserFullName!= null){
				str.setSpan(new ForegroundColorSpan(Color.BLACK), 0, notification.fromUserFullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				str.setSpan(new StyleSpan(Typeface.BOLD), 0, notification.fromUserFullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	          }
		}else if(notification.type == 6){
			str =  new SpannableStringBuilder(notification.fromUserFullName + " " + activity.getText(R.string.label_gift_added));
			if(notification.fromUserFullName!= null){
				str.setSpan(new ForegroundColorSpan(Color.BLACK), 0, notification.fromUserFullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				str.setSpan(new StyleSpan(Typeface.BOLD), 0, notification.fromUserFullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	          }
		}
		else if(notification.type == 7){
			str =  new SpannableStringBuilder(notification.fromUserFullName + " " + activity.getText(R.string.label_comment_added));
			if(notification.fromUserFullName!= null){
				str.setSpan(new ForegroundColorSpan(Color.BLACK), 0, notification.fromUserFullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				str.setSpan(new StyleSpan(Typeface.BOLD), 0, notification.fromUserFullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	          }
		}  
		else if(notification.type == 8){
			str =  new SpannableStringBuilder(notification.fromUserFullName + " " + activity.getText(R.string.label_comment_reply_added));
			if(notification.fromUserFullName!= null){
				str.setSpan(new ForegroundColorSpan(Color.BLACK), 0, notification.fromUserFullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				str.setSpan(new StyleSpan(Typeface.BOLD), 0, notification.fromUserFullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	          }
		}
		else if(notification.type == 9){
			str =  new SpannableStringBuilder(notification.fromUserFullName + " " + activity.getText(R.string.label_likes_image));
			if(notification.fromUserFullName!= null){
				str.setSpan(new ForegroundColorSpan(Color.BLACK), 0, notification.fromUserFullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				str.setSpan(new StyleSpan(Typeface.BOLD), 0, notification.fromUserFullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	          }
		}
		else if(notification.type == 10){
			str =  new SpannableStringBuilder(notification.fromUserFullName + " " + activity.getText(R.string.label_answer_also_added));
			if(notification.fromUserFullName!= null){
				str.setSpan(new ForegroundColorSpan(Color.BLACK), 0, notification.fromUserFullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				str.setSpan(new StyleSpan(Typeface.BOLD), 0, notification.fromUserFullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	          }
		}
		else if(notification.type == 11 && notification.postType == 1){
			str =  new SpannableStringBuilder(notification.fromUserFullName + " " + activity.getText(R.string.label_question_has_a_follower));
			if(notification.fromUserFullName!= null){
				str.setSpan(new ForegroundColorSpan(Color.BLACK), 0, notification.fromUserFullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				str.setSpan(new StyleSpan(Typeface.BOLD), 0, notification.fromUserFullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	          }
		}
		else {
			str =  new SpannableStringBuilder(notification.fromUserFullName + " " + activity.getText(R.string.label_follow_you));
			if(notification.fromUserFullName!= null){
				str.setSpan(new ForegroundColorSpan(Color.BLACK), 0, notification.fromUserFullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				str.setSpan(new StyleSpan(Typeface.BOLD), 0, notification.fromUserFullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	          }
		}
		
		// The TextView keeps the spans of the built string, so the name is shown in bold.
		holder.title.setText(str);
		if(notification.fromUserPhotoUrl != null){
			// A non-empty URL is fetched through the Volley ImageLoader, which shows the default
			// photo while loading and on error. An empty URL sets the default photo directly, so a
			// recycled row does not keep the previous sender's picture.
			if(notification.fromUserPhotoUrl.length() > 0)
			imageLoader.get(notification.fromUserPhotoUrl,	
			   ImageLoader.getImageListener(holder.authorImage,	
			R.drawable.profile_default_photo, R.drawable.profile_default_photo));
			else
			holder.authorImage.setImageResource(R.drawable.profile_default_photo);
		}
		
		// The timeAgo text is shown as stored on the item and is not recomputed here.
		holder.timeAgo.setText(notification.timeAgo);
		
		return convertView;
	}
}
