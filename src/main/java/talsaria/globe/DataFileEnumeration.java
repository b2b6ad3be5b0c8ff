/*
 * Turns the text behind a URL, optionally gunzipped first, into a stream of numbers and strings
 * read one at a time. The constructor sets up a single StreamTokenizer that skips slash-star,
 * double-slash and '#' comments. Each of the three read methods pulls tokens until it finds the
 * kind it wants; other tokens are logged or echoed and then dropped. Because all three share one
 * tokenizer, the caller must make its calls in the same order as the file's layout. End of input
 * is signalled by an IOException, not by a sentinel return value.
 */
package talsaria.globe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Wraps a URL and presents an interface like an enumerator which parses
 * simple strings and numbers from the input. Handles GZIP compression,
 * too.
 */

public class DataFileEnumeration {

	public boolean debug = false;
	StreamTokenizer st;
	boolean ended = false;

	DataFileEnumeration(URL url) throws IOException {
		this(url, false);
	}

	DataFileEnumeration(URL url, boolean gzipped) throws IOException {
		if (gzipped) {
			st = new StreamTokenizer (
					new BufferedReader (
							new InputStreamReader (
									new GZIPInputStream (
											url.openStream ()))));
		} else {
			st = new StreamTokenizer (
					new BufferedReader (
							new InputStreamReader (
									url.openStream ())));
		} //not gzipped
			
		// Enabling these lets data files carry annotations that never reach the callers.
		st.slashStarComments(true);
		st.slashSlashComments(true);
		st.commentChar('#');
	}

	
	String nextString() throws IOException {
		while (true) {
			switch (st.nextToken()) {
			case StreamTokenizer.TT_WORD:
			// A quoted token carries its text without the quotes in sval, so it counts as a string
			// here.
			case '\"':
				if (debug) System.err.println("Correctly parsed "+st.sval);
				return st.sval;
			case StreamTokenizer.TT_NUMBER:
				System.err.println("Found a number "+st.nval+"; ignoring.");
				break;
				case StreamTokenizer.TT_EOF:
				throw new IOException("Enumeration over");
			default:
				// Printable single characters such as ',' are echoed only when debug is set; lower
				// codes are always reported.
				if (st.ttype > 32) {
					if (debug) System.out.println(""+((char)st.ttype));
				} else {
					System.err.println("DEFAULT hit when looking for an string: " + st.ttype);
				}
				break;
			}//switch
		}//while true
	}//nextString

	int nextInt() throws IOException {
		while (true) {
			switch (st.nextToken()) {
			case StreamTokenizer.TT_WORD:
			case '\"':
				System.err.println("Found a word " + st.sval + "; ignoring.");
				break;
			case StreamTokenizer.TT_NUMBER:
				if (debug) System.err.println("Correctly parsed #"+st.nval);
				// The cast truncates toward zero, so a token of 3.9 yields 3.
				return (int)st.nval;
			case StreamTokenizer.TT_EOF:
				throw new IOException("Enumeration over");
			default:
				if (st.ttype > 32) {
					if (debug) System.out.println(""+((char)st.ttype));
				} else {
					System.err.println("DEFAULT hit when looking for an int: " + st.ttype);
				}
				break;
			}//switch
		}//while true
	}//nextInt

	double nextDouble() throws IOException {
		while (true) {
			switch (st.nextToken()) {
			case StreamTokenizer.TT_WORD:
			case '\"':
				System.err.println("Found a word "+st.sval+"; ignoring.");
				break;
			case StreamTokenizer.TT_NUMBER:
				if (debug) System.err.println("Correctly parsed #"+st.nval);
				return st.nval;
			case StreamTokenizer.TT_EOF:
				throw new IOException("Enumeration over");
			// '@' applies to the next number: "@12.30" is 12 degrees 30 minutes, 12 + 30 / 60, which
			// is 12.5.
			case '@':
				//to accomodate minutes and degrees in latitude/longitude
				double d = nextDouble ();
				// Truncating toward zero keeps the sign on the fraction: "@-12.30" gives -12 +
				// (-0.30 × 100 / 60) = -12.5.
				int dd = (int)d;
				return dd + (d-dd)*100.0 / 60.0;
			default:
				if (st.ttype > 32) {
					if (debug) System.out.println(""+((char)st.ttype));
				} else {
					System.err.println("DEFAULT hit when looking for a double: " + st.ttype);
				}
				break;
			}//swtch
		}//while true
	}//nextDouble


}//DataFileEnumeration
