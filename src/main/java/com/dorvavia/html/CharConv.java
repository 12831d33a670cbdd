package com.dorvavia.html;

import com.dorvavia.common.lang.PropertyUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A fast transformation of HTML special characters into SGML entities,
 * and vice versa
 *
 * We focus on supporting the SGML entities defined by HTML 4.0.
 *
 */
@PublicApi
public class CharConv {
    protected static final String CLASS = CharConv.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * This flag encodes linebreaks into <br> tags. Default behavior.
     */
    public final static int FLAG_TRANSLATE_LINEBREAK   = 0x00000001;
    /**
     * This flag causes non-ascii characters to not be considered for
     * conversion to SGML entities.
     */
    public final static int FLAG_NOT_ENCODE_NON_ASCIIS = 0x00000002;
    /**
     * This flag causes the encoder to leave < > & alone (i.e. assume are
     * allowed tags)
     */
    public final static int FLAG_ALLOW_HTML = 0x00000004;
    /**
     * No special treatment for line breaks, first 8 bit characters, and html tags
     */
    public final static int FLAG_NO_EXTRA_TRANSLATE = 0;

    /** If the VM argument com.dorvavia.html.urlEncoding is specified the value will be used for the
     * encoding of non-supported characters
     * otherwise the default is UTF-8
     */
    public static final String URL_CHARACTER_ENCODING = PropertyUtil.getSystemProperty("com.dorvavia.html.urlEncoding", "UTF-8");

    /**
     * The meat : an array where the code we should output for
     * character value 0 <= i <= 255 is in position i.
     */
    public String[] iso8859ToHTML = new String[256];
    private boolean encodeAllNonASCIIs;
    /**
     * With allowHTML, double quote and apostrophe are left alone too, not only < > &.
     */
    private boolean allowHTML;

    /**
     * Keys are entity names without '&' and ';'. The map is filled from iso8859_1 and
     * OTHER_UNICODES only, so "&euro;" decodes to U+20AC, never to 0x80. Lookup is case-sensitive:
     * "Scaron" and "scaron" are different keys.
     */
    public static final TreeMap HTMLToiso8859 = new TreeMap();

    /**
     * These are entity names for the characters Windows-1252 places at 0x80–0x9F, indexed by those
     * raw char values. The constructor and main use them, but decoding does not. Names starting
     * with '#' produce numeric references such as "&#381;".
     */
    public final static OneChar[] cp1252 = {
// euro
new OneChar("euro",  0x80),
new OneChar("sbquo",  0x82),
new OneChar("fnof",  0x83),
new OneChar("bdquo",  0x84),
new OneChar("hellip",  0x85),
new OneChar("dagger",  0x86),
new OneChar("Dagger",  0x87),
new OneChar("circ",  0x88), // i.e. hat
new OneChar("permil",  0x89),
new OneChar("Scaron",  0x8A),
new OneChar("lsaquo",  0x8B),
new OneChar("OElig",  0x8C),
new OneChar("#381",  0x8E),
new OneChar("lsquo",  0x91),
new OneChar("rsquo",  0x92), // single quote
new OneChar("ldquo",  0x93), // double quotes, at top
new OneChar("rdquo",  0x94), // double quote, bottom
new OneChar("bull",  0x95),
                                     new OneChar("ndash",  0x96),
                                     new OneChar("mdash",  0x97),
                                     new OneChar("tilde",  0x98),
                                     new OneChar("trade",  0x99),
                                     new OneChar("scaron",  0x9A),
                                     new OneChar("rsaquo",  0x9B),
                                     new OneChar("oelig",  0x9C),
                                     new OneChar("#382",  0x9E),
                                     new OneChar("Yuml",  0x9F),
                                 };

