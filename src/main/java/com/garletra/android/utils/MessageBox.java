/*
 * Shows alert dialogs for an activity by posting messages to a MessageBoxHandler instead of
 * building them directly: showError posts what 2, and show_OK posts 1, or 3 with a listener, with
 * the text as the message object. The static accessors expose the private fields to code that
 * holds a MessageBox.
 */
package com.garletra.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import unnamed.MessageBoxHandler;

public class MessageBox
{
    private AlertDialog 					dialog;
	private Activity 						activity;
	private Handler 						handler 		= new MessageBoxHandler(this);
	private DialogInterface.OnClickListener	clickListener;
	
	public MessageBox(Activity activity)
	{
		this.activity = activity;
		this.dialog = null;
	}

	public static AlertDialog getDialog(MessageBox box)
	{
		return box.dialog;
	}

	public static void setDialog(MessageBox box, AlertDialog dialog)
	{
		box.dialog = dialog;
	}

	public static Activity getActivity(MessageBox box)
	{
		return box.activity;
	}

	public static DialogInterface.OnClickListener getClickListener(MessageBox box)
	{
		return box.clickListener;
	}

	/**
	 * Clears the reference after dismissing, so a second call does nothing.
	 */
	public void dismiss()
	{
		if(dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
	}

	public void showError(String message)
	{
        Message msg = handler.obtainMessage(2, message);
        handler.sendMessage(msg);
	}

	public void show_OK(String message)
	{
        Message msg = handler.obtainMessage(1, message);
        handler.sendMessage(msg);
	}

    public void show_OK(String message, DialogInterface.OnClickListener click_listener)
    {
        // Stored before posting so it is already set when the what 3 message is handled; a later
        // call replaces it.
        clickListener = click_listener;
        Message msg = handler.obtainMessage(3, message);
        handler.sendMessage(msg);
    }
}
