/*
 * Reads an XML property-list ad playlist from a stream into a DOM, turns its root dict into nested
 * maps, lists, strings and Longs, and makes each entry of the "ads" array into an AdItem that
 * stores itself and its tracker URLs in an AdDatabase. The constructor drives the flow: readDict,
 * readArray and readValue recurse over element nodes found by nextUsefulNode, and stringOrDefault,
 * longOrDefault and parseLongInRange then check single fields, throwing PlistFormatException where
 * a field is required. One playlist row is inserted per parse inside an outer transaction, and
 * each AdItem constructor opens its own transaction inside it. Channel settings update shared
 * AdUtils and AdType values and are saved as database settings. findRandomAd reads stored ads
 * back, building AdItem instances through the no-argument constructor.
 */
package com.elmelia.client.android;

import android.content.Context;
import android.database.Cursor;

import com.elmelia.client.android.AdUtils.AdEvents;
import com.elmelia.client.android.AdUtils.AdLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Parses an XML ad playlist, and keeps track of ads that are still valid in a database.
 * Also provides utilities to enumerate in-cache and valid ads.
 *
 */
final class AdPlistParser {
    /**
     * Key names must match the playlist's key text exactly, because they are looked up in
     * HashMaps. Only the root tag, the version value and the key element name are compared
     * case-insensitively.
     */
    private static String TAG_PLIST = "plist";
    private static String TAG_DICT = "dict";
    private static String KEY_ADS = "ads";
    private static String KEY_VALID = "valid";
    private static String KEY_BASE_TRACKER = "basetracker";
    private static String TAG_KEY = "key";
    private static String KEY_CI = "ci";
    private static String KEY_AI = "ai";
    private static String KEY_CU = "cu";
    private static String KEY_AT = "at";
    private static String KEY_FU = "fu";
    private static String KEY_FU_LOW = "fu_low";
    private static String KEY_VF = "vf";
    private static String KEY_VT = "vt";
    private static String KEY_MD = "md";
    private static String KEY_SZ = "sz";
    private static String KEY_CHSETTINGS = "chsettings";
    private static String KEY_DUR = "dur";
    private static String KEY_CLOSEIMG = "closeimg";
    private static String KEY_VDMSG = "vdmsg";
    private static String KEY_TU = "tu";
    private static String ATTR_VERSION = "version";
    private static String EXPECTED_VERSION = "1.0";
    // Value types supported in the plist.
    private enum ValueType {
        /**
         * The constant names double as XML element names: readValue maps a node to its type with
         * valueOf, so the match is case-sensitive and an element such as "String" or "real" is not
         * accepted.
         */
        dict, array, string, integer
    }

    /**
     * Holds only the ads whose database write completed, that is, whose ready flag was set.
     */
    private List<AdItem> ads;
    /**
     * Comes from the playlist's "valid" key, clamped to 0..2678400 seconds and defaulting to 600.
     * It is reset to 0 when no ad in the playlist was stored.
     */
    private long maxDurationSecs = 0;
    final long getMaxDurationSecs() { return maxDurationSecs; }
    /**
     * Optional URL template. When present, it is expanded and put first in every event's tracker
     * list of every ad.
     */
    private String baseTracker;
    /**
     * Read by the AdItem parsing constructor to get the API key for the tracker macros. It stays
     * null in instances made by the no-argument constructor.
     */
    private Context context;

