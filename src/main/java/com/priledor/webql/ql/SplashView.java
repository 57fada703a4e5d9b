/*
 * Launch screen that plays the same seven-frame, 2000 ms one-shot animation as MainActivity's
 * overlay, then opens MainActivity after 2000 ms and finishes itself. The timer task runs off the
 * main thread, so it stops the animation by posting message 1 to the Handler; message 0, posted
 * from onCreate, starts it.
 */
package com.priledor.webql.ql;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class SplashView extends Activity {
	private ImageView anim;
    AnimationDrawable animationDrawable=new AnimationDrawable();
    /**
     * One timer per activity; onDestroy cancels it, so a splash destroyed before 2000 ms never
     * starts MainActivity.
     */
    private Timer timer=new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
      // Must come before setContentView, or Android rejects the window feature.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash_view);
		anim = findViewById(R.id.anim);
        animationDrawable.addFrame(getResources().getDrawable(R.drawable.progress_1), 250);
        animationDrawable.addFrame(getResources().getDrawable(R.drawable.progress_2), 250); 
        animationDrawable.addFrame(getResources().getDrawable(R.drawable.progress_3), 300); 
        animationDrawable.addFrame(getResources().getDrawable(R.drawable.progress_4), 300); 
        animationDrawable.addFrame(getResources().getDrawable(R.drawable.progress_5), 300); 
        animationDrawable.addFrame(getResources().getDrawable(R.drawable.progress_6), 300); 
        animationDrawable.addFrame(getResources().getDrawable(R.drawable.progress_7), 300); 
        animationDrawable.setOneShot(true); 
        anim.setImageDrawable(animationDrawable); 
        handler.sendEmptyMessage(0);
        timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Starts MainActivity from the timer thread with the application context. The
				// finish call afterwards removes the splash, so back does not return to it.
				startActivity(new Intent(getApplicationContext(),MainActivity.class));
				handler.sendEmptyMessage(1);
				finish();
			}
		},2000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}
	
	private Handler handler=new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				 Log.e("Tag", "--->1");
				 animationDrawable.start();
				 Log.e("Tag", "--->2");
				break;
			case 1:
				animationDrawable.stop();
				break;
			}
			// Returning false passes the message on to the Handler's own handleMessage.
			return  false;
		}
	});
	

}
