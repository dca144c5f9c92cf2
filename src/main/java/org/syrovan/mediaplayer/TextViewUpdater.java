/*
 * Lets code on any thread set a TextView's text: post stores the string and queues this runnable
 * on a main-looper handler, and run then applies it on the UI thread.
 */
package org.syrovan.mediaplayer;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class TextViewUpdater implements Runnable {
    private static Handler textViewUpdaterHandler = new Handler(Looper.getMainLooper());
    private TextView textView;
	private String textValue;
    
    public TextViewUpdater(TextView textView) {
        this.textView = textView;
    }

    @Override
    public void run() {
        textView.setText(textValue);
    }

	public void setText(String text) {
		this.textValue = text;
	}
	
	public void post(String text) {
		setText(text);
		textViewUpdaterHandler.post(this);
	}
}
