/*
 * Parses an XML license byte array into a SignedData record using a SAX handler. parse builds a
 * parser with external entities turned off, feeds the bytes to ParseHandler, and returns whatever
 * record the handler built, or null when any Throwable escapes. The handler gathers element text
 * in a shared buffer. It creates the record on a license start tag and a nested
 * AppSelfPurchaseLicense on each appSelfPurchase start tag. On each end tag it copies the trimmed
 * text into the matching field, ignoring elements that are empty or that end before the license
 * tag opens.
 */
package net.peltarel.android.licensing;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds one parsed license; string fields stay null and boolean flags stay false unless their
 * element appears with non-empty text.
 */
final class SignedData {
	String packageName; // appPackageId
	String versionCode; // version
	String priceType; //priceType
	String userId;
	String imei;
	String iccid;
	String durationEnd;
	String durationStart;
	String androidId;

	boolean licensedByUser;
	boolean licensedByIMEI;
	boolean licensedByIMSI;
	TimeZone timezone;
	/**
	 * One entry per appSelfPurchase element, in document order; each entry is filled by the
	 * per-purchase elements that end after its start tag.
	 */
	ArrayList<AppSelfPurchaseLicense> aspLicenses = new ArrayList<AppSelfPurchaseLicense>();

	/**
	 * One purchase entry; its verify flags become true only when the element text is exactly "1".
	 */
	static class AppSelfPurchaseLicense {
		String identity;
		boolean verifyByIMEI;
		boolean verifyByICCID;
		boolean verifyByUserId;
		boolean verifyByExp;
		boolean verifyByVersion;
		String exp;
		TimeZone timezone;
	}

	/**
	 * Private so that records come only from ParseHandler, which creates one on a license start
	 * tag.
	 */
	private SignedData() {
	}

