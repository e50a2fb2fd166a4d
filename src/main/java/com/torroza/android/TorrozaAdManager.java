/*
 * Holds targeting and setup values that the application gives the ad library. Each value sits in
 * its own static volatile field, so a value set on one thread is seen by the others. No setter
 * checks its input, and any value, including null, replaces the one before. The enums turn the
 * demographic choices into the codes they carry: one letter each for gender and marital status,
 * and the numbers 1 to 5 for ethnicity.
 */
package com.torroza.android;

import com.torroza.android.rules.RuleMgr;

import java.util.Date;

/**
 * Settings the application may give the library; each is unset (null, false or 0) until set.
 * The DCN must be set before the first TorrozaAdView is made, as it names the report database.
 */
public class TorrozaAdManager {

	/**
	 * code() gives the one-letter value, "M" for MALE and "F" for FEMALE.
	 */
	public enum Gender {
		MALE("M"), FEMALE("F");
		private final String m_Code;
		Gender(String code) { m_Code = code; }
		public String code() { return m_Code; }
	}

	/**
	 * MARRIED and MALE share the code "M"; they go in different fields, so only the field tells
	 * them apart.
	 */
	public enum Marital {
		SINGLE("S"), MARRIED("M"), DIVORCED("D");
		private final String m_Code;
		Marital(String code) { m_Code = code; }
		public String code() { return m_Code; }
	}

	public enum Ethnicity {
		AFRICAN_AMERICAN(1), ASIAN(2), HISPANIC(3), WHITE(4), OTHER(5);
		private final int m_Code;
		Ethnicity(int code) { m_Code = code; }
		public int code() { return m_Code; }
	}

	private static volatile boolean s_TestMode;
	/**
	 * Every string stays null until its setter is called; setting null returns it to unset.
	 */
	private static volatile String s_DCN, s_Cn, s_RequestKeywords, s_Keywords, s_City, s_CountryCode,
			s_DMA, s_State, s_PostCode, s_CompanyName, s_ApplicationName;
	private static volatile Date s_Birthday;
	private static volatile Ethnicity s_Ethnicity;
	private static volatile Gender s_Gender;
	private static volatile Marital s_Marital;
	/**
	 * Zero means unset, so an income of 0 cannot be told apart from no income given.
	 */
	private static volatile int s_HouseholdIncome;

	public static boolean isTestMode() { return s_TestMode; }
	public static void setTestMode(boolean on) { s_TestMode = on; }
	public static String getDCN() { return s_DCN; }
	public static void setDCN(String dcn) { s_DCN = dcn; }
	public static String getCn() { return s_Cn; }
	public static void setCn(String cn) { s_Cn = cn; }
	public static String getRequestKeywords() { return s_RequestKeywords; }
	public static void setRequestKeywords(String kw) { s_RequestKeywords = kw; }
	public static String getKeywords() { return s_Keywords; }
	public static void setKeywords(String kw) { s_Keywords = kw; }
	public static String getCity() { return s_City; }
	public static void setCity(String city) { s_City = city; }
	public static String getCountryCode() { return s_CountryCode; }
	public static void setCountryCode(String cc) { s_CountryCode = cc; }
	public static String getDesignatedMarketArea() { return s_DMA; }
	public static void setDesignatedMarketArea(String dma) { s_DMA = dma; }
	public static String getState() { return s_State; }
	public static void setState(String state) { s_State = state; }
	public static String getPostCode() { return s_PostCode; }
	public static void setPostCode(String zip) { s_PostCode = zip; }
	public static Date getBirthday() { return s_Birthday; }
	public static void setBirthday(Date d) { s_Birthday = d; }
	public static Ethnicity getEnthnicity() { return s_Ethnicity; }
	public static void setEthnicity(Ethnicity e) { s_Ethnicity = e; }
	public static Gender getGender() { return s_Gender; }
	public static void setGender(Gender g) { s_Gender = g; }
	public static Marital getMarital() { return s_Marital; }
	public static void setMarital(Marital m) { s_Marital = m; }
	public static int getHouseholdIncome() { return s_HouseholdIncome; }
	/**
	 * Any int is accepted, including negative numbers; setting 0 makes the value unset again.
	 */
	public static void setHouseholdIncome(int income) { s_HouseholdIncome = income; }
	/**
	 * This value is not kept here: it is written straight to a static field of RuleMgr and has no
	 * getter in this class. Passing null is allowed.
	 */
	public static void setHasKids(Boolean hasKids) { RuleMgr.s_HasKids = hasKids; }
	public static String getCompanyName() { return s_CompanyName; }
	public static void setCompanyName(String name) { s_CompanyName = name; }
	public static String getApplicationName() { return s_ApplicationName; }
	public static void setApplicationName(String name) { s_ApplicationName = name; }
}
