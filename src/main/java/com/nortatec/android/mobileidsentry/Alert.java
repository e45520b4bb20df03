/*
 * Builds and shows modal dialogs whose message is a printf-style format filled from the trailing
 * arguments. The info variants show the text with a dismissing OK button. The alert variant ends
 * the owning activity whether the user presses Close or cancels the dialog.
 */
package com.nortatec.android.mobileidsentry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Alert 
{
	public static void showInfo(Activity activity, String paramTitle, String paramMesg, Object... args)
	{
		AlertDialog.Builder adb=new AlertDialog.Builder(activity);
		adb.setMessage(String.format(paramMesg, args));
		adb.setTitle(paramTitle);
		// A null listener makes OK simply dismiss the dialog, and cancelable lets Back close it
		// too.
		adb.setPositiveButton("OK", null);
		adb.setCancelable(true);
		adb.create().show();
	}
	
	public static void showInfo(Context context, String paramTitle, String paramMesg, Object... args)
	{
		AlertDialog.Builder adb=new AlertDialog.Builder(context);
		adb.setMessage(String.format(paramMesg, args));
		adb.setTitle(paramTitle);
		adb.setPositiveButton("OK", null);
		adb.setCancelable(true);
		adb.create().show();
	}
	
	
	public static void showAlert(final Activity activity, String paramTitle, String paramMesg, Object... args) 
	{
		
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		// A null message becomes an empty body instead of being formatted.
		String txt=paramMesg == null ? "" : String.format(paramMesg, args);
		adb
				.setMessage(txt)
				.setTitle(paramTitle);
		
		adb.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				activity.finish();
			}
		});
		adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				activity.finish();
			}
		});
		adb.create().show();
	}



}