    // An ad parsed from the playlist, or read back from the database.
    final class AdItem {
        /**
         * Stays false until the ad and all its trackers have been written and the transaction is
         * marked successful. The constructor in AdPlistParser adds an ad to its list only when
         * this is true.
         */
        protected boolean ready = false;
        protected long displayMillisLeft = AdUtils.refreshInterval();
        private String adId, fileUrl;
        protected String fileName, fileUrlLq;
        protected HashMap<AdEvents, List<String>> trackers;
        protected String canvasUrl, talk2MeUrl;
        private String campaignId, md5;
        private long fileSize;
        private int duration;
        private String closeImageUrl, vdmsg;
        private long validFrom, validTo, rowId;
        private AdType adType;
        /**
         * Used when rebuilding an ad from database rows. It sets only playback fields, so
         * campaignId, md5, adType, the validity times and rowId keep their default values, and
         * ready stays false.
         */
        AdItem(String adId, String fileName, String fileUrlLq,
                HashMap<AdEvents, List<String>> trackers, String canvasUrl, String fileUrl,
                int duration, String closeImageUrl, String vdmsg, String talk2MeUrl) {
            this.adId = adId;
            this.fileName = fileName;
            this.fileUrlLq = fileUrlLq;
            this.trackers = trackers;
            this.canvasUrl = canvasUrl;
            this.fileUrl = fileUrl;
            this.duration = duration;
            this.closeImageUrl = closeImageUrl;
            this.vdmsg = vdmsg;
            this.talk2MeUrl = talk2MeUrl;
        }

