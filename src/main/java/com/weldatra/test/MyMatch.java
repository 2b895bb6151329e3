/*
 * Cleans short text with regular expressions: one helper drops bracketed phrases, one drops
 * everything from a hyphen on, and one repeatedly deletes common English words and single letters,
 * each trimming its result. The helpers share no state; main runs fixed samples through inline
 * patterns and the helpers, printing each result, then prints numbers with digit grouping.
 */
package com.weldatra.test;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyMatch {
	/**
	 * 컨텐츠에서 문구삭제(괄호 제거) [ ], ( ), { }
	 */
	public static String removeParentheses(String contents) {
		String removed = "";
		
		// Comments mode ignores the spaces; each alternative matches one pair whose body has no
		// bracket of its own kind, empty pairs included. It is one pass, so a pair enclosing a
		// removed one stays: "(c[a(x]cc)" loses "[a(x]" and leaves "(ccc)".
		String thePattern = "(?x)"
			+ " \\("
			+ " [^\\(\\)]*"
			+ " \\)"
			+ " | \\["
			+ " [^\\[\\]]*"
			+ " \\]"
			+ " | \\{"
			+ " [^\\{\\}]*"
			+ " \\}"
			;
		
		Pattern pattern = Pattern.compile(thePattern);
	 	Matcher match = pattern.matcher(contents);

	 	// replaceAll resets the matcher, so the pair found by find is itself replaced.
	 	if (match.find()) {
	 		removed = match.replaceAll("");
		} else {
			removed = contents;
		}
		return removed.trim();
	}
	
    /**
     * 문구 삭제 ( -... 이후 모두 삭제 )
     */
    public static String removeOther(String contents) {
        String removed = contents;
 
        // The dot stops at line terminators, so multi-line text is cut at the first hyphen of each
        // line; "a - b" becomes "a" after trimming.
        Pattern pattern = Pattern.compile("-.*");
        Matcher match = pattern.matcher(removed);
        
        if (match.find()) {
            removed = match.replaceAll("");
        }
        
        return removed.trim();
    }
		

	/**
	 * 컨텐츠에서 문구삭제(STOP WORD 제거)
	 */
	public static String removeStopWord(String contents) {
		String removed = "";
		
		// Case-insensitive; each word alternative needs whitespace on both sides, hence the
		// padding below, and the quote alternatives drop an "'s" before whitespace and a quote
		// after whitespace.
		String thePattern = "(?i)"
			+ "\\s+a\\s+|\\s+about\\s+|\\s+an\\s+|\\s+and\\s+|\\s+are\\s+|\\s+as\\s+|\\s+at\\s+" 
			+ "|\\s+b\\s+|\\s+be\\s+|\\s+but\\s+|\\s+by\\s+"
			+ "|\\s+c\\s+|\\s+can\\s+" 
			+ "|\\s+d\\s+|\\s+do\\s+" 
			+ "|\\s+e\\s+"
			+ "|\\s+f\\s+|\\s+for\\s+"
			+ "|\\s+g\\s+"
			+ "|\\s+h\\s+" 
			+ "|\\s+i\\s+|\\s+if\\s+|\\s+in\\s+|\\s+into\\s+|\\s+is\\s+|\\s+it\\s+"
			+ "|\\s+j\\s+"
			+ "|\\s+k\\s+"
			+ "|\\s+l\\s+|\\s+ll\\s+" 
			+ "|\\s+m\\s+"
			+ "|\\s+n\\s+|\\s+no\\s+|\\s+not\\s+" 
			+ "|\\s+o\\s+|\\s+of\\s+|\\s+on\\s+|\\s+or\\s+"
			+ "|\\s+p\\s+"
			+ "|\\s+q\\s+"
			+ "|\\s+r\\s+" 
			+ "|\\s+s\\s+|\\s+such\\s+"
			+ "|\\s+t\\s+|\\s+that\\s+|\\s+the\\s+|\\s+their\\s+|\\s+them\\s+|\\s+then\\s+|\\s+there\\s+|\\s+these\\s+|\\s+they\\s+|\\s+this\\s+|\\s+to\\s+"
			+ "|\\s+u\\s+"
			+ "|\\s+v\\s+" 
			+ "|\\s+w\\s+|\\s+was\\s+|\\s+will\\s+|\\s+with\\s+|\\s+where\\s+|\\s+who\\s+|\\s+why\\s+"
			+ "|\\s+z\\s+"
			+ "|\\s+y\\s+"
			+ "|\\s+z\\s+"
			+ "|'s\\s+" 
			+ "|\\s+'"
			;
		
		Pattern pattern = Pattern.compile(thePattern);
			
		// repeat until no stop word is left, since adjacent matches share whitespace
	 	boolean matching = true;
	 	while ( matching ) {
			// Example: "x and a the y" gives "x a y" on the first pass, since consuming the space
			// after "and" hides "a", then "x y" on the second; a third pass finds nothing and ends
			// the loop.
			Matcher match = pattern.matcher(" " + contents + " ");
		 	if (match.find()) {
		 		removed = match.replaceAll(" ");
			} else {
				removed = contents;
				matching = false;
			}
			
			contents = removed.trim();
	 	}
		return contents;
	}
	
	public static void main(String[] args)
	{
		// Inside a character class the dot is literal, so this matches only parentheses holding
		// dots or nothing; the sample has neither and prints <NOT FOUND>.
		String thePattern = "(?x)"
				+ " \\("
				+ " [.&&[^\\(\\)\\[\\]\\{\\}]]*"
				+ " \\)";
		
		String strSource = "고 {dkdkd}a가운 c상 이(bbb) 으로 (c)[a이상lalal] cc";
		String strReplace = "";
		
		String strReturn;
		
		Pattern pattern = Pattern.compile(thePattern);
 	 	Matcher match = pattern.matcher(strSource);

 	 	if (match.find()) {
 	 		strReturn =  match.replaceAll(strReplace);
		} else {
			strReturn = "NOT FOUND";
		}
		
		System.out.println("<"+strReturn+">");

		thePattern = "-.*";
		strSource = "a가운 c상 이 - (bbb) dkdkdkdkd (c[a이상lalal]cc)";
		strReplace = "";
		
		Pattern pattern2 = Pattern.compile(thePattern);
 	 	Matcher match2 = pattern2.matcher(strSource);

		
 	 	if (match2.find()) {
 	 		// Nothing is trimmed here, so the space before the hyphen stays inside the printed
 	 		// brackets.
 	 		strReturn =  match2.replaceAll(strReplace);
		} else {
			strReturn = "NOT FOUND";
		}
		
		System.out.println("<"+strReturn+">");

		
		System.out.println("===============================================");
		
		String contents = "the name is taeho and a the is was unclosed " +
				"about integration a " +
				" services's services'" +
				"sa 'till"; 
		System.out.println( "ORIGNAL:("+contents+")" );
		contents = removeStopWord( contents );
		System.out.println( "REMOVED:("+contents+")" );
		
		System.out.println("===============================================");
		
		contents = "A summary of most of the units of measurement to be found in use around the world today (and a few of historical interest), together with the appropriate conversion factors needed to change them into a standard unit."; 
		System.out.println( "ORIGNAL:("+contents+")" );
		contents = removeStopWord( contents );
		System.out.println( "REMOVED:("+contents+")" );

		
		System.out.println("=====================dkdkd==========================");
		
		contents = "a가운 c상 이 - (bbb) dkdkdkdkd (c[a(이상lalal]cc) " +
				"dahbaba [a이상lalal] rgrgrgrg " +
				"{dkfdkd [kdkfdj] llsld} " +
				"() [] {} " +
				"강위 "; 
		
		System.out.println( "ORIGNAL:("+contents+")" );
		contents = removeParentheses( contents );
		System.out.println( "REMOVED:("+contents+")" );

		// Formats 0, 12, 1234 and 1234567 as 0, 12, 1,234 and 1,234,567, using the default
		// locale's grouping separator.
		DecimalFormat formatter = new DecimalFormat("#,##0");
		String str0000000 = formatter.format(0);
		String str0000012 = formatter.format(12);
		String str0001234 = formatter.format(1234);
		String str1234567 = formatter.format(1234567);
		
		System.out.println(str0000000+"/"+str0000012+"/"+str0001234+"/"+str1234567);
	}
}
