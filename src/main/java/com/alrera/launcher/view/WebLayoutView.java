/*
 * Lets a vertical drag over the web content move the activity's action bar and shift this layout
 * to match, without taking touches from its children. Each single-finger event passes through
 * onInterceptTouchEvent, which always returns false so children still get it. A down records the
 * start points and whether the content was at the top, each move hands the drag to
 * actionBarControls.move and applies the Y it returns, and up or cancel lets actionBarControls
 * settle or abandon the motion. onTouchEvent sends events through the same path.
 */
package com.alrera.launcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Properties;
import com.alrera.launcherpro.RecieverService;

import tools.Tools;

public class WebLayoutView extends LinearLayout {

    private MainActivity activity;
    float downY;
    boolean fingerDown;
    boolean startedWhenScrollZero;
    float actualY;
    
    /**
     * When false, setAutoHideEnabled makes touches pass through with no effect on the action bar.
     */
    boolean enabled = true;

    public WebLayoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WebLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebLayoutView(Context context) {
        super(context);
    }

    public void setAutoHideEnabled(boolean isEnabled) {
    	enabled = isEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	if (enabled) {
    		
            // The activity is fetched on first use from RecieverService.
            if(activity == null)
    	        activity = RecieverService.getActivity();

            if(activity.isVideoViewOpen()) 
            	return false;
	        
	        // A second finger ends tracking; the drag only resumes after a new down.
	        if (ev.getPointerCount() == 1) {
	
	        	switch(ev.getAction()){
	        	
	        		case MotionEvent.ACTION_DOWN:
	        			fingerDown = true;
	                    // downY is in view coordinates, which shift as setY moves this layout,
	                    // while actualY uses screen coordinates, so the start-distance test is not
	                    // skewed by that movement.
	                    downY = ev.getY();
	                    actualY = ev.getRawY();

	                    // remember whether the content was scrolled to the top when the touch began
	                    if (getChildAt(0) instanceof RecyclerView) {
	                	    // RecyclerView reports its position through
	                	    // computeVerticalScrollOffset, not getScrollY, so the two child types
	                	    // need different checks.
	                	    startedWhenScrollZero = ((RecyclerView)getChildAt(0)).computeVerticalScrollOffset() == 0;
                        } else {
	                	    startedWhenScrollZero = getChildAt(0).getScrollY() == 0;
                        }
	                    break;
	        		
	        		case MotionEvent.ACTION_UP:
	            		if (fingerDown) {
	            			fingerDown = false;
	            			activity.actionBarControls.showOrHideForce();
	            		}
	        			break;
	
	        		case MotionEvent.ACTION_CANCEL:
	            		if (fingerDown) {
	            			fingerDown = false;
	            			activity.actionBarControls.actionCanceled();
	            		}
	        			break;
	        		case MotionEvent.ACTION_MOVE:
		                if (fingerDown) {
		                	// Until the finger has moved past the numtodp value for 20 on screen,
		                	// downY keeps following it, so the drag delta counts only from roughly
		                	// where that dead zone was left.
		                	if(Math.abs(ev.getRawY()-actualY) > Properties.numtodp(20, getContext())){
		                        // Content scrolled away from the top moves the bar only while the
		                        // toolbar's Y differs from minus the action bar height plus the
		                        // status bar size.
		                        if (startedWhenScrollZero || activity.toolbar.getY() != -activity.actionBarControls.getActionBarHeight() + Tools.getStatusSize(activity)) {
		                        	// move takes the drag distance and returns the Y this layout
		                        	// should take.
		                        	setY(activity.actionBarControls.move(ev.getY()-downY));
		                        }
		                	}else{
		                   		downY = ev.getY();
		                	}
		                }
		                break;
	        	}
	        	
	        }else{
	        	fingerDown = false;
	        }
    	}

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps later events of the gesture coming here when no child took the down
        // event.
        onInterceptTouchEvent(event);
        return true;
    }



}
