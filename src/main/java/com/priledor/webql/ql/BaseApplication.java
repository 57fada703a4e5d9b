/*
 * Application subclass that keeps a static reference to itself, starts PushManager at launch, and
 * holds a list of activities that callers add and remove, so onTerminate can finish every activity
 * still listed.
 */
package com.priledor.webql.ql;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.List;

public class BaseApplication extends Application{
	/**
	 * Changed only through addActivity and removeActivity; removing an activity that was never
	 * added leaves the list unchanged.
	 */
	private List<Activity> activities=new ArrayList<>();
	private static BaseApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance=this;
	 	
        // 初始化个推
        PushManager.getInstance().initialize(this.getApplicationContext());
	}
	
	public static BaseApplication getInstance(){
		if(instance==null){
			instance=new BaseApplication();
		}
		return instance;
	}
	public void addActivity(Activity activity){
		activities.add(activity);
	}
	public void removeActivity(Activity activity){
		activities.remove(activity);
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		for(Activity activity:activities){
			Log.e("BaseApplication","activity:"+activity.getPackageName());
			activity.finish();
		}
		
	}
}
