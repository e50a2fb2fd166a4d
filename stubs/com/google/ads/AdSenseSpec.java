/* Stand-in for the old Google AdSense SDK's AdSense spec (not the real SDK): the settings AdSenseAd gives by reflection. */
package com.google.ads;

public class AdSenseSpec extends AdSpec {

	private final String m_ClientId;
	private String m_CompanyName, m_AppName, m_Keywords, m_Channel;
	private boolean m_AdTestEnabled;

	public AdSenseSpec(String clientId) {
		m_ClientId = clientId;
	}

	public AdSenseSpec setAdTestEnabled(boolean enabled) {
		m_AdTestEnabled = enabled;
		return this;
	}

	public AdSenseSpec setAppName(String name) {
		m_AppName = name;
		return this;
	}

	public AdSenseSpec setChannel(String channel) {
		m_Channel = channel;
		return this;
	}

	public AdSenseSpec setCompanyName(String name) {
		m_CompanyName = name;
		return this;
	}

	public AdSenseSpec setKeywords(String keywords) {
		m_Keywords = keywords;
		return this;
	}

	@Override
	String getKey() {
		return m_ClientId;
	}

	@Override
	String describe() {
		return (m_AdTestEnabled ? "Test ad" : "Ad") + " for " + m_AppName + " (" + m_CompanyName + ")"
				+ (m_Channel != null ? " channel " + m_Channel : "") + (m_Keywords != null ? ": " + m_Keywords : "");
	}
}
