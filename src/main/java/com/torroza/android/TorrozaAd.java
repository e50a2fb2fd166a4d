/*
 * Holds one HTML ad: prepare rewrites the raw server markup and stores it, setAttributes then
 * wraps that stored markup in a styled body, and getLayout builds a view for it once. Ads carrying
 * an _mm4rm_ marker keep their click URL aside and get a placeholder click target instead. Other
 * ads get the device id inserted into their /adClick.do link. Width and height come from setSize
 * unless the context has an interstitial layout.
 */
package com.torroza.android;

import android.app.Activity;
import android.view.ViewGroup.LayoutParams;

import com.torroza.android.reports.AdService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TorrozaAd extends Ad {
	
	private static final String c_HexDigits = "0123456789ABCDEF";

	protected String m_AdHtml;
	private TorrozaAdSwitcher m_Switcher;
	private String m_ClickURL;
	private int m_Width;
	private int m_Height;
	private AdLayout m_Layout;
	
	public String getHtml() {
		return m_AdHtml;
	}

	/**
	 * Becomes true as soon as prepare sees the marker, because it falls back to an empty string
	 * when no URL was extracted.
	 */
	boolean isMM4RM() {
		return m_ClickURL != null;
	}
	
	String getMM4RMClick() {
		return m_ClickURL;
	}
	
	protected TorrozaAd(TorrozaContext ctx, AdService service) {
		super(ctx, service);
	}

	/**
	 * Returns -1 for null or empty input and 1 otherwise. Markers are found only past index 0,
	 * because every check uses indexOf(...) > 0.
	 */
	@Override
	public int prepare(String adHtml) {
		if (adHtml == null || adHtml.length() == 0) {
			return -1;
		} else {
			if (adHtml.indexOf("_mm4rm_") > 0) {
				Pattern clickPattern = Pattern.compile("(^.*_mm4rm_source\\s+=\\s+\")([^\"]*)(\".*var\\s+_mm4rm_click\\s+=\\s+\")([^\"]*)(\"\\s*;.*$)", Pattern.DOTALL);
				Matcher m = clickPattern.matcher(adHtml);
				if (m.find()) {
					try {
						String pre = m.group(1);
						m_MM4RMSource = m.group(2);
						String mid = m.group(3);
						m_ClickURL = m.group(4);
						String post = m.group(5);
						adHtml = pre + m_MM4RMSource + mid + "#mm4rm=click" + post;
					} catch (Exception e) {
						// extraction failures are ignored
					}
				}
				
				// an empty click URL still marks the ad as MM4RM
				if (m_ClickURL == null) {
					m_ClickURL = "";
				}
			} else {
				// insert the device id after the first parameter of the click URL, or at its end
				int idx = adHtml.indexOf("/adClick.do?");
				if (idx > 0) {
					Matcher pm = Pattern.compile("[&\"'\\s>]").matcher(adHtml);
					// For ...adClick.do?a=1&b=2", the delimiter found is the & before b, which
					// gives ?a=1&d(id)=<uuid>&b=2.
					int firstParamIdx = pm.find(idx) ? pm.start() : adHtml.length();
					StringBuilder htmlBuf = new StringBuilder(adHtml.substring(0, firstParamIdx));
					htmlBuf.append("&d(id)").append("=").append(TorrozaContext.getUuid());
					htmlBuf.append(adHtml.substring(firstParamIdx));
					adHtml = htmlBuf.toString();
				}
			}
			
			// The check for an existing <noscript> keeps a second fallback from being appended.
			if (adHtml.indexOf("type=\"text/javascript\"") > 0 
					&& adHtml.indexOf("<noscript>") < 0) {
				adHtml += "<noscript><p>No JavaScript support, or turned off.</p></noscript>"	;
			}
			
			m_AdHtml = adHtml;
			return 1;
		}
	}
	
	@Override
	public AdLayout getLayout(Activity activity) {
		// Built lazily and cached, so later calls return the same layout.
		if (m_Layout == null) {
			m_Layout = new TorrozaAdLayout(this, activity).getLayout();
		}
		return m_Layout;
	}

	@Override
	void setAttributes(Integer bgColor, Integer textColor, String align) {
		StringBuffer newAdHtml = new StringBuffer("<body style=\"margin:0;padding:0;");
		append(newAdHtml, "background-color:", bgColor);
		append(newAdHtml, ";color:", textColor);
		append(newAdHtml, "\" link=\"", textColor);
		newAdHtml.append("\">");
		
		if (align != null) {
			newAdHtml.append("<div align=\"" + align + "\">");
		}

		// ADTECH markup is placed inside a script element.
		boolean ADTECH = m_Tag.networkId.equals("ADTECH");
		if (ADTECH) {
			newAdHtml.append("<script language=\"Javascript\" type=\"text/javascript\">");
		}
		newAdHtml.append(m_AdHtml);
		if (ADTECH) {
			newAdHtml.append("</script>");
		}
		if (align != null) {
			newAdHtml.append("</div>");
		}
		newAdHtml.append("</body>");
		m_AdHtml = newAdHtml.toString();
	}
	
	/**
	 * Writes val as #RRGGBB and drops the alpha byte, so 0xFF336699 gives #336699. A null val
	 * writes nothing.
	 */
	private static void append(StringBuffer str, String attr, Integer val) {
		if (val != null) {
			str.append(attr);
			str.append("#");
			char[] tmp = new char[2];
			str.append(byteToHex((0xff0000&val.intValue())>>16, tmp));
			str.append(byteToHex((0x00ff00&val.intValue())>>8,  tmp));
			str.append(byteToHex((0x0000ff&val.intValue()),     tmp));
		} 
	}
	
	int getWidth() {
		return m_TorrozaContext.interstitialLayout() != null ? LayoutParams.FILL_PARENT : m_Width;
	}
	
	int getHeight() {
		return m_TorrozaContext.interstitialLayout() != null ? LayoutParams.FILL_PARENT : m_Height;
	}

	/**
	 * Uses only the low 8 bits and fills the caller's array in place, so for example 0x3C gives
	 * "3C".
	 */
	static char[] byteToHex(int c, char r[]) {
		r[0] = c_HexDigits.charAt((c&0xf0)>>4);
		r[1] = c_HexDigits.charAt((c&0x0f));
		return r;
	}
	
	/**
	 * Skips the first character, such as '#', and reads the rest as uppercase hex, so "#1A" gives
	 * 26.
	 */
	static int hexToInt(String str) {
		int r = 0;
		for (int i = 1 ; i < str.length() ; i++) {
			r <<= 4;
			r |= c_HexDigits.indexOf(str.charAt(i));
		}
		return r;
	}

	@Override
	void setSize(int w, int h) {
		m_Width = w;
		m_Height = h; 
	}

	@Override
	void setSwitcher(TorrozaAdSwitcher switcher) {
		m_Switcher = switcher;
	}

	@Override
	TorrozaAdSwitcher getSwitcher() {
		return m_Switcher;
	}

}
