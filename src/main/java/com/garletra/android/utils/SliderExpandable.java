/*
 * Inflates the expand_slider layout into this LinearLayout and wires its header and expand button
 * to click listeners that receive this view and headerLayout2. An int state, starting at 0, is
 * read and written only through the static getState and setState, while setSliderMessage and
 * setSliderTitle set the header and title text.
 */
package com.garletra.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrotro.android.utils.R;

import unnamed.HeaderClickListener;
import unnamed.ExpandCollapseClickListener;

public class SliderExpandable extends LinearLayout {

	private int state = 0;
    
    public SliderExpandable(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	// Must come before initViews, which finds the inflated children; a layout without those
    	// ids makes initViews throw when it sets the listeners.
    	inflateLayout(context);
		initViews();
    }
    
    public SliderExpandable(Context context) {
    	super(context);
    	inflateLayout(context);
		initViews();
    }
    
    public static int getState(SliderExpandable slider) {
		return slider.state;
	}
    
    private void initViews() {
        RelativeLayout headerLayout1 = (RelativeLayout) this.findViewById(R.id.headerLayout1);
        LinearLayout headerLayout2 = (LinearLayout) this.findViewById(R.id.headerLayout2);
        headerLayout1.setOnClickListener(new HeaderClickListener(this,headerLayout2));
        ImageView btnLayout2 = (ImageView) this.findViewById(R.id.btn_layout2);
        btnLayout2.setOnClickListener(new ExpandCollapseClickListener(this,headerLayout2));
    }
	
	private void inflateLayout(Context context) {
    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Attaches the inflated views with this view as their parent.
    	inflater.inflate(R.layout.expand_slider, this);
    }
	
	public static void setState(final SliderExpandable slider, int value) {
		slider.state = value;
	}
	
	public void setSliderMessage(String value) {
		TextView header_text = (TextView)this.findViewById(R.id.headerText);
		// Null or empty text leaves the current text unchanged.
		if(header_text!=null && value!=null && value.length()!=0)
			header_text.setText(value);
	}

	public void setSliderTitle(String value) {
		TextView title = (TextView)this.findViewById(R.id.domainTxt);
		if(title!=null && value!=null && value.length()!=0)
			title.setText(value);
	}
}
