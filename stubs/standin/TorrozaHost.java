/*
 * Stand-in for the Torroza ad server hosts: part of the stand-in server (see StandInServer). Not the real service.
 * admax.torroza.com/sdk/rules answers the rules document; ads.example answers HTML banners (/banner) and RTB
 * bids (/rtb) built from each request; reports.example/adEvents takes report uploads and keeps them.
 */
package standin;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;

public class TorrozaHost implements StandInServer.Host {

	/** Every request taken: "METHOD http://host/path?query". */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/** The "data" (JSON) of each report upload taken. */
	public final List<String> reports = new CopyOnWriteArrayList<String>();
	private final AtomicInteger m_AdCount = new AtomicInteger();

	/**
	 * Rules: per position its tags in order; "header" has an HTML tag and an RTB tag; "footer"'s
	 * HTML tag asks for no ad (fill=0); "rich" serves a rich-media (MM4RM) banner; "adsense" and
	 * "video" name SDK networks.
	 */
	static final String RULES = "{\"batchSize\":3,\"reportFrequency\":60000,\"positions\":{"
			+ "\"header\":{\"bgColor\":\"#FFFFCC\",\"textColor\":\"#000080\",\"align\":\"center\",\"tags\":["
			+ tag("HTML", "html-1", "http://ads.example/banner?tag=html-1") + ","
			+ tag("RTB", "rtb-1", "http://ads.example/rtb") + "]},"
			+ "\"footer\":{\"tags\":["
			+ tag("HTML", "html-0", "http://ads.example/banner?tag=html-0&fill=0") + ","
			+ tag("RTB", "rtb-2", "http://ads.example/rtb") + "]},"
			+ "\"rich\":{\"tags\":[" + tag("HTML", "rm-1", "http://ads.example/banner?tag=rm-1&format=mm4rm") + "]},"
			+ "\"adsense\":{\"tags\":[{\"networkId\":\"ADSENSE\",\"tagId\":\"as-1\",\"siteId\":\"ca-pub-1234\",\"adSpaceId\":\"chan-1\"}]},"
			+ "\"video\":{\"tags\":[{\"networkId\":\"IELMELIA\",\"tagId\":\"vdo-1\",\"siteId\":\"site-1\",\"adSpaceId\":\"inapp\"}]}"
			+ "}}";

	private static String tag(String network, String id, String url) {
		return "{\"networkId\":\"" + network + "\",\"tagId\":\"" + id + "\",\"adRequestUrl\":\"" + url + "\"}";
	}

	@Override
	public boolean serves(String host) {
		return host.equals("admax.torroza.com") || host.equals("ads.example") || host.equals("reports.example");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = StandInServer.form(ex.getRequestURI().getRawQuery());
		String host = ex.getRequestHeaders().getFirst("Host");
		requests.add(ex.getRequestMethod() + " http://" + host + ex.getRequestURI().getPath()
				+ (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : ""));
		if (path.equals("/sdk/rules")) {
			StandInServer.reply(ex, 200, "application/json", RULES);
		} else if (path.equals("/banner")) {
			if ("0".equals(q.get("fill"))) {
				StandInServer.reply(ex, 204, "text/html", "");
				return;
			}
			int n = m_AdCount.incrementAndGet();
			String html;
			if ("mm4rm".equals(q.get("format"))) {
				html = "<script type=\"text/javascript\">var _mm4rm_source = \"rm-" + n + "\"; var _mm4rm_click = \"http://ads.example/rmclick?ad="
						+ n + "\";</script><a href=\"#mm4rm=expand\"><img src=\"http://ads.example/img/" + n + ".png\"/></a>";
			} else {
				html = "<!-- stand-in ad " + n + " -->\n<a href=\"http://ads.example/adClick.do?ad=" + n + "&tag=" + q.get("tag")
						+ "\"><img src=\"http://ads.example/img/" + n + ".png\" width=\"320\" height=\"50\"/></a>";
			}
			StandInServer.reply(ex, 200, "text/html", html);
		} else if (path.equals("/rtb")) {
			int n = m_AdCount.incrementAndGet();
			String tagId = q.get("tag");
			String json = "{\"ad\":\"<a href=\\\"http://ads.example/adClick.do?ad=" + n + "&tag=" + tagId
					+ "\\\"><img src=\\\"http://ads.example/img/" + n + ".png\\\"></a>\",\"ad_pru\":\"" + (q.size() * 5) + " CPM\",\"ad_buyer\":\"buyer-"
					+ tagId + "\"}";
			StandInServer.reply(ex, 200, "application/json", json);
		} else if (path.equals("/adEvents") && ex.getRequestMethod().equals("POST")) {
			String body = StandInServer.body(ex);
			int idx = body.indexOf("&data=");
			if (idx < 0) {
				StandInServer.reply(ex, 400, "text/plain", "no data");
				return;
			}
			reports.add(StandInServer.form(body.substring(idx + 1)).get("data"));
			StandInServer.reply(ex, 200, "text/plain", "ok");
		} else if (path.equals("/adClick.do") || path.equals("/rmclick")) {
			StandInServer.reply(ex, 200, "text/plain", "click");
		} else {
			StandInServer.reply(ex, 404, "text/plain", "");
		}
	}
}
