/* Stand-in for the old Google DoubleClick SDK's spec (not the real SDK): key name and size of the ad asked for. */
package com.google.ads;

public class DoubleClickSpec extends AdSpec {

	public enum SizeProfile { XL }

	private final String m_KeyName;
	private SizeProfile m_SizeProfile = SizeProfile.XL;
	private int m_Width, m_Height;

	public DoubleClickSpec(String keyName) {
		m_KeyName = keyName;
	}

	public DoubleClickSpec setSizeProfile(SizeProfile profile) {
		m_SizeProfile = profile;
		return this;
	}

	public DoubleClickSpec setCustomSize(int width, int height) {
		m_Width = width;
		m_Height = height;
		return this;
	}

	@Override
	String getKey() {
		return m_KeyName;
	}

	@Override
	String describe() {
		return "Ad " + m_KeyName + " " + (m_Width > 0 ? m_Width + "x" + m_Height : m_SizeProfile.name());
	}
}
