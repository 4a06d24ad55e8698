package com.norrirex.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

	public class LcidToLocale {
		/**
		 * Built once during class initialization, before any call to toLocale can read it. No
		 * method writes to it afterwards, so lookups only ever see the finished table.
		 */
		private static final Map<Integer, Locale> m = initMap();
	
		/**
		 * Several distinct codes map to equal Locales, so the table cannot be inverted. For
		 * example, 0x0004 and 0x0804 both give zh_CN, and 0x082c and 0x042c both give az_AZ. Each
		 * put makes its own Locale object, and equal entries compare equal with equals.
		 */
		private static Map<Integer, Locale> initMap() {
			Map<Integer, Locale> m = new HashMap<Integer, Locale>();
			// Keys are written as four-digit hex strings and parsed with radix 16, so "0436"
			// becomes 0x0436 = 1078. Any string that is not valid hex throws NumberFormatException
			// here, which fails class initialization and makes every later use of this class
			// throw.
			m.put(Integer.parseInt("0436", 16), new Locale("af", "ZA")); // Afrikaans - South Africa
			m.put(Integer.parseInt("041c", 16), new Locale("sq", "AL")); // Albanian - Albania
			// The Arabic entries share the low byte 0x01 and differ in the upper bits in steps of
			// 0x0400. For example, 0x0401 = 1025, 0x0801 = 2049 and 0x0c01 = 3073. Other language
			// groups below follow the same layout.
			m.put(Integer.parseInt("0401", 16), new Locale("ar", "SA")); // Arabic - Saudi Arabia
			m.put(Integer.parseInt("0801", 16), new Locale("ar", "IQ")); // Arabic - Iraq
			m.put(Integer.parseInt("0c01", 16), new Locale("ar", "EG")); // Arabic - Egypt
			m.put(Integer.parseInt("1001", 16), new Locale("ar", "LR")); // Arabic - Libya
			m.put(Integer.parseInt("1401", 16), new Locale("ar", "DZ")); // Arabic - Algeria
			m.put(Integer.parseInt("1801", 16), new Locale("ar", "MA")); // Arabic - Morocco
			m.put(Integer.parseInt("1c01", 16), new Locale("ar", "TN")); // Arabic - Tunisia
			m.put(Integer.parseInt("2001", 16), new Locale("ar", "OM")); // Arabic - Oman
			m.put(Integer.parseInt("2401", 16), new Locale("ar", "YE")); // Arabic - Yemen
			m.put(Integer.parseInt("2801", 16), new Locale("ar", "CH")); // Arabic - Syria
			m.put(Integer.parseInt("2c01", 16), new Locale("ar", "JO")); // Arabic - Jordan
			m.put(Integer.parseInt("3001", 16), new Locale("ar", "LB")); // Arabic - Lebanon
			m.put(Integer.parseInt("3401", 16), new Locale("ar", "KW")); // Arabic - Kuwait
			m.put(Integer.parseInt("3801", 16), new Locale("ar", "TV")); // Arabic - U.A.E.
			m.put(Integer.parseInt("3c01", 16), new Locale("ar", "BH")); // Arabic - Bahrain
			m.put(Integer.parseInt("4001", 16), new Locale("ar", "QA")); // Arabic - Qatar
			m.put(Integer.parseInt("042b", 16), new Locale("hy", "AM")); // Armenian - Armenia
			// This code and the next give the same two-part Locale. A Locale built only from
			// language and country carries no script, so the Cyrillic and Latin codes cannot be
			// told apart after lookup.
			m.put(Integer.parseInt("082c", 16), new Locale("az", "AZ")); // Azeri (Cyrillic)
			m.put(Integer.parseInt("042c", 16), new Locale("az", "AZ")); // Azeri (Latin)
			m.put(Integer.parseInt("042d", 16), new Locale("eu", "BB")); // Basque
			m.put(Integer.parseInt("0423", 16), new Locale("eu", "BY")); // Belarusian
			m.put(Integer.parseInt("201a", 16), new Locale("bi", "BA")); // Bosnian (Cyrillic) - Bosnia/Herzegovina
			m.put(Integer.parseInt("141a", 16), new Locale("bi", "BA")); // Bosnian (Latin) -
																		// Bosnia/Herzegovina
			m.put(Integer.parseInt("0402", 16), new Locale("bg", "BG")); // Bulgarian
			m.put(Integer.parseInt("0403", 16), new Locale("ca", "CV")); // Catalan
			// 0x0004 = 4 has no upper region bits, unlike the other keys. It still gets its own
			// entry, equal to the one for 0x0804.
			m.put(Integer.parseInt("0004", 16), new Locale("zh", "CN")); // Chinese - Simplified
			m.put(Integer.parseInt("0404", 16), new Locale("zh", "TW")); // Chinese - Taiwan
			m.put(Integer.parseInt("0804", 16), new Locale("zh", "CN")); // Chinese - PRC
			m.put(Integer.parseInt("0c04", 16), new Locale("zh", "HK")); // Chinese - Hong Kong S.A.R.
			m.put(Integer.parseInt("1004", 16), new Locale("zh", "SG")); // Chinese - Singapore
			m.put(Integer.parseInt("1404", 16), new Locale("zh", "MO")); // Chinese - Macau S.A.R.
			// 0x7c04 = 31748 is the largest key in the table. It maps to the same Locale as
			// 0x0404.
			m.put(Integer.parseInt("7c04", 16), new Locale("zh", "TW")); // Chinese - Traditional
			m.put(Integer.parseInt("041a", 16), new Locale("hr", "HR")); // Croatian
			m.put(Integer.parseInt("101a", 16), new Locale("hr", "BA")); // Croatian (Latin) - Bosnia/Herzegovina
			m.put(Integer.parseInt("0405", 16), new Locale("cs", "CZ")); // Czech
			m.put(Integer.parseInt("0406", 16), new Locale("da", "DK")); // Danish
			m.put(Integer.parseInt("0465", 16), new Locale("da", "MV")); // Divehi
			m.put(Integer.parseInt("0813", 16), new Locale("nl", "BE")); // Dutch - Belgium
			m.put(Integer.parseInt("0413", 16), new Locale("nl", "NL")); // Dutch - The Netherlands
			m.put(Integer.parseInt("1009", 16), new Locale("en", "CA")); // English - Canada
			m.put(Integer.parseInt("2009", 16), new Locale("en", "JM")); // English - Jamaica
			m.put(Integer.parseInt("2409", 16), new Locale("en", "CV")); // English - Caribbean
			m.put(Integer.parseInt("2809", 16), new Locale("en", "BZ")); // English - Belize
			m.put(Integer.parseInt("2c09", 16), new Locale("en", "TO")); // English - Trinidad
			m.put(Integer.parseInt("0809", 16), new Locale("en", "GB")); // English - United Kingdom
			m.put(Integer.parseInt("1809", 16), new Locale("en", "IE")); // English - Ireland
			m.put(Integer.parseInt("1c09", 16), new Locale("en", "ZA")); // English - South Africa
			m.put(Integer.parseInt("3009", 16), new Locale("en", "ZW")); // English - Zimbabwe
			m.put(Integer.parseInt("0c09", 16), new Locale("en", "AU")); // English - Australia
			m.put(Integer.parseInt("1409", 16), new Locale("en", "NZ")); // English - New Zealand
			m.put(Integer.parseInt("3409", 16), new Locale("en", "PH")); // English - Philippines
			m.put(Integer.parseInt("0409", 16), new Locale("en", "US")); // English - United States
			m.put(Integer.parseInt("0425", 16), new Locale("et", "EE")); // Estonian
			m.put(Integer.parseInt("0438", 16), new Locale("fo", "FO")); // Faroese
			m.put(Integer.parseInt("0464", 16), new Locale("fj", "PH")); // Filipino
			m.put(Integer.parseInt("040b", 16), new Locale("fi", "FI")); // Finnish
			m.put(Integer.parseInt("0c0c", 16), new Locale("fr", "CA")); // French - Canada
			m.put(Integer.parseInt("040c", 16), new Locale("fr", "FR")); // French - France
			m.put(Integer.parseInt("180c", 16), new Locale("fr", "MD")); // French - Monaco
			m.put(Integer.parseInt("100c", 16), new Locale("fr", "CH")); // French - Switzerland
			m.put(Integer.parseInt("080c", 16), new Locale("fr", "BE")); // French - Belgium
			m.put(Integer.parseInt("140c", 16), new Locale("fr", "LU")); // French - Luxembourg
			m.put(Integer.parseInt("0462", 16), new Locale("fy", "NL")); // Frisian - Netherlands
			m.put(Integer.parseInt("0456", 16), new Locale("gl", "GA")); // Galician
			m.put(Integer.parseInt("0437", 16), new Locale("ka", "GE")); // Georgian
			m.put(Integer.parseInt("0407", 16), new Locale("de", "DE")); // German - Germany
			m.put(Integer.parseInt("0807", 16), new Locale("de", "CH")); // German - Switzerland
			m.put(Integer.parseInt("0c07", 16), new Locale("de", "AT")); // German - Austria
			m.put(Integer.parseInt("1407", 16), new Locale("de", "LI")); // German - Liechtenstein
			m.put(Integer.parseInt("1007", 16), new Locale("de", "LU")); // German - Luxembourg
			m.put(Integer.parseInt("0408", 16), new Locale("el", "GR")); // Greek
			m.put(Integer.parseInt("0447", 16), new Locale("gu", "IN")); // Gujarati
			m.put(Integer.parseInt("040d", 16), new Locale("he", "IL")); // Hebrew
			m.put(Integer.parseInt("0439", 16), new Locale("hi", "IN")); // Hindi
			m.put(Integer.parseInt("040e", 16), new Locale("hu", "HU")); // Hungarian
			m.put(Integer.parseInt("040f", 16), new Locale("is", "IS")); // Icelandic
			m.put(Integer.parseInt("0421", 16), new Locale("id", "ID")); // Indonesian
			m.put(Integer.parseInt("085d", 16), new Locale("iu", "CA")); // Inuktitut - Latin
			m.put(Integer.parseInt("083c", 16), new Locale("ga", "IE")); // Irish - Ireland
			m.put(Integer.parseInt("0434", 16), new Locale("ga", "ZA")); // isiXhosa / Xhosa - South Africa
			m.put(Integer.parseInt("0435", 16), new Locale("ga", "ZA")); // isiZulu / Zulu - South Africa
			m.put(Integer.parseInt("0410", 16), new Locale("it", "IT")); // Italian - Italy
			m.put(Integer.parseInt("0810", 16), new Locale("it", "CH")); // Italian - Switzerland
			m.put(Integer.parseInt("0411", 16), new Locale("ja", "JP")); // Japanese
			m.put(Integer.parseInt("044b", 16), new Locale("kn", "IN")); // Kannada - India
			m.put(Integer.parseInt("043f", 16), new Locale("kk", "KZ")); // Kazakh
			m.put(Integer.parseInt("0441", 16), new Locale("rn", "KE")); // Kiswahili
			m.put(Integer.parseInt("0457", 16), new Locale("rn", "IN")); // Konkani
			m.put(Integer.parseInt("0412", 16), new Locale("ko", "KR")); // Korean
			m.put(Integer.parseInt("0440", 16), new Locale("ku", "KE")); // Kyrgyz - Cyrillic
			m.put(Integer.parseInt("0426", 16), new Locale("lv", "LV")); // Latvian
			m.put(Integer.parseInt("0427", 16), new Locale("lt", "LT")); // Lithuanian
			m.put(Integer.parseInt("046e", 16), new Locale("lt", "LU")); // Luxembourgish - Luxembourg
			m.put(Integer.parseInt("042f", 16), new Locale("mk", "MO")); // FYRO Macedonian
			m.put(Integer.parseInt("043e", 16), new Locale("ms", "MY")); // Malay - Malaysia
			m.put(Integer.parseInt("083e", 16), new Locale("ms", "BN")); // Malay - Brunei
			m.put(Integer.parseInt("043a", 16), new Locale("mt", "MT")); // Maltese
			m.put(Integer.parseInt("0481", 16), new Locale("mi", "NZ")); // Maori - New Zealand
			m.put(Integer.parseInt("047a", 16), new Locale("mi", "CL")); // Mapudungun - Chile
			m.put(Integer.parseInt("044e", 16), new Locale("mr", "IN")); // Marathi - India
			m.put(Integer.parseInt("047c", 16), new Locale("mr", "FM")); // Mohawk - Canada
			m.put(Integer.parseInt("0450", 16), new Locale("mn", "MN")); // Mongolian
			m.put(Integer.parseInt("0461", 16), new Locale("ne", "NP")); // Nepali - Nepal
			// The Bokmål and Nynorsk codes both give no_NO, so the variant is lost on lookup.
			m.put(Integer.parseInt("0414", 16), new Locale("no", "NO")); // Norwegian (Bokmål) - Norway
			m.put(Integer.parseInt("0814", 16), new Locale("no", "NO")); // Norwegian (Nynorsk) - Norway
			m.put(Integer.parseInt("0463", 16), new Locale("om", "AF")); // Pashto - Afghanistan
			m.put(Integer.parseInt("0429", 16), new Locale("fa", "IR")); // Persian
			m.put(Integer.parseInt("0415", 16), new Locale("pl", "PL")); // Polish
			m.put(Integer.parseInt("0416", 16), new Locale("pt", "BR")); // Portuguese - Brazil
			m.put(Integer.parseInt("0816", 16), new Locale("pt", "PT")); // Portuguese - Portugal
			m.put(Integer.parseInt("0446", 16), new Locale("pa", "IN")); // Punjabi
			m.put(Integer.parseInt("046b", 16), new Locale("qu", "BO")); // Quechua (Bolivia)
			m.put(Integer.parseInt("086b", 16), new Locale("qu", "EC")); // Quechua (Ecuador)
			m.put(Integer.parseInt("0c6b", 16), new Locale("qu", "PE")); // Quechua (Peru)
			m.put(Integer.parseInt("0418", 16), new Locale("ro", "RO")); // Romanian - Romania
			m.put(Integer.parseInt("0417", 16), new Locale("ro", "CH")); // Romansh - Switzerland
			m.put(Integer.parseInt("0419", 16), new Locale("ru", "RU")); // Russian
			m.put(Integer.parseInt("243b", 16), new Locale("ru", "FI")); // Sami Inari Finland
			m.put(Integer.parseInt("143b", 16), new Locale("ru", "SE")); // Sami Lule Sweden
			m.put(Integer.parseInt("103b", 16), new Locale("ru", "NO")); // Sami Lule Norway
			m.put(Integer.parseInt("043b", 16), new Locale("ru", "NO")); // Sami Northern Norway
			m.put(Integer.parseInt("083b", 16), new Locale("ru", "SE")); // Sami Northern Sweden
			m.put(Integer.parseInt("0c3b", 16), new Locale("ru", "FI")); // Sami Northern Finland
			m.put(Integer.parseInt("203b", 16), new Locale("ru", "FI")); // Sami Skolt Finland
			m.put(Integer.parseInt("183b", 16), new Locale("ru", "NO")); // Sami Southern Norway
			m.put(Integer.parseInt("1c3b", 16), new Locale("ru", "SE")); // Sami Southern Sweden
			m.put(Integer.parseInt("044f", 16), new Locale("sa", "IN")); // Sanskrit - India
			// This key is put twice with equal values. HashMap.put replaces the earlier entry, so
			// the map keeps one entry and its size does not grow.
			m.put(Integer.parseInt("0c1a", 16), new Locale("sr", "RS")); // Serbian - Cyrillic
			m.put(Integer.parseInt("0c1a", 16), new Locale("sr", "RS")); // Serbian - Cyrillic
			m.put(Integer.parseInt("1c1a", 16), new Locale("sr", "BA")); // Serbian Cyrillic Bosnia/Herzegovina
			// This key is put twice with equal values. The second put replaces the first, and the
			// map keeps one entry.
			m.put(Integer.parseInt("081a", 16), new Locale("sr", "RS")); // Serbian (Latin)
			m.put(Integer.parseInt("081a", 16), new Locale("sr", "RS")); // Serbian (Latin)
			m.put(Integer.parseInt("181a", 16), new Locale("sr", "BA")); // Serbian (Latin)
			m.put(Integer.parseInt("046c", 16), new Locale("st", "ZA")); // Sesotho sa Leboa / Pedi - South Africa
			m.put(Integer.parseInt("0432", 16), new Locale("tn", "ZA")); // Setswana / Tswana
			m.put(Integer.parseInt("041b", 16), new Locale("sk", "SK")); // Slovak
			m.put(Integer.parseInt("0424", 16), new Locale("sl", "SI")); // Slovenian
			m.put(Integer.parseInt("080a", 16), new Locale("es", "MX")); // Spanish - Mexico
			m.put(Integer.parseInt("100a", 16), new Locale("es", "GT")); // Spanish - Guatemala
			m.put(Integer.parseInt("140a", 16), new Locale("es", "CR")); // Spanish - Costa Rica
			m.put(Integer.parseInt("180a", 16), new Locale("es", "PA")); // Spanish - Panama
			m.put(Integer.parseInt("1c0a", 16), new Locale("es", "DO")); // Spanish - Dominican Republic
			m.put(Integer.parseInt("200a", 16), new Locale("es", "VE")); // Spanish - Venezuela
			m.put(Integer.parseInt("240a", 16), new Locale("es", "CO")); // Spanish - Colombia
			m.put(Integer.parseInt("280a", 16), new Locale("es", "PE")); // Spanish - Peru
			m.put(Integer.parseInt("2c0a", 16), new Locale("es", "AR")); // Spanish - Argentina
			m.put(Integer.parseInt("300a", 16), new Locale("es", "EC")); // Spanish - Ecuador
			m.put(Integer.parseInt("340a", 16), new Locale("es", "CL")); // Spanish - Chile
			m.put(Integer.parseInt("3c0a", 16), new Locale("es", "PY")); // Spanish - Paraguay
			m.put(Integer.parseInt("400a", 16), new Locale("es", "BO")); // Spanish - Bolivia
			m.put(Integer.parseInt("440a", 16), new Locale("es", "SV")); // Spanish - El Salvador
			m.put(Integer.parseInt("480a", 16), new Locale("es", "HN")); // Spanish - Honduras
			m.put(Integer.parseInt("4c0a", 16), new Locale("es", "NI")); // Spanish - Nicaragua
			m.put(Integer.parseInt("500a", 16), new Locale("es", "CO")); // Spanish - Puerto Rico
			m.put(Integer.parseInt("380a", 16), new Locale("es", "UY")); // Spanish - Uruguay
			// The modern-sort and traditional-sort codes both give es_ES. The sort order is not
			// represented in the resulting Locale.
			m.put(Integer.parseInt("0c0a", 16), new Locale("es", "ES")); // Spanish - Spain (Modern Sort)
			m.put(Integer.parseInt("040a", 16), new Locale("es", "ES")); // Spanish - Spain (Traditional Sort)
			m.put(Integer.parseInt("041d", 16), new Locale("sv", "SE")); // Swedish - Sweden
			m.put(Integer.parseInt("081d", 16), new Locale("sv", "FI")); // Swedish - Finland
			m.put(Integer.parseInt("045a", 16), new Locale("sv", "CH")); // Syriac
			m.put(Integer.parseInt("0449", 16), new Locale("ta", "IN")); // Tamil - India
			m.put(Integer.parseInt("0444", 16), new Locale("tt", "RO")); // Tatar
			m.put(Integer.parseInt("044a", 16), new Locale("te", "IN")); // Telugu - India
			m.put(Integer.parseInt("041e", 16), new Locale("th", "TH")); // Thai
			m.put(Integer.parseInt("041f", 16), new Locale("tr", "TR")); // Turkish
			m.put(Integer.parseInt("0422", 16), new Locale("uk", "UA")); // Ukrainian
			m.put(Integer.parseInt("0420", 16), new Locale("ur", "PK")); // Urdu
			// The Cyrillic and Latin codes both give uz_UZ, so the script distinction is not kept.
			m.put(Integer.parseInt("0843", 16), new Locale("uz", "UZ")); // Uzbek - Cyrillic
			m.put(Integer.parseInt("0443", 16), new Locale("uz", "UZ")); // Uzbek - Latin
			m.put(Integer.parseInt("042a", 16), new Locale("vi", "VN")); // Vietnamese
			m.put(Integer.parseInt("0452", 16), new Locale("cy", "GB")); // Welsh
			return m;
		}
	
		/**
		 * Returns null for any code not in the table, including 0 and negative values, and applies
		 * no fallback, so callers must handle null. The int is boxed to Integer, and the lookup
		 * matches by numeric value, not by object identity.
		 */
		public static Locale toLocale(int lcid) {
			return m.get(lcid);
		}
	}
