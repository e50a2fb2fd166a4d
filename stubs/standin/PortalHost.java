/*
 * Stand-in for the news portal (apps3.portal.example) and its upload host (push.service.example):
 * part of the stand-in server (see StandInServer). Not the real service. It keeps, in memory,
 * the images uploaded by ImageUploader and the comments posted by CommentsActivity.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class PortalHost implements StandInServer.Host {

	/** An image taken by the upload form, with the form's other fields. */
	public static class Upload {
		public final Map<String, String> fields;
		public final byte[] image;

		Upload(Map<String, String> fields, byte[] image) {
			this.fields = fields;
			this.image = image;
		}
	}

	/** A comment posted for an item. */
	public static class Comment {
		public final String itemId, userName, text;

		Comment(String itemId, String userName, String text) {
			this.itemId = itemId;
			this.userName = userName;
			this.text = text;
		}
	}

	public final List<Upload> uploads = new ArrayList<Upload>();
	public final List<Comment> comments = new ArrayList<Comment>();

	@Override
	public boolean serves(String host) {
		return host.equals("apps3.portal.example") || host.equals("push.service.example");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		if (method.equals("POST") && path.equals("/apns/getSubmitNewsImage1.php")) {
			Map<String, String> form = StandInServer.form(StandInServer.body(ex));
			String image = form.remove("image");
			if (image == null) {
				StandInServer.reply(ex, 400, "text/plain", "no image");
				return;
			}
			byte[] bytes;
			try {
				bytes = Base64.getMimeDecoder().decode(image);
			} catch (IllegalArgumentException e) {
				StandInServer.reply(ex, 400, "text/plain", "bad image: " + e.getMessage());
				return;
			}
			int n;
			synchronized (uploads) {
				uploads.add(new Upload(form, bytes));
				n = uploads.size();
			}
			StandInServer.reply(ex, 200, "text/plain",
					"stored image " + n + ": " + bytes.length + " bytes, netid=" + form.get("netid")
							+ ", devid=" + form.get("devid"));
		} else if (method.equals("POST") && path.equals("/iphone/comments.aspx")) {
			String itemId = StandInServer.form(ex.getRequestURI().getRawQuery()).get("itemid");
			Map<String, String> form = StandInServer.form(StandInServer.body(ex));
			String text = form.get("comment");
			if (itemId == null || text == null || text.isEmpty()) {
				StandInServer.reply(ex, 400, "text/plain", "no item or comment");
				return;
			}
			synchronized (comments) {
				comments.add(new Comment(itemId, form.get("username"), text));
			}
			StandInServer.reply(ex, 200, "text/plain", "comment stored for item " + itemId);
		} else {
			StandInServer.reply(ex, 404, "text/plain", "no page " + path);
		}
	}

	/** The comments posted for one item, in order. */
	public List<Comment> commentsFor(String itemId) {
		List<Comment> list = new ArrayList<Comment>();
		synchronized (comments) {
			for (Comment c : comments)
				if (c.itemId.equals(itemId))
					list.add(c);
		}
		return list;
	}
}