        AdItem(Map<String, Object> adMap, long plRowId, String baseTracker, AdDatabase db) throws PlistFormatException {
            // Parses the given ad and inserts it, with its trackers, into the given database.
    		AdLogger.debug(this, adMap.toString());
            // The ci, ai, fu and at keys are required. If any is missing or not a string,
            // PlistFormatException is thrown before the database is touched, and the caller skips
            // the ad.
            this.campaignId = stringOrDefault(adMap, KEY_CI, true, null);
            this.adId = stringOrDefault(adMap, KEY_AI, true, null);
            this.canvasUrl = stringOrDefault(adMap, KEY_CU, false, null);
            this.fileUrl = stringOrDefault(adMap, KEY_FU, true, null);
            this.fileUrlLq = stringOrDefault(adMap, KEY_FU_LOW, false, null);
            // A missing md5 does not reject the ad; the literal default is stored in its place.
            this.md5 = stringOrDefault(adMap, KEY_MD, false, "fakeMD5");
            String szStr = stringOrDefault(adMap, KEY_SZ, false,  "0");
            // Maximum ad file size: 5 MiB.
            int maxAdBytes = (5 << 20);
            // A missing size defaults to "0" and passes. A value above 5242880 bytes (for example
            // "6000000") or a non-numeric value throws, so the whole ad is rejected.
            this.fileSize = parseLongInRange(KEY_SZ, szStr, 0, maxAdBytes, true, 0);
            String adTypeString = stringOrDefault(adMap, KEY_AT, true, null);
            try {
                // valueOf is case-sensitive and throws IllegalArgumentException for an unknown
                // name. That exception is rethrown as PlistFormatException so the caller's catch
                // skips just this ad.
                this.adType = AdType.valueOf(adTypeString);
            } catch (IllegalArgumentException e) {
                throw new PlistFormatException("Valid adType not found - "+adTypeString+".");
            }
            String vfStr = stringOrDefault(adMap, KEY_VF, false, "0");
            // vf and vt are offsets in seconds from now. vf may not exceed 604800 seconds (seven
            // days), and vt defaults to 600 when absent.
            long validFrom = parseLongInRange(KEY_VF, vfStr, Long.MIN_VALUE, 604800L, true, 0);
            String vtStr = stringOrDefault(adMap, KEY_VT, false, Long.toString(600L));
            long validTo = parseLongInRange(KEY_VT, vtStr, 0, Long.MAX_VALUE, true, 600L);
            final long now = System.currentTimeMillis()/1000;
            // Example: with vf=0, vt=600 and now=1000, the ad is valid from 1000 to 1600. With
            // vf=600 and vt=300, the ad is rejected.
            if (validTo > validFrom) {
                this.validFrom = validFrom + now;
                this.validTo = validTo + now;
            } else {
                throw new PlistFormatException("Ad invalid - validToRel <= validFromRel ("+validTo+","+validFrom+").");
            }

            String duStr = stringOrDefault(adMap, KEY_DUR, false,  "0");
            // A duration outside 0..100 or not numeric is logged and replaced with 0, and the ad
            // is kept.
            long dur = parseLongInRange(KEY_DUR, duStr, 0, 100, false, 0);
            this.duration = (int)dur;

            this.closeImageUrl = stringOrDefault(adMap, KEY_CLOSEIMG, false, null);
            this.vdmsg = stringOrDefault(adMap, KEY_VDMSG, false, null);

            this.talk2MeUrl = stringOrDefault(adMap, KEY_TU, false, null);
            // Now populate all trackers for the campaign.
            trackers = new HashMap<AdEvents,List<String>>();
            // The macro map is built once per ad and shared across all events. putMeasure is
            // called on it before each event's URLs are expanded, so each expansion sees what was
            // set for that event.
            Map<String, String> macros = AdUtils.buildParams(
            		this.campaignId, this.adId, this.adType, VDO.getApiKey(context));
			// Every event value gets an entry in trackers, even an empty list when there is no
			// base tracker and no playlist URLs for it.
			for (AdEvents e : AdEvents.values())
			{
	            List<String> urlList = new LinkedList<String>();
	            String key = e.toString();
                AdUtils.putMeasure(macros, e);
	            // First, add the base tracker, if the playlist has one.
                if (baseTracker != null) {
                    urlList.add(AdUtils.replaceTokens(baseTracker, macros));
                }
                // Now add what this creative specifies.
                if (adMap.containsKey(key)) {
                    // A tracker key present but not holding an array of strings rejects the whole
                    // ad.
                    List<Object> trk = requireList(adMap.get(key), "Tracker:"+key);
                    for (Object a : trk) {
                        // Each array element is checked one by one, because requireList only
                        // checks that the value is a List.
                        if (!(a instanceof String)) throw new PlistFormatException("Tracker:"+key+" holds a non-string.");
                        String url =
                        			AdUtils.replaceTokens((String)a, macros);
                        urlList.add(url);
                    }
                }
	            trackers.put(e, urlList);
			}

            String suffix = "";
            try {
                String lastPart = fileUrl.substring(fileUrl.lastIndexOf('/'));
                if (lastPart != null) suffix = lastPart.substring(lastPart.lastIndexOf('.'));
            } catch (Exception e) {}
            // nameUUIDFromBytes gives a name-based UUID, so the same file URL always maps to the
            // same cached file name.
            this.fileName = AdUtils.cachePrefix+
            		UUID.nameUUIDFromBytes(fileUrl.getBytes()).toString()+
            		suffix;

            // The delete, the ad insert and the tracker inserts run in one transaction, so a
            // failure part way through is not marked successful.
            db.beginTransaction();
            try {
                // Earlier rows with the same campaign, ad id and type are removed first, so
                // parsing the same ad again replaces its old row instead of adding a duplicate.
                int deletedAds =
                		db.deleteAds(this.campaignId, this.adId, this.adType.toString());
                AdLogger.debug(this, "Deleted "+deletedAds+" existing ads. " +
            			"Inserting ad type="+this.adType.toString()+", pl="+plRowId);
    			this.rowId = db.insertAd(plRowId, this.campaignId, this.adId,
                        this.adType.toString(),
                        this.fileUrl, this.fileUrlLq, this.canvasUrl,
                        this.validFrom, this.validTo, this.fileName,
                        this.md5, this.fileSize, this.duration, this.closeImageUrl,
                        this.vdmsg, this.talk2MeUrl);
                // A negative row id is treated as failure; throwing here sends control to the
                // catch below with ready still false.
                if (this.rowId < 0) {
                    throw new RuntimeException("Could not insert ad into database.");
                }
                for (AdEvents ev : trackers.keySet()) {
                    for (String url : trackers.get(ev)) {
						String msg = "Inserting trk="+url;
                        // Trackers are linked to the ad through the row id returned by insertAd,
                        // so they can only be written after it.
                        db.insertTracker(this.rowId, ev.toString(), url);
                    }
                }
                AdLogger.debug(this, "Inserted "+this.rowId+
						" into db for file - "+fileName+".");
                db.setTransactionSuccessful();
                this.ready = true;
            } catch (RuntimeException e) {
                AdLogger.warn(this, "Problem updating database - "+e);
            } finally {
				db.endTransaction();
			}
        }
        public final String toString() {
        	return "canvasUrl:"+this.canvasUrl+"\t:fileName"+this.fileName+
        			"fileUrlLq:"+this.fileUrlLq;
        }
    }

