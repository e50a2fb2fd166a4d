/*
 * Opens the comment screen from an article's comments page and checks both ways out of it. A
 * posted comment reaches the portal host under the bridge's user name, and the browser reloads its
 * page. Blank text is never sent, and a cancel leaves the page as it is. openComments drives the
 * bridge until the comments button shows, and each test builds CommentsActivity from the intent
 * the browser started, then hands its result back to the browser.
 */
package com.garlalix.djmrking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.EditText;

import standin.PortalHost;

public class CommentsActivityTest extends BrowserHarness {

	/**
	 * The bridge is given the item id and user name first, since the posted comment is later
	 * checked against both; a single ACTION_DOWN on the button is enough to start the screen.
	 */
	IntentForResult openComments() {
		home();
		page(P + "comments.aspx?itemid=7");
		js().getItemId("7");
		js().getUserName("alice");
		assertTrue(shown(R.id.commentstop));
		touch(R.id.commentstop, MotionEvent.ACTION_DOWN);
		IntentForResult request = shadowOf(browser).getNextStartedActivityForResult();
		assertEquals(45, request.requestCode);
		return request;
	}

	@Test
	public void postsCommentAndPageReloads() throws Exception {
		IntentForResult request = openComments();
		CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, request.intent).setup().get();
		((EditText) comments.findViewById(R.id.commentstext)).setText("Good story");
		comments.findViewById(R.id.commentspost).performClick();
		// This is checked right after the click, before the wait, so the progress layout must be
		// up while the post is still running on its background thread.
		assertTrue(comments.findViewById(R.id.animationlayout).isShown());
		awaitFinish(comments);
		assertEquals(Activity.RESULT_OK, shadowOf(comments).getResultCode());
		PortalHost.Comment posted = server.portal.commentsFor("7").get(0);
		assertEquals("alice", posted.userName);
		assertEquals("Good story", posted.text);

		// The count is taken before the result arrives, so the check measures exactly one reload
		// caused by an OK result followed by a pause and resume.
		int reloads = shadowOf(web()).getReloadInvocations();
		shadowOf(browser).receiveResult(request.intent, Activity.RESULT_OK, null);
		controller.pause().resume();
		assertEquals(reloads + 1, shadowOf(web()).getReloadInvocations());
	}

	@Test
	public void emptyTextIsNotSentAndCancelReturnsZero() throws Exception {
		IntentForResult request = openComments();
		CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, request.intent).setup().get();
		((EditText) comments.findViewById(R.id.commentstext)).setText("  ");
		comments.findViewById(R.id.commentspost).performClick();
		// The pause is long enough for a background post to have run, so the checks below would
		// catch a blank comment that was sent or that closed the screen.
		Thread.sleep(200);
		idle();
		assertFalse(comments.isFinishing());
		assertTrue(server.portal.comments.isEmpty());

		((EditText) comments.findViewById(R.id.commentstext)).setText("draft");
		comments.findViewById(R.id.commentsclear).performClick();
		assertEquals("", ((EditText) comments.findViewById(R.id.commentstext)).getText().toString());
		comments.findViewById(R.id.commentscancel).performClick();
		assertTrue(comments.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(comments).getResultCode());

		int reloads = shadowOf(web()).getReloadInvocations();
		shadowOf(browser).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		controller.pause().resume();
		assertEquals(reloads, shadowOf(web()).getReloadInvocations());
	}
}