    /**
     * This table is used both to decode these names and, through OTHER_UNICODES_MAP, to encode
     * characters above 255.
     */
    private static final OneChar[] OTHER_UNICODES = {
    // Other stuff in html4.0 (same is outside iso8859-1 exept hat and tilde)
    new OneChar("OElig",  0x152),
    new OneChar("oelig",  0x153),
    new OneChar("Scaron",  0x160),
    new OneChar("scaron",  0x161),
    new OneChar("Yuml",  0x178),
    new OneChar("fnof",  0x192),
    new OneChar("circ",  0x02C6), //circumflex accent
    new OneChar("tilde",  0x02DC),
    // Greek
    new OneChar("Alpha",  0x0391), new OneChar("Beta",  0x0392),
    new OneChar("Gamma",  0x0393), new OneChar("Delta",  0x0394),
    new OneChar("Epsilon",  0x0395), new OneChar("Zeta",  0x0396),
    new OneChar("Eta",  0x0397), new OneChar("Theta",  0x0398),
    new OneChar("Iota",  0x0399), new OneChar("Kappa",  0x039A),
    new OneChar("Lambda",  0x039B), new OneChar("Mu",  0x039C),
    new OneChar("Nu",  0x039D), new OneChar("Xi",  0x039E),
    new OneChar("Omicron",  0x039F), new OneChar("Pi",  0x03A0),
    new OneChar("Rho",  0x03A1), new OneChar("Sigma",  0x03A3),
    new OneChar("Tau",  0x03A4), new OneChar("Upsilon",  0x03A5),
    new OneChar("Phi",  0x03A6), new OneChar("Chi",  0x03A7),
    new OneChar("Psi",  0x03A8), new OneChar("Omega",  0x03A9),

    new OneChar("alpha",  0x03B1), new OneChar("beta",  0x03B2),
    new OneChar("gamma",  0x03B3), new OneChar("delta",  0x03B4),
    new OneChar("epsilon",  0x03B5), new OneChar("zeta",  0x03B6),
    new OneChar("eta",  0x03B7), new OneChar("theta",  0x03B8),
    new OneChar("iota",  0x03B9), new OneChar("kappa",  0x03BA),
    new OneChar("lambda",  0x03BB), new OneChar("mu",  0x03BC),
    new OneChar("nu",  0x03BD), new OneChar("xi",  0x03BE),
    new OneChar("omicron",  0x03BF), new OneChar("pi",  0x03C0),
    new OneChar("rho",  0x03C1), new OneChar("sigmaf",  0x03C2),
    new OneChar("sigma",  0x03C3), new OneChar("tau",  0x03C4),
    new OneChar("upsilon",  0x03C5), new OneChar("phi",  0x03C6),
    new OneChar("chi",  0x03C7), new OneChar("psi",  0x03C8),
    new OneChar("omega",  0x03C9),
    new OneChar("thetasym",  0x03D1),
    new OneChar("upsih",  0x03D2),
    new OneChar("piv",  0x03D6),

    // some general punctuations
    new OneChar("ensp",  0x2002),
    new OneChar("emsp",  0x2003),
    new OneChar("thinsp",  0x2009),
    new OneChar("zwnj",  0x200C),
    new OneChar("zwj",  0x200D),
    new OneChar("lrm",  0x200E),
    new OneChar("rlm",  0x200F),
    new OneChar("ndash",  0x2013),
    new OneChar("mdash",  0x2014),
    new OneChar("lsquo",  0x2018),
    new OneChar("rsquo",  0x2019),
    new OneChar("sbquo",  0x201A),
    new OneChar("ldquo",  0x201C),
    new OneChar("rdquo",  0x201D),
    new OneChar("bdquo",  0x201E),
    new OneChar("dagger",  0x2020),
    new OneChar("Dagger",  0x2021),
    new OneChar("bull",  0x2022),
    new OneChar("hellip",  0x2026),
    new OneChar("permil",  0x2030),
    new OneChar("prime",  0x2032),
    new OneChar("Prime",  0x2033),
    new OneChar("lsaquo",  0x2039),
    new OneChar("rsaquo",  0x203A),
    new OneChar("oline",  0x203E),
    new OneChar("frasl",  0x2044),
    new OneChar("euro",  0x20AC),

    // Letterlike symbols
    new OneChar("image",  0x2111), // black letter capital I
    new OneChar("weierp",  0x2118), // script capital P
    new OneChar("real",  0x211C), // black letter capital R
    new OneChar("trade",  0x2122), // trade mark sign

    new OneChar("alefsym",  0x2135),

    // Arrows
    new OneChar("larr",  0x2190), new OneChar("uarr",  0x2191),
    new OneChar("rarr",  0x2192), new OneChar("darr",  0x2193),
    new OneChar("harr",  0x2194),
    new OneChar("crarr",  0x21B5),
    new OneChar("lArr",  0x21D0),
    new OneChar("uArr",  0x21D1),
    new OneChar("rArr",  0x21D2),
    new OneChar("dArr",  0x21D3),
    new OneChar("hArr",  0x21D4),

    // Mathematical operators
    new OneChar("forall",  0x2200), new OneChar("part",  0x2202),
    new OneChar("exist",  0x2203), new OneChar("empty",  0x2205),
    new OneChar("nabla",  0x2207), new OneChar("isin",  0x2208),
    new OneChar("notin",  0x2209), new OneChar("ni",  0x220B),

    new OneChar("prod",  0x220F), // product
    new OneChar("sum",  0x2211), // summation sign
    new OneChar("minus",  0x2212),
    new OneChar("lowast",  0x2217), // asterisk operator

    new OneChar("radic",  0x221A), // square root
    new OneChar("prop",  0x221D), new OneChar("infin",  0x221E),
    new OneChar("ang",  0x2220), new OneChar("and",  0x2227),
    new OneChar("or",  0x2228), new OneChar("cap",  0x2229),
    new OneChar("cup",  0x222A), new OneChar("int",  0x222B),
    new OneChar("there4",  0x2234),
    new OneChar("sim",  0x223C), // tilde
    new OneChar("cong",  0x2245),
    new OneChar("asymp",  0x2248), new OneChar("ne",  0x2260),
    new OneChar("equiv",  0x2261), new OneChar("le",  0x2264),
    new OneChar("ge",  0x2265), new OneChar("sub",  0x2282),
    new OneChar("sup",  0x2283), new OneChar("nsub",  0x2284),
    new OneChar("sube",  0x2286), new OneChar("supe",  0x2287),
    new OneChar("oplus",  0x2295), new OneChar("otimes",  0x2297),
    new OneChar("perp",  0x22A5), new OneChar("sdot",  0x22C5),
    new OneChar("lceil",  0x2308),
    new OneChar("rceil",  0x2309),
    new OneChar("lfloor",  0x230A),
    new OneChar("rfloor",  0x230B),

    new OneChar("lang",  0x2329),
    new OneChar("rang",  0x232A),
    new OneChar("loz",  0x25CA), // lozenge
    new OneChar("spades",  0x2660), // black spade suit
    new OneChar("clubs",  0x2663), // black club suit
    new OneChar("hearts",  0x2665), // black heart suit
    new OneChar("diams",  0x2666) // black diamond suit

    };

