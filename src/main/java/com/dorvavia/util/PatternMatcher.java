package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Vector;

/**
 * Implementation of pattern matching.  The implementation uses two
 * wildcards, one for a string of characters and one for exactly one
 * character.  This could be considered the same thing as the '?'
 * and '*' in file name matching.  Note that this class is not
 * thread safe.
 */
@PublicApi
public class PatternMatcher 
{
    /**
     * Default string match wildcard.
     */
    public static final char DEFAULT_MATCH_STRING_WILDCARD = '%';

    /**
     * Default character match wildcard.
     */
    public static final char DEFAULT_MATCH_CHARACTER_WILDCARD = '_';

    /**
     * Constant match string with entry that denotes that a string
     * shall be matched.
     */
    protected static final Character MATCH_STRING =
	new Character(DEFAULT_MATCH_STRING_WILDCARD);

    /**
     * Constant match string with entry that denotes that a character
     * shall be matched.
     */
    protected static final Character MATCH_CHARACTER =
	new Character(DEFAULT_MATCH_CHARACTER_WILDCARD);

    /**
     * String match wildcard.
     */
    protected char matchStringWildcard;

    /**
     * Character match wildcard.
     */
    protected char matchCharacterWildcard;

    /**
     * The pattern.
     */
    protected String pattern;

    /**
     * The pattern broken into either string elements or wildcard
     * elements.
     */
    protected Vector patternElements;

    /**
     * Size of pattern elements Vector.  Cached in this field since it
     * is used very often.
     */
    protected int patternElementsSize;


    /**
     * Constructs a PatternMatcher using the given pattern and both
     * wildcards being the default values.
     *
     * @param pattern the pattern to use
     */
    public PatternMatcher(String pattern)
    {
	this(pattern, DEFAULT_MATCH_STRING_WILDCARD,
	     DEFAULT_MATCH_CHARACTER_WILDCARD);
    }
    
    /**
     * Constructs a PatternMatcher using the given pattern and
     * wildcards.
     *
     * @param pattern the pattern to use
     * @param matchStringWildcard string wildcard character
     * @param matchCharacterWildcard character wildcard character
     */
    public PatternMatcher(
	String pattern, char matchStringWildcard,
	char matchCharacterWildcard)
    {
	if (pattern == null) {
	    throw new NullPointerException("null pattern");
	}

        this.pattern = pattern;
	this.matchStringWildcard = matchStringWildcard;
	this.matchCharacterWildcard = matchCharacterWildcard;

	// The pattern must be normalised before splitting. Afterwards no wildcard follows a string
	// wildcard, so matchAnyString can always cast the next element to a String.
	fixPattern();
        buildPatternElements();
    }

    /**
     * Fix the pattern according to the following rules:
     * - A string wildcard followed by a character wildcard is replaced by
     *   a character wildcard followed a string wildcard.
     * - A string wildcard followed by a string wildcard is replaced by
     *   a string wildcard.
     */
    protected void fixPattern()
    {
	// Example: "a%_%b" becomes "a_%%b", then "a_%b". The outer loop repeats because each rewrite
	// can create a new pair.
	String ss = "" + matchStringWildcard + matchStringWildcard;
	String sc = "" + matchStringWildcard + matchCharacterWildcard;
	int pos;
	boolean changed;

	do {
	    changed = false;
	    
	    while ((pos = pattern.indexOf(ss)) >= 0) {
		pattern = 
		    pattern.substring(0, pos) + matchStringWildcard +
		    pattern.substring(pos+2);
		changed = true;
	    }

	    while ((pos = pattern.indexOf(sc)) >= 0) {
		pattern = 
		    pattern.substring(0, pos) + 
		    matchCharacterWildcard + 
		    matchStringWildcard + pattern.substring(pos+2);
		changed = true;
	    }
	} while (changed);
    }

    /**
     * Builds the pattern elements compilation of the pattern.
     */
    protected void buildPatternElements()
    {
        int pos = 0;
        int nextSW = pattern.indexOf(matchStringWildcard, pos);
        int nextCW = pattern.indexOf(matchCharacterWildcard, pos);

	// Example: "ab%c_" gives the elements "ab", string wildcard, "c", character wildcard. Literal
	// pieces are added only when non-empty.
	this.patternElements = new Vector();

        while ((nextSW >= 0) || (nextCW >= 0)) {
            int nextW;

            if (nextSW >= 0) {
                if (nextCW >= 0) {
                    if (nextSW < nextCW) {
                        nextW = nextSW;
                    } else {
                        nextW = nextCW;
                    }
                } else {
                    nextW = nextSW;
                }
            } else {
                nextW = nextCW;
            }

            if (nextW > pos) {
                this.patternElements.addElement(
		    pattern.substring(pos, nextW));
            }

	    // Custom wildcards map to the same marker objects. Markers are Characters and literals are
	    // Strings, so the two kinds cannot be confused.
	    if (pattern.charAt(nextW) == matchStringWildcard) {
		this.patternElements.addElement(MATCH_STRING);
	    } else if (pattern.charAt(nextW) == matchCharacterWildcard) {
		this.patternElements.addElement(MATCH_CHARACTER);
	    }

            pos = nextW + 1;
            if (pos < this.pattern.length()) {
                nextSW = pattern.indexOf(matchStringWildcard, pos);
		nextCW = pattern.indexOf(matchCharacterWildcard, pos);
	    } else {
		nextSW = -1;
		nextCW = -1;
	    }
	}

	if (pos < pattern.length()) {
	    this.patternElements.addElement(pattern.substring(pos));
	}

	this.patternElementsSize = this.patternElements.size();
    }

