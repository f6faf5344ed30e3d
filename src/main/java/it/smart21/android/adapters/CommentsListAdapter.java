package it.smart21.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import it.smart21.android.R;
import it.smart21.android.model.Comment;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import java.util.List;
import java.util.Locale;

/**
 *  
 * CommentsListAdapter Custom ArrayAdapter<Comment>
 * the adapter is in charge of enumerate comments  
 *           
 */
public class CommentsListAdapter extends ArrayAdapter<Comment> {
	private static final String TAG = "CommentsListAdapter";
	
    public CommentsListAdapter(Context context, int textViewResourceId, List<Comment> objects) {
		super(context, textViewResourceId, objects);	
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
	    ViewHolder holder = null;
	    
	    if (convertView == null) {
	        LayoutInflater layoutInflater = (LayoutInflater)getContext()
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = layoutInflater.inflate(R.layout.comment_list_row, null);
	        holder = new ViewHolder();
	        holder.ivCreatedBy = (ImageView)convertView.findViewById(R.id.ivCreatedBy);
	        holder.tvCreatedBy = (TextView)convertView.findViewById(R.id.tvCreatedBy);
	        holder.tvText = (TextView)convertView.findViewById(R.id.tvText);
	        holder.tvCreatedOn = (TextView)convertView.findViewById(R.id.tvCreatedOn);
	        convertView.setTag(holder);
	    } 
	    else {
	        holder = (ViewHolder)convertView.getTag();
	    }
	     
	    Comment comment = getItem(position);
	
	    // Setting and configuring the user photo (avatar) 
	    // set tag of ivCreatedBy by the name of the user that created the comment
	    // and set the click listener to show the user detail activity
	    holder.ivCreatedBy.setTag(comment.getCreatedBy());
	    holder.ivCreatedBy.setOnClickListener(ivCreatedByClickListener);
	    
	    holder.tvCreatedBy.setText(comment.getCreatedBy());
	    // The listener reads the username back from the displayed text, so the text must stay the
	    // bare username.
	    holder.tvCreatedBy.setOnClickListener(tvCreatedByClickListener);
	    
	    holder.tvText.setText(comment.getText());
	
	    // Setting and configuring the "... seconds ago"
	    // ---------------------------------------------------------------------
	    // A comment without id has not been stored on the server yet,
	    // so the message "is sending..." is shown for it
	    if (comment.getId().equals("")) {
	    	String lblSendingComment = getContext().getResources().getString(R.string.labelSendingComment);
	    	holder.tvCreatedOn.setText(lblSendingComment);
	    	holder.tvCreatedOn.setVisibility(View.VISIBLE);	 
	    } 
	    else {
	    	// The date is parsed with Locale.US so English day and month names parse on any device
	    	// locale. Failure of any kind, including a null or malformed date, lands in the catch.
	    	try {
	    		String elapsedTime = FUtils.elapsedTime(
	    				FUtils.convertStringToDate(comment.getCreatedOn(), "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US),  1000L);
	    		holder.tvCreatedOn.setText(elapsedTime);
	    		holder.tvCreatedOn.setVisibility(View.VISIBLE);	 
	    	} catch (Exception e ) {
	    		// INVISIBLE keeps the label's space in the row. Visibility is set on every path
	    		// because rows are recycled.
	    		holder.tvCreatedOn.setVisibility(View.INVISIBLE);	 
	    	}
	    }
	
	    // Configure the photo image
	    // set where to find user image (id) and loading with Aquery the image
	    String imgUserUrl = FUtils.getPathUserPhoto(comment.getCreatedBy(), getContext());
	    AQuery aq = new AQuery(convertView);
	    // The avatar is cached in memory but not on disk, with no target width, fallback, preset
	    // or animation. Ratio 1.0 makes the view's height equal its width.
	    aq.id(R.id.ivCreatedBy).image(imgUserUrl, true, false, 0, 0, null, 0, 1.0F); 
	
	    return convertView;
	}
	
	/**
	 * addComment
	 * @param comment
	 */
	public void addComment(Comment comment){
		Log.d(TAG, "addComment");
		// The comment is appended at the end of the list. ArrayAdapter's change notification
		// refreshes the view.
		add(comment);
	}
	
	/**
	 * Add a click listener for (ivCreatedByClickListener) for the method showUserDetail()
	 * The image user photo has a TAG username user, when clicked, display the user info activity  
	 * whose class is obtained at runtime from MyApplication
	 */
    public View.OnClickListener ivCreatedByClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        		Log.d(TAG, "ivCreatorByClickListener");
        		// Relies on getView having stored the username as this view's tag. A null tag
        		// throws here.
        		String username = v.getTag().toString();    
            showUserDetail(username);
        }
    };
    
    /**
     * Add a click listener for (tvCreatedByClickListener) for the method showUserDetail()
     * The text view has a username user as text, when clicked, display the user info activity  
     * whose class is obtained at runtime from MyApplication
     */
    public View.OnClickListener tvCreatedByClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        		Log.d(TAG, "tvCreatorByClickListener");
        		String username = ((TextView)v).getText().toString();
            showUserDetail(username);
        }
    };
    
	private void showUserDetail(String username){
		// The adapter must have been built with a Context that is a MyApplication instance. Any
		// other Context makes this cast throw.
		MyApplication mApp = (MyApplication)getContext();
		Class<?> UserInfoClass = mApp.getUserInfoActivityClass();
		  
	    Intent intent = new Intent(getContext(), UserInfoClass);
	    intent.putExtra("username", username);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    getContext().startActivity(intent);
	}
	
	private class ViewHolder {
        public ImageView 	ivCreatedBy;
        public TextView    	tvCreatedBy;
        public TextView    	tvText;
        public TextView    	tvCreatedOn;
    }
}