    // Parse specific exception
    final class PlistFormatException extends RuntimeException {

		public static final long serialVersionUID = 2394121512363628590L;

		public PlistFormatException(String message) {
            super(message);
        }
    }

    /**
     * Builds a one-line description of a node for log messages. When the node has children, it
     * also includes the first child's value.
     */
    private static String describeNode(Node node) {
        if (node == null) return "null";
        StringBuilder sb = new StringBuilder();
        sb.append("{")
            .append(" t:").append(node.getNodeType())
            .append(",p:").append(node.getPrefix())
            .append(", n:").append(node.getNodeName())
            .append(", v:").append(node.getNodeValue())
            .append(", a:").append(node.hasAttributes())
            .append(", c:").append(node.hasChildNodes())
                    .append("-")
                    .append(node.hasChildNodes() ? node.getFirstChild().getNodeValue() : "-")
            .append("}");
            return sb.toString();
    }

    /**
     * Iterates forward thru nodes, skipping ones we don't consider useful.  Returns null iff
     * there are no further useful nodes.
     * <p>
     * If includeThisNode is true, the given node itself is the first one considered.
     */
    private Node nextUsefulNode(Node node, boolean includeThisNode) {
        Node useful = null;
        try {
            // When includeThisNode is true and node is null, as with an element that has no
            // children, the loop does not run and null is returned.
            useful = includeThisNode ? node : node.getNextSibling();
            // Text, whitespace and comment nodes between elements are skipped; only element nodes
            // are returned.
            while (useful != null && useful.getNodeType() != Node.ELEMENT_NODE ) {
                // Skip non-element nodes.
                String msg = "Skipping a useless node - " + describeNode(useful);
                useful = useful.getNextSibling();
            }
        } catch (IndexOutOfBoundsException e) {
            useful = null;
        }
        return useful;
    }

    /**
     * An element that fails to parse is logged and left out, and the rest of the array is still
     * read. An element with no children yields an empty list.
     */
    private List<Object> readArray(Node node) {
            LinkedList<Object> list = new LinkedList<Object>();
        Node current = nextUsefulNode(node.getFirstChild(), true);
        while (current != null) {
                String msg = "Found useful node " + describeNode(current);
                Object newItem;
                try {
                newItem = readValue(current);
            } catch ( RuntimeException ex ) {
                AdLogger.error(this,
                        "Skipping this value - unexpected error encountered- " + ex  + " - " + describeNode(current));
                current = nextUsefulNode(current, false);
                continue;
            }
            list.add(newItem);

            current = nextUsefulNode(current, false);
        }
        return list;
    }

