/*
 * Gives a Unity script TakePhoto entry points on the running player activity, each of which starts
 * TakePhotoActivity. Each overload packs its arguments into intent extras under the key names
 * TakePhotoActivity reads. Values an overload leaves out fall back to that activity's defaults.
 */
package cc.lordavio.scanme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class UnityMainActivity extends UnityPlayerActivity {
	/**
	 * Set in onCreate, so TakePhoto must not be called before the activity has been created.
	 */
	Context mContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
	}

	/**
	 * Only the mode, target object and callback are sent, so the crop uses the 1:1, 300 by 300
	 * defaults.
	 */
	public void TakePhoto(String actionType, String gameObject, String callback) {
		Intent intent = new Intent(mContext, TakePhotoActivity.class);
		intent.putExtra("ActionType", actionType);
		intent.putExtra("GameObject", gameObject);
		intent.putExtra("Callback", callback);
		startActivity(intent);
	}


	/**
	 * Sets the crop ratio only; the output size stays at the 300 by 300 default.
	 */
	public void TakePhoto(String actionType, String gameObject, String callback, int aspectX, int aspectY) {
		Intent intent = new Intent(mContext, TakePhotoActivity.class);
		intent.putExtra("ActionType", actionType);
		intent.putExtra("GameObject", gameObject);
		intent.putExtra("Callback", callback);
		intent.putExtra("AspectX", aspectX);
		intent.putExtra("AspectY", aspectY);
		startActivity(intent);
	}


	public void TakePhoto(String actionType, String gameObject, String callback, int aspectX, int aspectY, int outputX, int outputY) {
		Intent intent = new Intent(mContext, TakePhotoActivity.class);
		intent.putExtra("ActionType", actionType);
		intent.putExtra("GameObject", gameObject);
		intent.putExtra("Callback", callback);
		intent.putExtra("AspectX", aspectX);
		intent.putExtra("AspectY", aspectY);
		intent.putExtra("OutputX", outputX);
		intent.putExtra("OutputY", outputY);
		startActivity(intent);
	}
}
