/*
 * Parses an XML byte array whose root element is sdk into two server URLs and several certificate
 * strings, then exposes them through getters and value-based equals and hashCode. The constructor
 * builds a pull parser and hands it to parseSdk. parseSdk walks the root's children, reads element
 * text with readText, and descends one level into settings for url and urlSecure. Unknown elements
 * are logged and passed over with skip. Any field whose element is absent from the XML stays null.
 */
package unnamed;

import static unnamed.NativeLogger.LOG;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Objects;

import lombok.SneakyThrows;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SdkSettings {
	
	/**
	 * Element names that parseSdk compares with case-sensitive equals against parser.getName().
	 */
	private static final class NestedTags {
		public static final String SDK = "sdk";
		public static final String SSMS_SSL_BUNDLE = "ssmsSSLBundle";
		public static final String SSMS_CA = "certificateSsmsCa";
		public static final String SSMS_CA_ASM = "certificateSsmsCaAsm";
		public static final String SSMS_CA_CV = "certificateSsmsCaCv";
		public static final String SSMS_CA_ASM_CV = "certificateSsmsCaAsmCv";
		public static final String SETTINGS = "settings";
		public final static String URL = "url";
		public final static String URL_SECURE = "urlSecure";
	}
	
	private URL url;
	private URL urlSecure;
	private String ssmsSSLBundle;
	private String certificateSsmsCa;
	private String certificateSsmsCaAsm;
	private String certificateSsmsCaCv;
	private String certificateSsmsCaAsmCv;
	
	/**
	 * Log prefix for the messages about unknown elements; classNameOf gives the simple class name.
	 */
	private String tag = CommonUtils.classNameOf(this);
	public final URL getUrl() {
		return url;
	}
	
	public final URL getUrlSecure() {
		return urlSecure;
	}
	
	public final String getCertificateSsmsCa() {
		// null when the tag was absent from the XML; the same holds for the other certificate
		// getters.
		return certificateSsmsCa;
	}
	
	public final String getCertificateSsmsCaAsm() {
		return certificateSsmsCaAsm;
	}
	
	public final String getCertificateSsmsCaCv() {
		return certificateSsmsCaCv;
	}
	
	public final String getCertificateSsmsCaAsmCv() {
		return certificateSsmsCaAsmCv;
	}
	
	/**
	 * Builds a new String from ssmsSSLBundle, so it throws NullPointerException when the XML had
	 * no ssmsSSLBundle element.
	 */
	public final String getServerPublicKey() {
		return new String(ssmsSSLBundle);
	}
	
	public SdkSettings(byte[] xml) throws XmlPullParserException, IOException {
		// The input must be a complete document; parse errors reach the caller, and the stream
		// is closed either way.
		InputStream in = new ByteArrayInputStream(xml);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			// nextTag skips the XML declaration and whitespace to reach the root start tag, which
			// parseSdk then requires to be sdk.
			parser.nextTag();
			parseSdk(parser);
		} finally {
			in.close();
		}
	}

	@Override
	public final String toString() {
		StringBuilder res = new StringBuilder(200);
		res.append("<mUrl> = ").append(this.url).append("\n<urlSecure> = ")
			.append(this.urlSecure);
		// Print first 16 symbols only (fewer when shorter; null when the tag was missing).
		res.append("\n<ssmsSSLBundle> = ")
			.append(String.format("%.16s", this.ssmsSSLBundle)).append("...");
		res.append("\n<certificateSsmsCa> = ")
			.append(String.format("%.16s", this.certificateSsmsCa)).append("...");
		res.append("\n<certificateSsmsCaAsm> = ")
			.append(String.format("%.16s", this.certificateSsmsCaAsm)).append("...");
		res.append("\n<certificateSsmsCaCv> = ")
			.append(String.format("%.16s", this.certificateSsmsCaCv)).append("...");
		res.append("\n<certificateSsmsCaAsmCv> = ")
			.append(String.format("%.16s", this.certificateSsmsCaAsmCv)).append("...");
		return res.toString();
	}

	@SneakyThrows
	private void parseSdk(XmlPullParser parser) {
		parser.require(XmlPullParser.START_TAG, null, NestedTags.SDK);
		// The loop stops at the first END_TAG at this level, which is sdk's closing tag because
		// readText, the settings loop and skip each consume a child element completely; text and
		// comments between children fall through the continue.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (NestedTags.SSMS_SSL_BUNDLE.equals(name)) {
				this.ssmsSSLBundle = readText(parser, NestedTags.SSMS_SSL_BUNDLE);
			} else if (NestedTags.SSMS_CA.equals(name)) {
				this.certificateSsmsCa = readText(parser, NestedTags.SSMS_CA);
			} else if (NestedTags.SSMS_CA_ASM.equals(name)) {
				this.certificateSsmsCaAsm =
					readText(parser, NestedTags.SSMS_CA_ASM);
			} else if (NestedTags.SSMS_CA_CV.equals(name)) {
				this.certificateSsmsCaCv =
					readText(parser, NestedTags.SSMS_CA_CV);
			} else if (NestedTags.SSMS_CA_ASM_CV.equals(name)) {
				this.certificateSsmsCaAsmCv =
					readText(parser, NestedTags.SSMS_CA_ASM_CV);
			} else if (NestedTags.SETTINGS.equals(name)) {
				// The settings element is handled inline, with the same loop pattern one level
				// deeper; any child other than url and urlSecure is logged and skipped with its
				// whole subtree.
				parser.require(XmlPullParser.START_TAG, null,
					NestedTags.SETTINGS);
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					String settingsName = parser.getName();
					if (NestedTags.URL.equals(settingsName)) {
						// new URL throws MalformedURLException on bad text, and @SneakyThrows lets
						// it escape the constructor; an empty url element gives "" and fails the
						// same way.
						this.url = new URL(readText(parser, NestedTags.URL));
					} else if (NestedTags.URL_SECURE.equals(settingsName)) {
						this.urlSecure =
							new URL(readText(parser, NestedTags.URL_SECURE));
					} else {
						LOG.appendWithThread(this.tag).appendPlaceholder(691)
							.appendText(settingsName).newLine();
						skip(parser);
					}
				}
				// Confirms the inner loop ended on the closing settings tag before the outer loop
				// moves to the next sdk child.
				parser.require(XmlPullParser.END_TAG, null, NestedTags.SETTINGS);
			} else {
				LOG.appendWithThread(this.tag).appendPlaceholder(692).appendText(name).newLine();
				skip(parser);
			}
		}
		
	}
	
	@SneakyThrows
	private static String readText(XmlPullParser parser, String tag) {
		String result = "";
		parser.require(XmlPullParser.START_TAG, null, tag);
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, null, tag);
		return result;
	}
	
	@SneakyThrows
	private static void skip(XmlPullParser parser) {
		  if (parser.getEventType() != XmlPullParser.START_TAG) {
		    throw new IllegalStateException();
		  }
		  // depth counts open elements starting from the current one and ends on its matching end
		  // tag; for <a><b/></a> it goes 2 at b's start, 1 at b's end, 0 at a's end.
		  int depth = 1;
		  while (depth != 0) {
		    switch (parser.next()) {
		    case XmlPullParser.END_TAG:
		      depth--;
		      break;
		    case XmlPullParser.START_TAG:
		      depth++;
		      break;
		    default:
		    	break;
		    }
		  }
	}
	
	@Override
	public final boolean equals(Object obj) {
		if (!(obj instanceof SdkSettings)) {
			return false;
		}
		SdkSettings theOther = (SdkSettings) obj;
		// A field that is null, as after XML lacking its tag, equals only null.
		if (Objects.equals(this.certificateSsmsCa, theOther.certificateSsmsCa)
			&& Objects.equals(this.certificateSsmsCaAsm, theOther.certificateSsmsCaAsm)
			&& Objects.equals(this.certificateSsmsCaAsmCv, theOther.certificateSsmsCaAsmCv)
			&& Objects.equals(this.certificateSsmsCaCv, theOther.certificateSsmsCaCv)
			&& Objects.equals(this.ssmsSSLBundle, theOther.ssmsSSLBundle)
			&& Objects.equals(this.url, theOther.url)
			&& Objects.equals(this.urlSecure, theOther.urlSecure)) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public final int hashCode() {
		// Each field's hash is folded in as result = 31 * result + hash, starting from 17; a null
		// field contributes 0.
		final int prime = 31;
		int result = 17;
		result = prime * result + Objects.hashCode(this.certificateSsmsCa);
		result = prime * result + Objects.hashCode(this.certificateSsmsCaAsm);
		result = prime * result + Objects.hashCode(this.certificateSsmsCaAsmCv);
		result = prime * result + Objects.hashCode(this.certificateSsmsCaCv);
		result = prime * result + Objects.hashCode(this.ssmsSSLBundle);
		result = prime * result + Objects.hashCode(this.url);
		result = prime * result + Objects.hashCode(this.urlSecure);
		return result;
	}
}