    /**
     * Expects alternating key and value elements. Non-key elements in key position are logged and
     * skipped one at a time until a key is found again.
     */
    private Map<String, Object> readDict(Node node) {
                Map<String, Object> newMap = new HashMap<String, Object>();
        Node current = nextUsefulNode(node.getFirstChild(), true);

        while (current != null) {
                    String msg = "Found useful node - " + describeNode(current);
            String nodeName = current.getNodeName();
            if (!TAG_KEY.equalsIgnoreCase(nodeName)) {
                // This node is not a key - skip it.
                AdLogger.error(this, "Skipping unexpected non-key node - " + describeNode(current));
                current = nextUsefulNode(current, false);
                continue;
            }

                    // Element nodes report a null node value under the DOM API, so a key whose
                    // first child is an element is caught by the null check below.
                    String keyString = current.getFirstChild().getNodeValue();
            if (keyString == null) {
                AdLogger.error(this, "Skipping blank key.");
                current = nextUsefulNode(current, false);
                continue;
            }

            // OK, we know we're looking at a key of the form:
            // <key>keyString</key>
            current = nextUsefulNode(current, false);

            // We should be pointing at the value.
            if (current == null) {
                AdLogger.error(this, "No more nodes left - skipping key - " + keyString + ".");
                // A trailing key with no value element ends the dict; pairs already read are kept.
                break;
            }

            Object newValue;
            try {
                newValue = readValue(current);
            } catch (RuntimeException ex) {
                // A value that fails to parse is stepped over, so parsing resumes at the node
                // after it rather than treating it as a key.
                AdLogger.debug(this, "Skipping this key: " + keyString +
                          " - unexpected value encountered - " + describeNode(current));
                current = nextUsefulNode(current, false);
                continue;
            }

            // If a key appears twice, the later value overwrites the earlier one.
            newMap.put(keyString, newValue);

            // And get the next key
            current = nextUsefulNode(current, false);
        }
        return newMap;
    }

    private Object readValue(Node node) throws RuntimeException {
            // valueOf throws IllegalArgumentException for any element name outside the enum. Both
            // callers catch RuntimeException and skip that value, so the default branch is not
            // reached for such names.
            ValueType vt = ValueType.valueOf(node.getNodeName());
        Object value = null;

        switch (vt) {
            case dict:
                value = readDict(node);
                break;
            case array:
                value = readArray(node);
                break;
            case string:
                String msg  = "value = " + node.getFirstChild().getNodeValue();
                // An empty string element has no first child, so this throws and the callers skip
                // the value instead of storing an empty string.
                value = node.getFirstChild().getNodeValue();
                break;
            case integer:
                msg = "value = " + Long.parseLong(node.getFirstChild().getNodeValue());
                // Integer elements are the only source of Long values, which longOrDefault relies
                // on. Text that Long.parseLong rejects throws and the value is skipped.
                value = new Long(Long.parseLong(node.getFirstChild().getNodeValue()));
                break;
            default:
                throw new PlistFormatException("Found an unexpected node - " +
                            " (" + node.getNodeName() + "," +
                                   node.getNodeValue() + ")." );
        }
        return value;
    }

    /**
     * Null input becomes "" and counts as a failure. Example: dur "150" against 0..100 with
     * failIfValueFails false is logged and returned as 0, while sz "abc" with it true throws. The
     * default itself is not checked against the range.
     */
    private long parseLongInRange(String keyname, String input,
            long minRange, long maxRange, boolean failIfValueFails, long defaultValue)
            throws PlistFormatException {
        boolean fail;
        long l = 0;
        if (input == null) {
            input = "";
            fail = true;
        } else {
            fail = false;
        }
        try {
            l = Long.parseLong(input);
        } catch (NumberFormatException ex) {
            fail = true;
        }

        if (!fail && l >= minRange && l <= maxRange) {
            fail = false;
        } else {
            if (failIfValueFails) {
                throw new PlistFormatException("Required value didn't match spec" +
                    " (" + keyname + ") - " + input + " - [" + minRange + "," +
                    maxRange+"].");
            } else {
                // Print a warning.
                AdLogger.error(this, "Replacing value that didn't match spec - "
                    + input + " - [" + minRange + "," +
                    maxRange + "] with " + defaultValue + ".");
            }
            l = defaultValue;
        }
        return l;
    }

