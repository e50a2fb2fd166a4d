/*
 * A video interstitial. prepare takes the first http or https URL ending in .mp4, .3gp or .webm
 * from the server's answer, and getLayout builds, once, a VideoView that starts playing as soon as
 * its media is prepared.
 */
package com.torroza.android.interstitial;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import com.torroza.android.Ad;
import com.torroza.android.AdLayout;
import com.torroza.android.TorrozaContext;
import com.torroza.android.reports.AdService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The ADTECH video interstitial: the answer names a video file, played full screen.
 */
public class VideoAd extends Ad {

	private static final Pattern s_VideoPattern = Pattern.compile("(?i)https?://[^\"'\\s<>]+\\.(mp4|3gp|webm)");

	private Uri m_Video;
	private AdLayout m_Layout;

	public VideoAd(TorrozaContext ctx, AdService service) {
		super(ctx, service);
	}

	@Override
	public int prepare(String response) {
		Matcher m = s_VideoPattern.matcher(response);
		if (!m.find()) {
			// -1 when the answer names no video; 1 once the URI is stored.
			return -1;
		}
		m_Video = Uri.parse(m.group());
		return 1;
	}

	@Override
	public AdLayout getLayout(Activity activity) {
		// Stays null until prepare has found a video; after that the same layout is returned on
		// every call.
		if (m_Layout == null && m_Video != null) {
			final VideoView video = new VideoView(activity);
			video.setVideoURI(m_Video);
			video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					video.start();
				}
			});
			m_Layout = new AdLayout() {
				@Override
				public View getView() {
					return video;
				}

				@Override
				public Ad getAd() {
					return VideoAd.this;
				}
			};
		}
		return m_Layout;
	}
}
