/*
 * Inflates a layout with hour and minute texts and their labels into this LinearLayout, and
 * applies the FontLoader typeface 1 to all four. It fills them either from a count of seconds or
 * from hours and minutes. Clicks on the whole view go to clickListener, with this view as the
 * source.
 */
package com.lemon.sweetcandy.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lemon.sweetcandy.R;

/**
 * Shows a time span as hours and minutes.
 */
public class DxDigitalTimeDisplay extends LinearLayout implements OnClickListener{

	/**
	 * These views are assigned in onFinishInflate, which the one-argument constructor calls. The
	 * setters below need them set.
	 */
	private TextView hoursText;
	private TextView hoursLabelText;
	private TextView minutesText;
	private TextView minutesLabelText;
	
	//Receives clicks on this view.
	public OnClickListener clickListener = null;
			
	/**
	 * Used when the view is created in code.
	 */
	public DxDigitalTimeDisplay(Context context) {
		super(context);
		initViews();
		// Built in code, the display is not inflated, so the views are looked up here.
		onFinishInflate();
	}

	public DxDigitalTimeDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	private void initViews() {
		inflate(getContext(), R.layout.lock_screen_digital_time_display, this);
	}
	
	/**
	 * Leftover seconds are dropped. Example: 3725 seconds gives 1 hour with 125 seconds left,
	 * which makes 2 minutes, so it shows 1 and 2.
	 */
	public void setTotalSeconds(int timeInSeconds){
		int hrs = 0;
		int mins = 0;
		
		if(timeInSeconds >= 3600){
			hrs = timeInSeconds / 3600;
			timeInSeconds -= hrs*3600;
		}
		if(timeInSeconds >= 60){
			mins = timeInSeconds / 60;
		}
		
		setHoursAndMinutes(hrs, mins);
	}
	
	public void setHoursAndMinutes(int hours, int minutes){
		// Hours are capped at 999, and from 100 hours up the minutes are shown as 0. Example: 150
		// hours 30 minutes shows 150 and 0.
		if(hours > 999)
			hours = 999;
		
		if(hours >= 100)
			minutes = 0;
	
        hoursText.setText(String.valueOf(hours));      
        minutesText.setText(String.valueOf(minutes));        
	}
	
	@Override
	public void onClick(View v) {
		if(clickListener != null){
			// Passes this view rather than v, so listeners always see the display as the source.
			clickListener.onClick(this);
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		setOnClickListener(this);

        hoursText = (TextView) findViewById(R.id.digital_time_text_hours);
        hoursText.setTypeface(FontLoader.getTypeface(getContext(), 1));        
        hoursLabelText = (TextView) findViewById(R.id.digital_time_text_hours_lable);
        hoursLabelText.setTypeface(FontLoader.getTypeface(getContext(), 1)); 
        
        minutesText = (TextView) findViewById(R.id.digital_time_text_minutes);
        minutesText.setTypeface(FontLoader.getTypeface(getContext(), 1));  
        minutesLabelText = (TextView) findViewById(R.id.digital_time_text_minutes_lable);
        minutesLabelText.setTypeface(FontLoader.getTypeface(getContext(), 1)); 
        
        setClickable(true);
        setFocusable(true);
        // Children cannot take focus, so the whole display is focused and clicked as one unit.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
	}
	
	public void setTextColor(int color){
		hoursText.setTextColor(color);
		hoursLabelText.setTextColor(color);
		minutesText.setTextColor(color);
		minutesLabelText.setTextColor(color);
	}
}