    /**
     * Only String values count; a Long from an integer element is treated as bad. Example:
     * <key>sz</key><integer>10</integer> gives the default "0", not "10".
     */
    private String stringOrDefault(Map<String, Object> m, String key,
            boolean failIfBad, String defaultValue) {

        String s;
        Object o = m.get(key);

        if (o == null || !(o instanceof String)) {
            if (failIfBad) {
                    // Throw a Plist error
                    throw new PlistFormatException("Could not find key - " + key + " - in map.");
            } else {
                // Print a warning.
                String msg = "Replacing bad value from map [" +
                                key + "," + o + "] with " + defaultValue + ".";
                s = defaultValue;
            }
        } else {
            s = (String) o;
        }
        return s;
    }

    /**
     * failIfBad and defaultValue are not read: a missing or non-Long value returns null. So a
     * number written as a string element gives null.
     */
    private Long longOrDefault(Map<String, Object> m, String key,
            boolean failIfBad, Long defaultValue) {

        Long l;
        Object o = m.get(key);

        if (o == null || !(o instanceof Long)) {
            // Bad values are always replaced with null.
            String msg = "Replacing bad value from map [" +
                            key + "," + o + "] with " + null + ".";
            l = null;
        } else {
            l = (Long) o;
        }

        return l;
    }

    /**
     * Only the container type is checked; callers that need particular element types must test
     * each element themselves.
     */
    private List<Object> requireList(Object o, String msg) throws PlistFormatException {
        if (o == null || !(o instanceof List<?>)) {
            throw new PlistFormatException("Error trying to parse document - " + msg);
        }
        return (List<Object>)o;
    }

    private Map<String,Object> requireMap(Object o, String msg) throws PlistFormatException {
        if (o == null || !(o instanceof Map<?,?>)) {
            throw new PlistFormatException("Error trying to parse document - " + msg);
        }
        return (Map<String,Object>) o;
    }

