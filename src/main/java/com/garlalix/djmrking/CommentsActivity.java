/*
 * Collects a comment for the item named by the ItemId extra. Blank text gets a toast; otherwise
 * the buttons are hidden, a progress layout is shown and a worker thread sends the comment. The
 * worker posts the user name and text as a URL-encoded form and hands a true or false back to the
 * UI thread. On true the activity finishes with RESULT_OK; on false it restores the buttons and
 * shows a connection error.
 */
package com.garlalix.djmrking;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Lets a logged-in user write a comment on an item and posts it to the item's comments page.
 * Started with the extra "ItemId" (request 45); returns RESULT_OK once the comment is posted,
 * RESULT_CANCELED when cancelled.
 */
public class CommentsActivity extends Activity {

	public static final String TAG = CommentsActivity.class.getName();
	
	private EditText mCommentsText;
	
	private LinearLayout mAnimationLayout;
	
	private LinearLayout mButtonLayout;
	
	private String mItemId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comments);
		mItemId = getIntent().getStringExtra("ItemId");
		mCommentsText = (EditText) findViewById(R.id.commentstext);
		mAnimationLayout = (LinearLayout) findViewById(R.id.animationlayout);
		mButtonLayout = (LinearLayout) findViewById(R.id.buttonlayout);
		// Starts hidden; it is visible only while a post is in progress.
		mAnimationLayout.setVisibility(View.GONE);
		
		((Button) findViewById(R.id.commentspost)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The text is trimmed first, so text of only spaces counts as empty.
				String text = mCommentsText.getText().toString().trim();
				if (text.equals("")) {
					Toast.makeText(CommentsActivity.this, R.string.entertextmsg, Toast.LENGTH_SHORT).show();
					return;
				}
				postComment(text);
			}
		});
		((Button) findViewById(R.id.commentsclear)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCommentsText.setText("");
			}
		});
		((Button) findViewById(R.id.commentscancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	
	/**
	 * Shows the progress bar and posts the comment off the UI thread.
	 */
	private void postComment(final String text) {
		mAnimationLayout.setVisibility(View.VISIBLE);
		// With the buttons hidden, a second post cannot start while the first is running.
		mButtonLayout.setVisibility(View.GONE);
		// The user name is read on the UI thread before the worker starts, and then captured by
		// it.
		final String userName = ISitesJavaScriptInterface.getInstance().getMUserName();
		new Thread(new Runnable() {
			public void run() {
				final boolean posted = sendComment(userName, text);
				// Views may be touched only on the UI thread, so the result is applied there.
				runOnUiThread(new Runnable() {
					public void run() {
						mAnimationLayout.setVisibility(View.GONE);
						mButtonLayout.setVisibility(View.VISIBLE);
						if (posted) {
							setResult(RESULT_OK);
							finish();
						} else {
							Toast.makeText(CommentsActivity.this, R.string.unabletoconnect, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Posts the comment as a form to the item's comments page; true when the server accepted it.
	 */
	private boolean sendComment(String userName, String text) {
		try {
			URL url = new URL("http://apps3.portal.example/iphone/comments.aspx?itemid="
					+ URLEncoder.encode(mItemId + "", "UTF-8"));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
			// A null user name makes encode throw, which ends in the catch and returns false.
			wr.write("username=" + URLEncoder.encode(userName, "UTF-8")
					+ "&comment=" + URLEncoder.encode(text, "UTF-8"));
			wr.close();
			int code = conn.getResponseCode();
			// getInputStream throws for a status of 400 or above, which also lands in the catch.
			// Only a status of 200 returns true.
			InputStream in = conn.getInputStream();
			in.close();
			conn.disconnect();
			return code == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			ISitesUtils.log(TAG, "" + e);
			return false;
		}
	}
}