    /**
     * Maps an Integer code point to the full entity text, e.g. 0x3B1 to "&alpha;".
     */
    private final static HashMap OTHER_UNICODES_MAP = new HashMap();

    /**
     * Only the first five entries are below 128; the rest cover 160–255. The constructor's
     * allowHTML test relies on this split.
     */
    public static final OneChar[] iso8859_1 = {
        // basic html 4.0 symbols
        new OneChar("quot",34), new OneChar("amp",38),
        new OneChar("#39",39),  
        new OneChar("lt",60), new OneChar("gt",62),
        // iso-8859-1 in html 4.0 (with not surprising names)
        new OneChar("nbsp",160), new OneChar("iexcl",161), new OneChar("cent",162),
        new OneChar("pound",163), new OneChar("curren",164), new OneChar("yen",165),
        new OneChar("brvbar",166), new OneChar("sect",167), new OneChar("uml",168),
        new OneChar("copy",169), new OneChar("ordf",170), new OneChar("laquo",171),
        new OneChar("not",172), new OneChar("shy",173), new OneChar("reg",174),
        new OneChar("macr",175), new OneChar("deg",176), new OneChar("plusmn",177),
        new OneChar("sup2",178), new OneChar("sup3",179), new OneChar("acute",180),
        new OneChar("micro",181), new OneChar("para",182), new OneChar("middot",183),
        new OneChar("cedil",184), new OneChar("sup1",185), new OneChar("ordm",186),
        new OneChar("raquo",187), new OneChar("frac14",188), new OneChar("frac12",189),
        new OneChar("frac34",190), new OneChar("iquest",191), new OneChar("Agrave",192),
        new OneChar("Aacute",193), new OneChar("Acirc",194), new OneChar("Atilde",195),
        new OneChar("Auml",196), new OneChar("Aring",197), new OneChar("AElig",198),
        new OneChar("Ccedil",199), new OneChar("Egrave",200), new OneChar("Eacute",201),
        new OneChar("Ecirc",202), new OneChar("Euml",203), new OneChar("Igrave",204),
        new OneChar("Iacute",205), new OneChar("Icirc",206), new OneChar("Iuml",207),
        new OneChar("ETH",208), new OneChar("Ntilde",209), new OneChar("Ograve",210),
        new OneChar("Oacute",211), new OneChar("Ocirc",212), new OneChar("Otilde",213),
        new OneChar("Ouml",214), new OneChar("times",215), new OneChar("Oslash",216),
        new OneChar("Ugrave",217), new OneChar("Uacute",218), new OneChar("Ucirc",219),
        new OneChar("Uuml",220), new OneChar("Yacute",221), new OneChar("THORN",222),
        new OneChar("szlig",223), new OneChar("agrave",224), new OneChar("aacute",225),
        new OneChar("acirc",226), new OneChar("atilde",227), new OneChar("auml",228),
        new OneChar("aring",229), new OneChar("aelig",230), new OneChar("ccedil",231),
        new OneChar("egrave",232), new OneChar("eacute",233), new OneChar("ecirc",234),
        new OneChar("euml",235), new OneChar("igrave",236), new OneChar("iacute",237),
        new OneChar("icirc",238), new OneChar("iuml",239), new OneChar("eth",240),
        new OneChar("ntilde",241), new OneChar("ograve",242), new OneChar("oacute",243),
        new OneChar("ocirc",244), new OneChar("otilde",245), new OneChar("ouml",246),
        new OneChar("divide",247), new OneChar("oslash",248), new OneChar("ugrave",249),
        new OneChar("uacute",250), new OneChar("ucirc",251), new OneChar("uuml",252),
        new OneChar("yacute",253), new OneChar("thorn",254), new OneChar("yuml",255)        
    };

