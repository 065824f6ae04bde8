/*
 * Plays one video URL full screen in a VideoView and reports playback states to a Unity object
 * through UnitySendMessage. onCreate reads the url extra, builds a centered layout sized to the
 * display, shows a non-cancelable buffering dialog and registers the activity as the player's
 * listener. onPrepared hides the dialog and starts playback, and onCompletion sends a finish state
 * and closes the activity only when AutoCloseOnComplete is set. onError stops playback, and
 * onDestroy sends stopped and finish. Every callback reads the dialog and videoview fields, so
 * each one depends on onCreate having set them first.
 */
package com.dordevex.iyoutube;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

public class VideoViewActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener{ 
  	
	VideoView videoview;
	/**
	 * Default source, replaced by the intent's url extra whenever the intent carries extras.
	 */
	String VideoURL = "http://clips.vorwaerts-gmbh.de/big_buck_bunny.mp4";
    /**
     * Unity game object name and method name that receive every playback state string sent from
     * this activity.
     */
    public static final String objectlistener= "IYoutube";
    public static final String objectlistenermethod = "OnIYoutubeCallback";
    /**
     * Static, so it is shared by all instances and must be set before a video completes for
     * onCompletion to finish the activity.
     */
    public static Boolean AutoCloseOnComplete = false;
    private LinearLayout tempLL;
    ProgressDialog pDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
    	try {
			// If the bundle exists but lacks a url key, getString yields null and VideoURL becomes
			// null.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				VideoURL = extras.getString("url");
			}
		} catch (Exception e) {

		}

		LinearLayout ll  = new LinearLayout(this);
		LinearLayout.LayoutParams ll_params  = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		
		VideoView vv = new VideoView(this);
		ll.addView(vv);
		ll.setGravity(Gravity.CENTER);		
		vv.setLayoutParams(ll_params);
		ll.setLayoutParams(ll_params);
		setContentView(ll);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Sizes the view to the full display in pixels, overriding the wrap_content params set
		// above, and requestLayout applies the new size.
		vv.getLayoutParams().width=metrics.widthPixels;
		vv.getLayoutParams().height=metrics.heightPixels;
		vv.requestLayout();
		
		videoview = vv;
		
		pDialog=new ProgressDialog(this);
    	pDialog.setTitle("Video Streaming");
        pDialog.setMessage("Buffering...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        // Not cancelable, so it stays up until onPrepared, onError or onDestroy dismisses it.
        pDialog.show();
        
        // An exception while setting up the source closes the dialog, stops playback and finishes
        // the activity instead of leaving it buffering.
        try {
			MediaController mediacontroller = new MediaController(this);
			mediacontroller.setAnchorView(videoview);
			Uri video = Uri.parse(VideoURL);
			videoview.setMediaController(mediacontroller);
			videoview.setVideoURI(video);
			videoview.setOnCompletionListener(this);
        	videoview.setOnErrorListener(this);
        	videoview.setOnPreparedListener(this);
        	videoview.setOnInfoListener(this);
		} catch (Exception e) {
			Log.e("Error", e.getMessage());
			e.printStackTrace();
			pDialog.dismiss();
			videoview.stopPlayback();
			finish();
		}
		videoview.requestFocus();
		
    }
    
    @Override 
    public void onDestroy() 
    { 
        super.onDestroy(); 
        try
        {
        	Log.e("licco", "onDestroy");
    		// Sends stopped and then finish, so Unity receives a finish even when the activity
    		// closes before the video ends; after a completed video, finish is sent twice.
    		UnityPlayer.UnitySendMessage(VideoViewActivity.objectlistener, VideoViewActivity.objectlistenermethod,"MPMoviePlaybackStateStopped");
            UnityPlayer.UnitySendMessage(VideoViewActivity.objectlistener, VideoViewActivity.objectlistenermethod,"MPMoviePlaybackStateFinish");
            pDialog.dismiss();
        }
        catch (Exception e) {e.printStackTrace();}
    }

    public void onCompletion(MediaPlayer mp)
    {
    	try {
    		Log.e("licco", "onCompletion");
    		UnityPlayer.UnitySendMessage(VideoViewActivity.objectlistener, VideoViewActivity.objectlistenermethod,"MPMoviePlaybackStateFinish");
			    if(AutoCloseOnComplete)
			    {
			    	finish();
			    }
		} catch (Exception e) {e.printStackTrace();}
	}

	public void onPrepared(MediaPlayer mp) {
		
		try {
			Log.e("licco", "onPrepared");
			UnityPlayer.UnitySendMessage(VideoViewActivity.objectlistener, VideoViewActivity.objectlistenermethod,"MPMoviePlaybackStatePlaying");
			// On the normal path the dialog shown in onCreate is dismissed here, and the playing
			// state is reported just before start.
			pDialog.dismiss();
	    	videoview.start();	
		} catch (Exception e) {e.printStackTrace();}
		
	}

	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.e("licco", "onInfo");
		// Returning false marks the info event as unhandled, so it is only logged.
		return false;
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		pDialog.dismiss();
		videoview.stopPlayback();
		// Returning false leaves the error unhandled, so the VideoView's default error handling
		// still runs.
		return false;
	} 

}
