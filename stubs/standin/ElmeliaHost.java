/*
 * Stand-in for the Elmelia video-ad server: part of the stand-in server (see StandInServer). Not the real service.
 * serve.adserver.example answers the signed playlist request with a plain playlist built here and records
 * tracker hits; cdn.adserver.example serves the ad files it names (a placeholder video, two banner PNGs, a
 * talk2me page).
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;

public class ElmeliaHost implements StandInServer.Host {

	static final String SERVE = "serve.adserver.example";
	static final String CDN = "cdn.adserver.example";

	/** The playlist's lifetime in seconds, as the next playlist will give it (0 or less: a bad playlist). */
	public volatile int valid = 3600;
	/** Seconds between banners, sent in the channel settings. */
	public volatile int bannerSeconds = 30;
	/** How many banner files may stay cached, sent in the channel settings. */
	public volatile int maxBanners = 4;
	/** Seconds before Skip, sent in the channel settings. */
	public volatile int skipSeconds = 1;
	/** Every playlist request, tracker hit and file download, as path?query. */
	public final List<String> playlistRequests = new CopyOnWriteArrayList<String>();
	public final List<String> hits = new CopyOnWriteArrayList<String>();
	public final List<String> downloads = new CopyOnWriteArrayList<String>();

	@Override
	public boolean serves(String host) {
		return SERVE.equals(host) || CDN.equals(host);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		String full = query == null ? path : path + "?" + query;
		if (path.equals("/adserver/iphone.php")) {
			playlistRequests.add(full);
			if (!signatureOk(full)) {
				StandInServer.reply(ex, 403, "text/plain", "bad signature");
				return;
			}
			StandInServer.reply(ex, 200, "text/xml", playlist());
		} else if (path.equals("/track")) {
			hits.add(full);
			StandInServer.reply(ex, 200, "text/plain", "");
		} else if (path.startsWith("/ads/")) {
			downloads.add(full);
			if (path.endsWith(".mp4")) {
				StandInServer.reply(ex, 200, "video/mp4", VIDEO);
			} else if (path.endsWith(".png")) {
				StandInServer.reply(ex, 200, "image/png", png(path.contains("banner2") ? Color.ORANGE : Color.BLUE));
			} else if (path.endsWith(".html")) {
				StandInServer.reply(ex, 200, "text/html", "<html><body><h1>Talk to me</h1><a href=\"replay:\">Replay</a></body></html>");
			} else {
				StandInServer.reply(ex, 404, "text/plain", "");
			}
		} else {
			StandInServer.reply(ex, 404, "text/plain", "");
		}
	}

	/** True when the t parameter is the salted MD5 of the query between '?' and "&t=". */
	public static boolean signatureOk(String url) {
		int start = url.indexOf('?') + 1;
		int stop = url.indexOf("&t=");
		if (stop < start) {
			return false;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((url.substring(start, stop) + "test string to check logging").getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			String rest = url.substring(stop + 3);
			return rest.equals(hex.toString()) || rest.startsWith(hex + "&");
		} catch (Exception e) {
			return false;
		}
	}

	private String playlist() {
		String tracker = "http://" + SERVE + "/track?ak=[vdo_ak]&amp;ci=[vdo_ci]&amp;ai=[vdo_ai]&amp;at=[vdo_at]&amp;m=[vdo_measure]&amp;du=[vdo_du]&amp;ts=[vdo_ts]&amp;t=[vdo_sign]";
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n");
		sb.append("<key>valid</key><string>").append(valid).append("</string>\n");
		sb.append("<key>basetracker</key><string>").append(tracker).append("</string>\n");
		sb.append("<key>ads</key>\n<array>\n");
		ad(sb, "101", "5001", "preapp", "clip.mp4", null);
		ad(sb, "102", "5002", "inapp", "talk.mp4", "http://" + CDN + "/ads/talk2me.html");
		ad(sb, "103", "6001", "banner", "banner1.png", null);
		ad(sb, "103", "6002", "banner", "banner2.png", null);
		sb.append("</array>\n<key>chsettings</key>\n<dict>\n");
		sb.append("<key>skipas</key><integer>").append(skipSeconds).append("</integer>\n");
		sb.append("<key>channelid</key><integer>7</integer>\n");
		sb.append("<key>bannersec</key><integer>").append(bannerSeconds).append("</integer>\n");
		sb.append("<key>maxcached</key><dict><key>preapp</key><integer>2</integer><key>inapp</key><integer>2</integer>"
				+ "<key>banner</key><integer>" + maxBanners + "</integer></dict>\n");
		sb.append("</dict>\n</dict>\n</plist>\n");
		return sb.toString();
	}

	private static void ad(StringBuilder sb, String ci, String ai, String type, String file, String talk2me) {
		sb.append("<dict>\n");
		sb.append("<key>ci</key><string>").append(ci).append("</string><key>ai</key><string>").append(ai).append("</string>\n");
		sb.append("<key>at</key><string>").append(type).append("</string>\n");
		sb.append("<key>fu</key><string>http://").append(CDN).append("/ads/").append(file).append("</string>\n");
		sb.append("<key>cu</key><string>http://advertiser.example/landing/").append(ai).append("</string>\n");
		sb.append("<key>vt</key><string>86400</string><key>dur</key><string>2</string>\n");
		if (talk2me != null) {
			sb.append("<key>tu</key><string>").append(talk2me).append("</string>\n");
		}
		sb.append("</dict>\n");
	}

	private static byte[] png(Color color) throws IOException {
		BufferedImage image = new BufferedImage(320, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 320; x++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** A one-second 64x36 solid blue-grey H.264 MP4: the placeholder video. */
	private static final byte[] VIDEO = Base64.getDecoder().decode(
			"AAAAIGZ0eXBpc29tAAACAGlzb21pc28yYXZjMW1wNDEAAAMWbW9vdgAAAGxtdmhkAAAAAAAAAAAAAAAAAAAD6AAAA+gAAQAAAQAA" +
			"AAAAAAAAAAAAAAEAAAAAAAAAAAAAAAAAAAABAAAAAAAAAAAAAAAAAABAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAgAA" +
			"AmV0cmFrAAAAXHRraGQAAAADAAAAAAAAAAAAAAABAAAAAAAAA+gAAAAAAAAAAAAAAAAAAAAAAAEAAAAAAAAAAAAAAAAAAAABAAAA" +
			"AAAAAAAAAAAAAABAAAAAAEAAAAAkAAAAAAAkZWR0cwAAABxlbHN0AAAAAAAAAAEAAAPoAAAAAAABAAAAAAHdbWRpYQAAACBtZGhk" +
			"AAAAAAAAAAAAAAAAAAAoAAAAKABVxAAAAAAALWhkbHIAAAAAAAAAAHZpZGUAAAAAAAAAAAAAAABWaWRlb0hhbmRsZXIAAAABiG1p" +
			"bmYAAAAUdm1oZAAAAAEAAAAAAAAAAAAAACRkaW5mAAAAHGRyZWYAAAAAAAAAAQAAAAx1cmwgAAAAAQAAAUhzdGJsAAAAvHN0c2QA" +
			"AAAAAAAAAQAAAKxhdmMxAAAAAAAAAAEAAAAAAAAAAAAAAAAAAAAAAEAAJABIAAAASAAAAAAAAAABDExhdmMgbGlieDI2NAAAAAAA" +
			"AAAAAAAAAAAAAAAAAAAAGP//AAAAMmF2Y0MBQsAK/+EAGWdCwAqmERH+fARAAAADAEAAAAMCg8SJhGABAAZoyEIDksgAAAAQcGFz" +
			"cAAAAAEAAAABAAAAFGJ0cnQAAAAAAAACQAAAAkAAAAAYc3R0cwAAAAAAAAABAAAABQAACAAAAAAUc3RzcwAAAAAAAAABAAAAAQAA" +
			"ABxzdHNjAAAAAAAAAAEAAAABAAAABQAAAAEAAAAoc3RzegAAAAAAAAAAAAAABQAAACAAAAAKAAAACgAAAAoAAAAKAAAAFHN0Y28A" +
			"AAAAAAAAAQAAA0YAAAA9dWR0YQAAADVtZXRhAAAAAAAAACFoZGxyAAAAAAAAAABtZGlyYXBwbAAAAAAAAAAAAAAAAAhpbHN0AAAA" +
			"CGZyZWUAAABQbWRhdAAAABxliIICPiMUAAQVY4AAgRRwABAbvvvrrrrrrrrwAAAABkGaHAR8bAAAAAZBmioBHxsAAAAGQZo7AQ8b" +
			"AAAABkGaSQD/Gw==");
}