    /**
     * Constant instances for CharConv
     */
    private static final CharConv[] CHARCONV_CONSTANTS = new CharConv[8];

    /**
     * Convenience constant CharConv instance
     */
    public static final CharConv CC;

    /**
     * Convenience constant CharConv instance
     */
    public static final CharConv CC_BR;
    
    static {
        // Init maps
        for (int i = 0; i < iso8859_1.length; i++) {
            OneChar ch = iso8859_1[i];
            HTMLToiso8859.put(ch.name, new Character( (char) ch.code));
        }
        for (int i = 0; i < OTHER_UNICODES.length; i++) {
            OneChar ch = OTHER_UNICODES[i];
            HTMLToiso8859.put(ch.name, new Character( (char) ch.code));
        }

        for (int i = 0; i < OTHER_UNICODES.length; i++) {
            OneChar ch = OTHER_UNICODES[i];
            OTHER_UNICODES_MAP.put(new Integer(ch.code), "&" + ch.name + ";");
        }

        OTHER_UNICODES_MAP.put(
            new Integer(0xFFFD), // unknown character
            "?"
        );      
        
        // Instance i is built with flags i, so the array index equals the flag combination that
        // getCharConv looks up.
        for (int i = 0; i < CHARCONV_CONSTANTS.length; i++) {
            CHARCONV_CONSTANTS[i] = new CharConv(i);
        }
        // CC has no flags: line breaks are kept, markup characters and non-ASCII are encoded.
        // CC_BR adds line-break translation.
        CC = CHARCONV_CONSTANTS[0];
        CC_BR = CHARCONV_CONSTANTS[1];
    }