   /**
    * Reads a plist from the given stream, and uses the AdDatabase
    * to store information about ads in the stream.
    */
    AdPlistParser(InputStream is, Context context)
            throws ParserConfigurationException, SAXException, IOException, PlistFormatException {
        // The context must be set before any AdItem is built, because the AdItem constructor reads
        // it for the API key.
        this.context = context;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities of the downloaded document.
        try {
            // setFeature throws ParserConfigurationException when the factory does not know a
            // feature; the catch below lets parsing go on without it.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // Feature not supported by this parser.
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(is);
        Element doc_e = doc.getDocumentElement();
        // normalize merges adjacent text nodes, so a string or key value is read from a single
        // first child.
        doc_e.normalize();

        if (!TAG_PLIST.equalsIgnoreCase(doc_e.getTagName())) {
            throw new PlistFormatException("No plist at root");
        }

        if (!EXPECTED_VERSION.equalsIgnoreCase(doc_e.getAttribute(ATTR_VERSION))) {
            // Warn on version number mismatch, but continue processing.
            AdLogger.warn(this, "Invalid XML version " + doc_e.getAttribute(ATTR_VERSION) + ", " +
                "expected " + EXPECTED_VERSION);
        }

        // skip non-useful nodes.
        Node current = nextUsefulNode(doc_e.getFirstChild(), true);
        // The first element child of plist must be the root dict; anything else, or nothing,
        // rejects the whole document before the database is opened.
        if (current == null ||
                !TAG_DICT.equalsIgnoreCase(current.getNodeName())) {
            throw new PlistFormatException("No dict found in plist -" + describeNode(current));
        }

        Map<String, Object> root_dict = readDict(current);

        // The "valid" value must be a string element holding digits. A missing or out-of-range
        // value is logged and replaced with 600, and is never fatal.
        maxDurationSecs = parseLongInRange("DUR_SEC_MAX",
                stringOrDefault(root_dict, KEY_VALID, false, null),
                0, 2678400L, false, 600L);

        // Process baseTracker.
        baseTracker = stringOrDefault(root_dict, KEY_BASE_TRACKER, false, null);

        Object adListObj = root_dict.get(KEY_ADS);
        // A missing or non-array "ads" key throws here, before any database work.
        List<Object> adsList = requireList(adListObj, "adList");
        ads = new ArrayList<AdItem>(adsList.size());

		AdDatabase database = new AdDatabase(context);
        database.open();
        database.beginTransaction();
        // The playlist row stores an expiry of now plus maxDurationSecs, and its row id links
        // every ad inserted below.
        long plRowId = database.insertPlaylist(
                System.currentTimeMillis()/1000+maxDurationSecs);
        int validAds = 0;
        // Each ad is parsed on its own. A PlistFormatException from one entry is logged and the
        // loop moves on to the next.
        for (Object adObj : adsList) {
            try {
                Map<String, Object> m = requireMap(adObj, "ad dictionary");
                AdItem ad = new AdItem(m, plRowId, baseTracker, database);
                if (ad.ready) {
                    validAds++;
                    ads.add(ad);
                }
            } catch (PlistFormatException pfe) {
                AdLogger.error(this, "Ignoring invalid ad - "+
                        "moving on to other ads." + pfe.toString());
            }
        }
        // The outer transaction is marked successful only when at least one ad was stored.
        // Otherwise maxDurationSecs drops to 0, so getMaxDurationSecs reports no usable playlist.
        if (validAds > 0) {
            database.setTransactionSuccessful();
        } else {
            maxDurationSecs = 0;
        }
        database.endTransaction();

        // Parse out other Settings
        try {
            Object chObj = root_dict.get(KEY_CHSETTINGS);
            if (chObj != null) {
                Map<String, Object> chMap = requireMap(chObj, "ChannelSettings");
                Long l = null;
                // Each setting is optional and must be an integer element, since longOrDefault
                // returns null for anything else. Values are narrowed to int before being set.
                l = longOrDefault(chMap, AdUtils.skipKey, false, null);
                if (l != null) {
                    AdUtils.skipSecs.set((int)((long)l));
                    // Persist the loaded variables locally.
                    database.setSetting(AdUtils.skipKey, (l.toString()));
                    AdLogger.info(this, "skipSecs set to - "+l);
                }
                l = longOrDefault(chMap, AdUtils.channelIdKey, false, null);
                if (l != null) {
                    AdUtils.channelId.set((int)((long)l));
                    // Persist the loaded variables locally.
                    database.setSetting(AdUtils.channelIdKey, (l.toString()));
                    String msg  = "chId set to - "+l;
                }
                // Unlike the other settings, bannersec is only set in memory and not saved with
                // setSetting.
                l = longOrDefault(chMap, "bannersec", false, null);
                if (l != null) {
                    AdUtils.bannerSecs.set((int)((long)l));
                }
                Object maxCChObj = chMap.get(AdUtils.maxCachedKey);
                if (maxCChObj != null) {
                    Map<String, Object> maxCChMap = requireMap(maxCChObj, "MaxCached");
                    // One optional limit per ad type, keyed by the type's name inside the
                    // max-cached dict.
                    for (AdType type : AdType.values()) {
                        l = longOrDefault(maxCChMap, type.toString(), false, null);
                        if (l != null) {
                            type.maxCached.set((int)((long)l));
                            // Persist the loaded variables locally.
                            database.setSetting(AdUtils.getMaxCachedKey(type), (l.toString()));
                            String msg  = "maxCached set to: "+type+
                                " - "+l;
                        }
                    }
                }
            }
        } catch (Throwable t){
            // Any failure here is logged and ignored. Settings applied before the failure stay in
            // effect, and the ads already committed above are unaffected.
            AdLogger.error(this, "Exception while parsing channel settings (ignored). "+t);
        }

        // The database opened above is closed here once the ads and settings have been written.
        database.close();
    }

    /**
     * Returns the first current ad of the given type whose file is already cached,
     * or null if there is none.
     */
    static AdItem findRandomAd(Context context, AdType type, boolean unusedFlag) {
        // Locking on the application context serializes this lookup with any other code that locks
        // the same object.
        synchronized (context.getApplicationContext()) {
            Cursor trackerCursor = null;
            AdDatabase db = null;
            Cursor adCursor = null;
            try {
                db = new AdDatabase(context).open();
                adCursor = db.queryAds(type, true);
                // A null cursor or one with no rows both mean no candidate ad, and the method
                // returns null.
                if (adCursor == null || !adCursor.moveToFirst()) {
                    AdLogger.error("findRandomAdToPlay",
                            "Didn't find any current and ready ad, type=" + type.toString());
                    return null;
                }
                // Column indexes are looked up once by name and reused for every row.
                Map<String, Integer> adColumns = AdDatabase.columnIndexes(adCursor, AdDatabase.ADS_COLUMNS);
                do {
                    adCursor.getString(adColumns.get("md5"));
                    String localFile = adCursor.getString(adColumns.get("localFile"));
                    // Rows are checked in cursor order. The first one whose local file passes
                    // isAdFileValid is returned, and rows whose file fails are passed over.
                    if (AdUtils.isAdFileValid(context, localFile)) {
                        String campaignUrl = adCursor.getString(adColumns.get("campaignUrl"));
                        long adRowId = adCursor.getLong(adColumns.get("_id"));
                        String adId = adCursor.getString(adColumns.get("adid"));
                        String fileUrl = adCursor.getString(adColumns.get("fileUrl"));
                        int duration = adCursor.getInt(adColumns.get("duration"));
                        String closeImageUrl = adCursor.getString(adColumns.get("closeImageUrl"));
                        String vdmsg = adCursor.getString(adColumns.get("vdmsg"));
                        String talk2MeUrl = adCursor.getString(adColumns.get("talk2meUrl"));
                        // Only one tracker cursor is ever opened, because the method returns on
                        // the first matching ad.
                        trackerCursor = db.queryTrackers(adRowId);

                        // Group the stored tracker urls by event.
                        Map<String, Integer> trackerColumns =
                                AdDatabase.columnIndexes(trackerCursor, new String[]{"type", "url"});
                        HashMap<AdEvents, List<String>> trackers = new HashMap<AdEvents, List<String>>();
                        // Tracker rows are grouped into one list per event, keeping their cursor
                        // order within each event.
                        for (int pos = 0; pos < trackerCursor.getCount(); pos++) {
                            if (!trackerCursor.moveToPosition(pos)) {
                                AdLogger.warn("findRandomAdToPlay", "Unexpected break from cursor");
                            } else {
                                String eventName = trackerCursor.getString(trackerColumns.get("type"));
                                String url = trackerCursor.getString(trackerColumns.get("url"));
                                // An event name with no matching AdEvents constant throws
                                // IllegalArgumentException; the catch below logs it and returns
                                // null.
                                AdEvents event = AdEvents.valueOf(eventName);
                                if (!trackers.containsKey(event)) {
                                    trackers.put(event, new LinkedList<String>());
                                }
                                trackers.get(event).add(url);
                            }
                        }
                        // Rows read back carry only the fields needed for playback; the
                        // low-quality URL is null and displayMillisLeft is the full banner display time.
                        return new AdPlistParser().new AdItem(adId, localFile, null, trackers, campaignUrl,
                                fileUrl, duration, closeImageUrl, vdmsg, talk2MeUrl);
                    }
                } while (adCursor.moveToNext());
                // Reached when no row has a valid cached file.
                return null;
            } catch (Exception e) {
                AdLogger.error("findRandomAdToPlay", "Exception - " + AdUtils.stackTraceToString(e) + e);
                return null;
            } finally {
                if (adCursor != null) {
                    adCursor.close();
                }
                if (trackerCursor != null) {
                    trackerCursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Builds an empty parser that reads nothing, used by findRandomAd to get an enclosing instance
     * for AdItem. Its ads list and context stay null.
     */
    AdPlistParser() {}
}
