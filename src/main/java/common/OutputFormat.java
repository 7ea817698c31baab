package common;

/**
 * The output result helper
 */
public class OutputFormat {
	
	/**
	 * output a line look like this, key ... value
	 * @param c key
	 * @param r value
	 * @return the dot-padded line
	 */
	public static String outputLine(String c, String r){
		// Pads the key with dots to 70 characters. For example "Selenium" (8) gets 62 dots, then a
		// space and the value. Longer keys get no dots.
		int len = 70;
		int additional_len = len - c.length();
		for(int i=0; i<additional_len; i++){
			c += ".";
		}
		return (c + " " + r);
	}
}