    /** Strips characters ' from a string */
    public static String stripTick(String s) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'')
                continue;
            result.append(c);
        }
        return result.toString();
    }

    /** True if chars is not empty and c is one of the characters in chars or equals extraCharacter */
    public static boolean isIn(char c, char[] chars, char extraCharacter) {
        // extraCharacter is tested only inside the loop, so with an empty chars array nothing
        // matches, and escape then leaves backslashes alone.
        for (int i = 0; i < chars.length; i++)
            if (c == chars[i] || c == extraCharacter)
                return true;
        return false;
    }


    /**
     * Escapes the given characters (and \ that is escaped by default)
     * as a backslash followed by the two hex digits of the character's low byte.
     *
     */
    public static String escape(String s, char[] badones) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (isIn(c, badones, '\\')) {
                // Only the low byte is written, as two lowercase hex digits: '"' becomes "\22" and
                // '\n' becomes "\0a". Characters above 0xFF cannot be restored by unescape.
                int c0 = c % 256;
                while (c0 < 0) {
                    c0 += 256; 
                }
                result.append('\\');
                String hex = Integer.toHexString(c0);
                if (hex.length() < 2)
                    result.append(0);
                if (hex.charAt(0) == ' ')
                    hex = "0" + hex.substring(1, 2);
                result.append(hex);
            } else
                result.append(c);
        }
        return result.toString();
    }

    /**
     * Unescapes a string that has been escaped using the escape.
     * Broken hex values are left as they are.
     */
    public static String unescape(String s) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                i++;

                // Two characters must follow the backslash. Otherwise the backslash and any single
                // trailing character are dropped and scanning stops: "ab\4" gives "ab".
                if (i + 1 >= s.length()) {
                    break;
                }

                String hex = s.substring(i, i + 2);
                i++;
                try {
                    c = (char) Integer.parseInt(hex, 16);
                } catch (Exception e) {
                    logger.logp(Level.FINE, CLASS, "unescape", "broken hex value: '" + hex + "', ignoring");
                    // Stepping back to the backslash keeps it in the output, and the two following
                    // characters are then read as plain text.
                    i -= 2;
                }
            }

            result.append(c);
        }
        return result.toString();
    }

    /** Escapes \ and " signs. */
    public static String stringEscape(String s) {
        // This puts a plain backslash before the character, not the hex form, so unescape does not
        // reverse it.
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                result.append('\\');
            }
            result.append(c);
        }
        return result.toString();
    }

    /**
     * encodeAllNonASCIIs is the inverse of FLAG_NOT_ENCODE_NON_ASCIIS, so getCharConv(true, true,
     * false) returns CC_BR.
     */
    public static CharConv getCharConv(boolean translateLinebreak, boolean encodeAllNonASCIIs, boolean allowHTML) {
        int flags = 0;

        if (translateLinebreak)
            flags += FLAG_TRANSLATE_LINEBREAK;
        
        if (!encodeAllNonASCIIs)
            flags += FLAG_NOT_ENCODE_NON_ASCIIS;

        if (allowHTML)
            flags += FLAG_ALLOW_HTML;

        return getCharConv(flags);
    }

    public static CharConv getCharConv(int flags) {
            // Bits above the three flags are ignored. The returned instance is shared, so writing
            // to its public iso8859ToHTML affects every caller using the same flags.
            return CHARCONV_CONSTANTS[flags & 0x00000007];
    }
    
    /**
     * Same settings as CC_BR, but a fresh instance with its own table.
     */
    public CharConv() {
        this(FLAG_TRANSLATE_LINEBREAK);
    }

    /**
     * Initiates the iso8859ToHTML variable
     */
    public CharConv(int flags) {
        encodeAllNonASCIIs = (flags & FLAG_NOT_ENCODE_NON_ASCIIS) == 0;
        allowHTML = (flags & FLAG_ALLOW_HTML) != 0;

        // The table starts as identity, so every code without an entry, including control
        // characters, is copied unchanged.
        char[] c = new char[1];
        for (int i = 0; i < 256; i++) {
            c[0] = (char) i;
            iso8859ToHTML[i] = new String(c);
        }

        for (int i = 0; i < iso8859_1.length; i++) {
            if (iso8859_1[i].code < 0 || iso8859_1[i].code > 255)
                continue;
            // Codes above 127 get an entity only when encoding non-ASCII. The five codes below 128
            // get one only when HTML is not allowed.
            if (iso8859_1[i].code > 127 && !encodeAllNonASCIIs)
                continue;
            if (iso8859_1[i].code > 127 || !allowHTML) {
               iso8859ToHTML[iso8859_1[i].code] = "&" + iso8859_1[i].name + ";";
            }
        }

        if ((flags & FLAG_TRANSLATE_LINEBREAK) != 0) {
            iso8859ToHTML[0x0a] = HTML_LINEBREAK; // line feed
            iso8859ToHTML[0x0d] = HTML_LINEBREAK; // carriage return
        }

        // These are installed last and regardless of FLAG_NOT_ENCODE_NON_ASCIIS or
        // FLAG_ALLOW_HTML, so 0x80–0x9F always become entities. Codes not listed (0x81, 0x8D,
        // 0x8F, 0x90, 0x9D) keep the identity mapping.
        for (int i = 0; i < cp1252.length; i++) {
            if (cp1252[i].code < 0 || cp1252[i].code > 255)
                continue;
            iso8859ToHTML[cp1252[i]. code] = "&" + cp1252[i].name + ";";
        }
    }

    /**
     * Translates a string from iso8859 into proper HTML.
     * @param s originalstring
     * @return translated string
     */
    public String toHTML(String s) {
        return toHTML(s, -1);
    }

    /**
     * Translates a string from iso8859 into proper HTML.
     * @param s originalstring
     * @return translated string
     */
    public String iso8859_1ToHTML(String s, int escapeCharacter) {
        return toHTML(s, escapeCharacter);
    }

    /**
     * Translates a string from iso8859 into proper HTML.
     * @param s originalstring
     * @return translated string
     */
    public String toHTML(String s, int escapeCharacter) {
        // Null in, null out.
        if( s == null ) return null;

        // A negative escapeCharacter turns escaping off. Other values are compared after a cast to
        // char.
        boolean useEscape = (escapeCharacter >= 0);
        boolean escapeMode = false;
        boolean eatLF = false, eatCR = false;
        char c;
        boolean isLF, isCR;

        // This is decided from the table contents, not from the flag, so pairs collapse only while
        // both entries hold HTML_LINEBREAK.
        boolean replaceLineBreaks =
            iso8859ToHTML[0x0a].equals(HTML_LINEBREAK) &&
            iso8859ToHTML[0x0d].equals(HTML_LINEBREAK);

        int length = s.length();
        StringBuilder result = new StringBuilder(length * 2);

        for (int i = 0; i < length; i++) {
            c = s.charAt(i);
            isLF = (c == '\n');
            isCR = (c == '\r');

            // A CR followed by LF, or an LF followed by CR, yields one line break because the
            // second character is skipped. "a\r\nb" becomes "a<BR>\nb", while "\n\n" still gives
            // two breaks.
            if (eatLF) {
                eatLF = false;
                if (isLF)
                    continue;
            }

            if (eatCR) {
                eatCR = false;
                if (isCR)
                    continue;
            }

            // Once the escape character is seen, escapeMode is never cleared: the rest of the
            // string is copied unconverted, and the escape character itself is not written. With
            // CC, toHTML("<b>|<i>", '|') gives "&lt;b&gt;<i>".
            if (escapeMode) {
                result.append(c);
            } else {
                if (useEscape && c == (char)escapeCharacter) {
                    escapeMode = true;
                } else {
                    if (replaceLineBreaks && (isLF || isCR)) {
                        eatLF = isCR;
                        eatCR = isLF;
                    }

                    int code = c;
                    if (code >= 0 && code <= 255) {
                        result.append(
                            iso8859ToHTML[code]
                        );
                    } else {
                        if (encodeAllNonASCIIs) {
                            // Named entities from OTHER_UNICODES take precedence over numeric
                            // references, and 0xFFFD becomes a plain "?".
                            String entry = (String) OTHER_UNICODES_MAP.get(new Integer(code));

                            if (entry != null) {
                                result.append(entry);
                            } else {
                                result.append("&#");

                                // Only a high surrogate directly followed by a low surrogate is
                                // combined. A lone surrogate, or one at the end of the string, is
                                // written as its own value, e.g. "&#55357;".
                                if (code >= HI_SURROGATE_START && code <= HI_SURROGATE_START + 1023 && i + 1 < length) {
                                    int lead = code;
                                    int trail = s.charAt(i + 1);
                                    if (trail >= LO_SURROGATE_START && trail <= LO_SURROGATE_START + 1023) {
                                        // Example: lead 0xD83D and trail 0xDE00 give 0x1F600,
                                        // written as "&#128512;".
                                        code = (lead << 10) + trail + SURROGATE_OFFSET;
                                        i += 1; // skipping the 2 characters that composed the surrogated code point
                                    }
                                }

                                result.append(code);
                                result.append(';');
                            }
                        } else {
                            // Without encodeAllNonASCIIs, characters above 255 are copied as is.
                            // Characters 0x80–0x9F are still replaced, because the cp1252 entries
                            // are installed regardless of flags.
                            result.append(c);
                        }
                    }
                }
            }
        }

        return result.toString();
    }

    /**
     * Translates a string from HTML to iso8859_1.<br>
     * <b>Entities</b> (character references) are translated.<br>
     * Invalid Html-entities are considered to be regular text and not translated.
     *
     * @param s  originalstring
     * @return translated string
     */
    public static String HTMLToiso8859_1(String s) {
        return convertSGMLCharacterReferences(s);
    }
    
    private static final int LO_SURROGATE_START = 0xdc00; // 1101 1100 0000 0000
    private static final int HI_SURROGATE_START = 0xd800; // 1101 1000 0000 0000
    /**
     * 0xD800 - 0x40 = 0xD7C0. Adding codePoint >> 10 gives the high surrogate: 0x1F600 >> 10 =
     * 0x7D, and 0xD7C0 + 0x7D = 0xD83D.
     */
    private static final int LEAD_OFFSET = HI_SURROGATE_START - (0x10000 >> 10);    
    /**
     * This folds both surrogate bases and the 0x10000 offset into one negative number, so (lead <<
     * 10) + trail + SURROGATE_OFFSET yields the code point directly.
     */
    private static final int SURROGATE_OFFSET = 0x10000 - (HI_SURROGATE_START << 10) - LO_SURROGATE_START;

    public static String convertSGMLCharacterReferences(String s) {
        return convertSGMLCharacterReferences(s, false);
    }

    /**
     * Converts numeric and named character references found in the input. <br />
     * Numeric references to code points above 0xffff are converted to a surrogate pair.
     * @param input
     * @param convertOnlyNumericRefs if <code>true</code>, don't convert named character entities like &amp;lt; and &amp;eacute;.
     * @return the converted string, or <code>null</code> if input is <code>null</code>
     */
    public static String convertSGMLCharacterReferences(String input, boolean convertOnlyNumericRefs) {
        if (input == null) {
            return null;
        }
        int inputLength = input.length();
        StringBuilder result = new StringBuilder(inputLength);
        for (int i = 0; i < inputLength; i++) {
            char c = input.charAt(i);
            if (c != '&') {
                result.append(c);
                continue;
            }
            StringBuilder pending = new StringBuilder();
            i++;
            while (i < inputLength) {
                c = input.charAt(i);
                // On a second '&', the index steps back so the for loop's increment lands on that
                // '&', which then starts a new reference. "a&b&lt;" gives "a&b<".
                if (c == '&') {
                    // The reference did not end properly. Output all of the input up to the next '&'.
                    // We output the pending data in the case bellow, for easier understanding of the
                    // algorithm.
                    i--;
                    break;
                }
                if (c != ';') {
                    pending.append(c);
                    i++;
                    continue;
                }
                String reference = pending.toString();
                int refLength = reference.length();
                if (!(refLength > 0 && reference.charAt(0) == '#')) {
                    // In numeric-only mode every named reference is kept as text.
                    Character iso8859Character = convertOnlyNumericRefs ? null : (Character) HTMLToiso8859.get(reference);
                    if (iso8859Character == null) {
                       // Invalid Html-entity, consider it to be regular text.
                       result.append('&');
                       result.append(reference);
                       result.append(';');
                    } else {
                       result.append(iso8859Character);
                    }
                } else {
                    try {
                        int unicodeCharacter;
                        // Only a lowercase 'x' means hex. "&#x41;" and "&#65;" give 'A', while
                        // "&#X41;" fails to parse and stays text, as do numbers beyond int range.
                        if (refLength > 1 && reference.charAt(1) == 'x') {
                            String charNum = reference.substring(2, refLength);
                            unicodeCharacter = Integer.parseInt(charNum, 16); // hexadecimal
                        } else {
                            String charNum = reference.substring(1, refLength);
                            unicodeCharacter = Integer.parseInt(charNum, 10); // decimal
                        }
                        // Values up to 0xFFFF are appended as one char; larger ones become a
                        // surrogate pair.
                        if (unicodeCharacter <= 0xffff) {    // (2^16) - 1 // 65535
                            result.append((char) unicodeCharacter);
                        } else {
                            char lead = (char) (LEAD_OFFSET + (unicodeCharacter >> 10));
                            // The low 10 bits go into the low surrogate: 0x1F600 & 0x3FF = 0x200,
                            // giving 0xDE00.
                            char trail = (char) (LO_SURROGATE_START + (unicodeCharacter & 0x3ff));
                            result.append(lead);
                            result.append(trail);
                        }
                    } catch (NumberFormatException e) {
                        // Invalid number. Consider it to be regular text.
                        result.append('&');
                        result.append(reference);
                        result.append(';');
                    }
                 }
                // Null marks a completed reference, so the unterminated-text output below is
                // skipped.
                pending = null;
                break;
            }
            // "&amp" at the end of input, or "&x" before another '&', is written back unchanged.
            if (pending != null) {
                // The reference did not end properly. Return the initial & and whatever was in the pending buffer.
                result.append('&').append(pending);
            }
        }
        return result.toString();
    }

    public void debugPrint() {
        // Starts at 32 to skip control characters.
        for (int i = 32; i < iso8859ToHTML.length; i++) {
            System.out.println(i + " " + (char) i + " " + iso8859ToHTML[i]);
        }
    }

    /**
     * This method takes a web path and url encodes it.
     *
     * All characters other than a-z, A-Z, 0-9, '/', '.', '-' and '_' are encoded
     * using the %nn format, based on the bytes of the configured character encoding.
     *
     */
    public static String urlEncodeWebPath(String unencodedWebPath) {
    	// Returns null, after logging, when the configured encoding is not supported.
    	try {
    		return urlEncodeWebPath(unencodedWebPath, URL_CHARACTER_ENCODING);
    	}
    	catch (UnsupportedEncodingException exc) {
    		logger.logp(Level.SEVERE, CLASS, "urlEncodeWebPath", "Encoding not supported", exc);
    		return null;
    	}
    }

    /**
     * A null encoding uses the platform default charset. The encoding name is checked only when
     * some character needs encoding, so "abc" is returned even for an unknown encoding.
     */
    public static String urlEncodeWebPath(String unencodedWebPath, String encoding) throws UnsupportedEncodingException {
        if (unencodedWebPath == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        ByteArrayOutputStream byteBuffer = null;
        Writer writer = null;
        boolean byteBufferHasData = false;
        // Each run of characters outside the set below goes through one writer and is flushed only
        // when a plain character or the end arrives, so surrogate pairs are encoded together. "a
        // b" gives "a%20b", and "é" in UTF-8 gives "%C3%A9".
        for (int i = 0; i < unencodedWebPath.length(); i++) {
            char c = unencodedWebPath.charAt(i);
            if (
                c >= 'a' && c <= 'z' ||
                c >= 'A' && c <= 'Z' ||
                c >= '0' && c <= '9' ||
                c == '/' || c == '.' || c == '-' || c== '_'
            ) {
                // The writer buffers, so flushing first moves the pending run into byteBuffer and
                // keeps it ahead of this character.
                if (byteBufferHasData) {
                    try {
                        writer.flush();
                    }
                    catch (IOException exc) {
                        logger.logp(Level.WARNING, CLASS, "urlEncodeWebPath", "Encoding failed", exc);
                        continue;
                    }
                    urlEncodeBytes(result, byteBuffer.toByteArray());
                    // Reset so the next run does not repeat these bytes.
                    byteBuffer.reset();

                    byteBufferHasData = false;
                }
                result.append(c);
            }
            else {
                if (byteBuffer == null) {
                    byteBuffer = new ByteArrayOutputStream(16);
                }
                if (writer == null) {
                    if (encoding != null) {
                        writer = new OutputStreamWriter(byteBuffer, encoding);
                    }
                    else {
                        writer = new OutputStreamWriter(byteBuffer);
                    }
                }
                try {
                    writer.write(c);
                    byteBufferHasData = true;
                }
                catch (IOException exc) {
                    logger.logp(Level.WARNING, CLASS, "urlEncodeWebPath", "Encoding failed", exc);
                }
            }
        }
        if (byteBufferHasData) {
            try {
                writer.flush();
                urlEncodeBytes(result, byteBuffer.toByteArray());
            }
            catch (IOException exc) {
                logger.logp(Level.WARNING, CLASS, "urlEncodeWebPath", "Encoding failed", exc);
            }
        }
        return result.toString();
    }

    /**
     * Writes every byte as %XX with uppercase hex digits.
     */
    private static void urlEncodeBytes(StringBuilder buf, byte[] byteArray) {
        int dataSize = byteArray.length;
        for (int i = 0; i < dataSize; i++) {
            buf.append('%');
            // The mask removes sign extension: byte 0xC3 is -61, -61 >> 4 is -4, and -4 & 0xF is
            // 0xC.
            char c = Character.forDigit((byteArray[i] >> 4) & 0xF, 16);
            buf.append(Character.toUpperCase(c));
            c = Character.forDigit(byteArray[i] & 0xF, 16);
            buf.append(Character.toUpperCase(c));
        }
    }

    /** Simple test program that generates an HTML file containing all characters we support */
    public static void main(String[] args) {
       System.out.println("<html><body><table>");
       for (int i = 0; i < cp1252.length; i++) {
          OneChar ch = cp1252[i];
          System.out.println
             ("<tr><td>&" + ch.name + ";" + "</td><td>&#" + ch.code + ";" + "</td><td>" + ch.code + "</td></tr>");
       }
       for (int i = 0; i < iso8859_1.length; i++) {
          OneChar ch = iso8859_1[i];
          System.out.println
             ("<tr><td>&" + ch.name + ";" + "</td><td>&#" + ch.code + ";" + "</td><td>" + ch.code + "</td></tr>");
       }
       for (int i = 0; i < OTHER_UNICODES.length; i++) {
          OneChar ch = OTHER_UNICODES[i];
          System.out.println
             ("<tr><td>&" + ch.name + ";" + "</td><td>&#" + ch.code + ";" + "</td><td>" + ch.code + "</td></tr>");
       }
       System.out.println("</table></body></html>");
    }
    /**
     * This must stay a compile-time constant. The static block builds the shared instances before
     * this line runs, so a non-constant initializer would still be null when the constructors copy
     * it into the table.
     */
    private static final String HTML_LINEBREAK = "<BR>\n";
}