    /**
     * Checks if there is a match between the pattern in the matcher
     * and a candidate string.
     *
     * @param candidate the candidate to match the pattern with
     * 
     * @return whether the match was successful
     */
    public boolean match(String candidate)
    {
	// A null candidate never matches, whereas a null pattern is rejected in the constructor.
	if (candidate == null) {
	    return false;
	}

	return match(candidate, 0);
    }

    /**
     * Checks if there is a match between the pattern stored at he
     * given index and the candidate.
     *
     * @param candidate the candidate to match the pattern with
     * @param ind the index to start matching at
     * 
     * @return whether the match was successful 
     */
    protected boolean match(String candidate, int ind) 
    {
	if (ind >= patternElementsSize) {
	    // No more elements, check so that the candiate is empty too.
	    return (candidate.length() == 0);
	}

	Object o = patternElements.get(ind);

	if (o instanceof Character) {
	    if (o.equals(MATCH_STRING)) {
		return matchAnyString(candidate, ind + 1);
	    } else {
		// MATCH_CHARACTER
		return matchAnyCharacter(candidate, ind + 1);
	    }
	} else {
	    return matchString(candidate, (String) o, ind + 1);
	}
    }

    /**
     * Help method for match checking a string wildcard.
     */
    protected boolean matchAnyString(String candidate, int ind) 
    {
	// A trailing string wildcard matches whatever remains, including nothing.
	if (ind >= patternElementsSize) {
	    return true;
	}

	String s = (String) patternElements.get(ind);
	int sLen = s.length();

	int cLen = candidate.length();
	int startPos = 0;
	int sPos;

	// Each occurrence of the next literal is tried in turn, backtracking on failure. Example:
	// "%ab" against "xabab" fails at position 1 and succeeds at 3.
	while ((startPos < cLen) &&
	       ((sPos = candidate.indexOf(s, startPos)) != -1)) {
	    if (match(candidate.substring(sPos + sLen), ind + 1)) {
		return true;
	    }
		
	    startPos = sPos + 1;
	}
	    
	return false;
    }

    /**
     * Help method for match checking a character wildcard.
     */
    protected boolean matchAnyCharacter(String candidate, int ind) 
    {
	if (candidate.length() > 0) {
	    return match(candidate.substring(1), ind);
	} else {
	    return false;
	}
    }
    
    /**
     * Help method for match checking a string.
     */
    protected boolean matchString(String candidate, String s, int ind) 
    {
	int cLen = candidate.length();
	int sLen = s.length();

	// The length test comes first so that substring cannot go past the end of the candidate.
	if ((cLen < sLen) || 
	    !(candidate.substring(0, sLen).equals(s))) {
	    return false;
	}
	
	return match(candidate.substring(sLen), ind);
    }

    /**
     * Test method.
     */
    public static void main(String[] args)
    {
	if (args.length > 1) {
	    PatternMatcher matcher = new PatternMatcher(args[0]);

	    for (int i = 0; i < matcher.patternElements.size(); i++) {
		Object o = matcher.patternElements.get(i);
		
		if (o instanceof Character) {
		    System.out.println("" + i + " Wildcard: " + o);
		} else {
		    System.out.println("" + i + " String: '" + o + "'");
		}
	    }
	    
	    System.out.println();

	    for (int i = 1; i < args.length; i++) {
		String s = args[i];

		// Untimed warm-up runs before the timed loop. tpm is milliseconds per match: 50 ms over
		// 10000 runs gives 0.005.
		for (int loop = 0; loop < 10000; loop++) {
		    matcher.match(args[i]);
		}

		long start = System.currentTimeMillis();
		boolean hit = false;

		for (int loop = 0; loop < 10000; loop++) {
		    hit = matcher.match(args[i]);
		}
		
		double tpm = (System.currentTimeMillis() - start) / 10000.0;

		System.out.println(
		    "match('" + s + "') -> " + ((hit) ? "true" : "false") + 
		    " [" + tpm + " ms]");

		System.out.println();
	    }
	} else {
	    System.out.println("Usage: PatternMatcher <pattern> <string>+");
	}
    }
}