	/**
	 * Parses an xml format license.
	 * @param bs xml format license
	 * @return SignedData object, or null if parsing failed.
	 */
	static SignedData parse(byte[] bs) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser saxParser = null;
		try {
			// Keep external entities out of the license document.
			try {
				// A failure to set either feature is swallowed, so parsing still goes ahead with
				// the factory defaults on parsers that lack these features.
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception e) {
			}
			saxParser = spf.newSAXParser();
			InputStream is = new ByteArrayInputStream(bs);
			ParseHandler handler = new ParseHandler();
			saxParser.parse(is, handler);
			// Gives null rather than an empty record when the document has no license element,
			// because the handler only creates the record on that start tag.
			return handler.getLicense();
		}
		catch (Throwable e) {
			// Any failure, including malformed XML or an exception from the handler, is logged and
			// turned into a null result.
			Logger.e("LicenseTool.parseLicense()", e, SignedData.class);
		}
		return null;
	}

	boolean isMonthlyApp() {
		// True only when priceType is exactly "2"; null or any other text gives false.
		return "2".equals(priceType);
	}

	private static final class ParseHandler extends DefaultHandler {
		private SignedData license;
		/**
		 * Text buffer created in startDocument and cleared at every end tag, so each element sees
		 * only the text gathered since the previous end tag.
		 */
		private StringBuilder builder;
		/**
		 * Most recent purchase entry; it is never reset to null, so per-purchase elements after
		 * its closing tag still update it.
		 */
		private AppSelfPurchaseLicense aspLicense;

		public ParseHandler() {
			super();
		}

		public SignedData getLicense() {
			return this.license;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			// SAX may split one text node across several calls, so the pieces are appended rather
			// than assigned.
			String tempString = new String(ch, start, length);
			this.builder.append(tempString);
		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			// The buffer is read and cleared before the early returns, so skipped elements do not
			// carry their text into the next element.
			String theString = this.builder.toString().trim();
			this.builder.setLength(0);

			// When the qualified name is empty, the local name is used instead.
			if (name == null || (name.trim().length() == 0)) {
				name = localName;
			}

			if (this.license == null) {
				return;
			}
			else if (name == null || theString == null || theString.length() == 0) {
				return;
			}

			/* Lincese elements */
			if (name.equalsIgnoreCase("appPackageId")) {
				this.license.packageName = theString;
			}
			else if (name.equalsIgnoreCase("durationEnd")) {
				// Parsing and then reformatting normalises the text; for example, a one-digit
				// month 5 comes out as 05. On a parse failure the field keeps its previous value.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				try {
					Date myDate = sdf.parse(theString);
					this.license.durationEnd = sdf.format(myDate);
				}
				catch (Exception e) {
					Logger.e("License's durationEnd: " + theString, e, ParseHandler.class);
				}
			}
			else if (name.equalsIgnoreCase("durationStart")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				try {
					Date myDate = sdf.parse(theString);
					this.license.durationStart = sdf.format(myDate);
				}
				catch (Exception e) {
					Logger.e("License's parse durationStart: " + theString, e, ParseHandler.class);
				}
			}
			else if (name.equalsIgnoreCase("IMEI")) {
				this.license.imei = theString;
			}
			else if (name.equalsIgnoreCase("IMSI")) {
				// The IMSI element's text is stored in the iccid field.
				this.license.iccid = theString;
			}
			else if (name.equalsIgnoreCase("userId")) {
				this.license.userId = theString;
			}
			else if (name.equalsIgnoreCase("licensedByIMEI") && (theString.equals("true"))) {
				this.license.licensedByIMEI = true;
			}
			else if (name.equalsIgnoreCase("licensedByIMSI") && (theString.equals("true"))) {
				this.license.licensedByIMSI = true;
			}
			else if (name.equalsIgnoreCase("licensedByUser") && (theString.equals("true"))) {
				this.license.licensedByUser = true;
			}
			else if (name.equalsIgnoreCase("version")) {
				this.license.versionCode = theString;
			}
			else if (name.equalsIgnoreCase("priceType")) {
				this.license.priceType = theString;
			}
			else if (name.equals("tz")) {
				try {
					// TimeZone.getTimeZone returns GMT for an unknown ID instead of throwing.
					this.license.timezone = TimeZone.getTimeZone(theString);
				}
				catch (Exception e) {
					Logger.e("License's parse tz: " + theString, e, ParseHandler.class);
				}
			}
			else if (name.equals("androidId")) {
				this.license.androidId = theString;
			}

			/* User purchase license elements */
			if (this.aspLicense != null) {
				if (name.equals("identify")) {
					this.aspLicense.identity = theString;
				}
				else if (name.equals("verifyByIMEI") && ("1".equals(theString))) {
					this.aspLicense.verifyByIMEI = true;
				}
				else if (name.equals("verifyByICCID") && ("1".equals(theString))) {
					this.aspLicense.verifyByICCID = true;
				}
				else if (name.equals("verifyByUserID") && ("1".equals(theString))) {
					this.aspLicense.verifyByUserId = true;
				}
				else if (name.equals("verifyByExp") && ("1".equals(theString))) {
					this.aspLicense.verifyByExp = true;
				}
				else if (name.equals("verifyByVersion") && ("1".equals(theString))) {
					this.aspLicense.verifyByVersion = true;
				}
				else if (name.equals("exp")) {
					// Uses the same yyyy-MM-dd normalisation as durationEnd; on a failure exp
					// stays unset.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					try {
						Date myDate = sdf.parse(theString);
						this.aspLicense.exp = sdf.format(myDate);
					}
					catch (Exception e) {
						Logger.e("License's parse durationStart: " + theString, e, ParseHandler.class);
					}
				}
				else if (name.equals("timezone")) {
					try {
						this.aspLicense.timezone = TimeZone.getTimeZone(theString);
					}
					catch (Exception e) {
						Logger.e("License's parse timezone: " + theString, e, ParseHandler.class);
					}
				}
			}
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			// A fresh buffer for each document, before any characters callback can append to it.
			this.builder = new StringBuilder();
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);

			if (name == null || (name.trim().length() == 0)) {
				name = localName;
			}

			if (name == null) {
				return;
			}

			// A second license tag replaces the record and drops the values and purchase entries
			// collected so far.
			if (name.equalsIgnoreCase("license")) {
				this.license = new SignedData();
			}
			else if (name.equalsIgnoreCase("appSelfPurchase")) {
				this.aspLicense = new AppSelfPurchaseLicense();
				// Each purchase entry is attached to the record that is current at its start tag,
				// so a license start tag must come first.
				this.license.aspLicenses.add(this.aspLicense);
			}
		}
	}

	@Override
	public String toString() {
		// Lists only the string fields; the flags, time zone and purchase entries are left out.
		return String.format(
				"\nandroidId=%s\npackageName=%s\nversionCode=%s\npriceType=%s\nuserId=%s\nimei=%s\niccid=%s\ndurationEnd=%s\ndurationStart=%s",
				this.androidId, this.packageName, this.versionCode, this.priceType, this.userId, this.imei,
				this.iccid, this.durationEnd, this.durationStart);
	}
}
