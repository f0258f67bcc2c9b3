/*
 * Turns a list of strings into list rows, picking one of three row layouts by the type value and
 * restyling each row's background as it is bound. getView inflates a layout only when no recycled
 * view is given and caches its child views in a holder stored as the view's tag. Backgrounds are
 * then applied in order: default blue, none for type 5, the custom resource, purple for the
 * selected position, and red for the go-back position, so a later match overrides an earlier one.
 * The setters never call notifyDataSetChanged, so callers refresh the list themselves, and type
 * should be set before rows are built because recycled rows keep their first layout.
 */
package com.calretro.busquerysystemsyd.adaptor;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquerysystemsyd.FontFace;
import com.calretro.busquerysystemsyd.R;

import java.util.ArrayList;

public class AdaptorStopScheduleChoiceOne extends BaseAdapter{
	Activity 		activity 	= null;
	
	public ArrayList<String> text 		= null;
	
	String mLanguage = null;
	Context mContext = null;
	
	/**
	 * Holds a drawable resource id passed to getDrawable, not a color value; null keeps the
	 * default blue background.
	 */
	Integer backgroundColor = null;
	/**
	 * -1 means no row is highlighted; goBackIndex uses the same rule.
	 */
	int selectedIndex = -1;
	int type = 0;
	int goBackIndex	= -1;
	boolean bShowFontFace = false;
	
	public AdaptorStopScheduleChoiceOne(Activity activity, Context context, ArrayList<String> text, String lang) {
		super();
		
		this.activity 	= activity;
		this.text 		= text;
		this.mLanguage	= lang;
		this.mContext	= context;
		selectedIndex	= -1;
	}
	
	public void setShowFontFace(boolean bVal) {
		bShowFontFace = bVal;
	}
	
	public void setType(int val) {
		type = val;
	}
	
	public void setBackgroundColor(Integer backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
		
	public void setSelectedIndex(int val) {
		selectedIndex = val;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public void setGoBackIndex(int val) {
		goBackIndex = val;
	}
	
	public void setData(ArrayList<String> data) {
		text = data;
	}
	
	@Override
	public int getCount() {
		return text.size();
	}

	@Override
	public Object getItem(int position) {
		return text.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
				
		if (convertView == null) {
			LayoutInflater inflator = activity.getLayoutInflater();
			
			// Only types 1 and 2 have their own layouts; every other value, including 5, uses the
			// default one, so every layout must contain the ids looked up below.
			if (type == 1) {
				convertView = inflator.inflate( R.layout.adaptor_stringlist, null);
			}
			else if (type == 2) {
				convertView = inflator.inflate( R.layout.adaptor_stopschedulechoiceoneseq, null);
			}
			else {
				convertView = inflator.inflate( R.layout.adaptor_stopschedulechoiceone, null);
			}
			
			viewHolder = new ViewHolder();		
			
			viewHolder.mText = (TextView) convertView.findViewById(R.id.tvAdaptorStopScheduleChoiceOne);	
			viewHolder.mllText = (LinearLayout) convertView.findViewById(R.id.llAdaptorStopScheduleChoiceOne);
			
			// mSeq is looked up only for type 2 and stays null otherwise, which is why it is only
			// touched under type 2.
			if (type == 2) {
				viewHolder.mSeq = (TextView) convertView.findViewById(R.id.tvAdaptorStopScheduleChoiceOneSeq);	
			}
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
			
		viewHolder.mllText.setBackground( activity.getResources().getDrawable(R.drawable.gradientbuttonblue));
		  
		// Any failure while loading a drawable is swallowed, leaving the row with whatever
		// background was set last.
		try {
			if( type == 5) { 
				viewHolder.mllText.setBackground (null);
			  	
			}
		  
			if (backgroundColor != null) {
				viewHolder.mllText.setBackground( activity.getResources().getDrawable( backgroundColor));
			}
		  
			if (selectedIndex != -1 && selectedIndex == position) {
				viewHolder.mllText.setBackground( activity.getResources().getDrawable(R.drawable.gradientbuttonpurple));
			}
		  
			if (goBackIndex != -1 && goBackIndex == position) {
				viewHolder.mllText.setBackground( activity.getResources().getDrawable(R.drawable.gradientbuttonred));
			}
		} catch (Exception e) {}
		
		
		String text = this.text.get(position);
		
		if (type == 2) {
			viewHolder.mSeq.setVisibility( View.VISIBLE);
			// The sequence number is 1-based, so position 0 shows "1".
			viewHolder.mSeq.setText( "" + (position+1));
		}
		
		// In type 2 a string ending in "E" is shown as "-" instead of its text.
		if (type == 2 && text.endsWith("E")) {
			viewHolder.mText.setText( "-");
		}
		else
			if( type == 5 ) {
				// Type 5 entries are rendered as HTML markup rather than plain text.
				viewHolder.mText.setText( Html.fromHtml(text));
			}
			else {
				viewHolder.mText.setText( text);
		}
		  
		  if (bShowFontFace) {
			  FontFace.setFont(mContext, viewHolder.mText, position);
		  }
		  
		  // Text size is reset on every bind, so recycled rows never keep a size from an earlier
		  // row.
		  viewHolder.mText.setTextSize( TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_large_material ));
		
		return convertView;
	}	 	
	private class ViewHolder {
		TextView 			mText;
		TextView 			mSeq;
		LinearLayout 		mllText;
	}
}
