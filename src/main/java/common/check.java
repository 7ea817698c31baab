/*
 * Checks the tool's environment before any test runs, reading keys from the shared configuration
 * map. Each check prints a dot-padded OK or ERR line through OutputFormat, and any failure calls
 * System.exit(0), so the first failing check ends the program. The checks confirm that the
 * command's first output line names Codeception 2, that src_dir/tests/<suite> exists, that
 * dest_dir exists and that a TCP connection to Selenium opens.
 */
package common;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Environment detection tool
 *
 */
public class check {

	/**
	 * Detection codeception commands
	 * @param path codeception command
	 */
	public static void codecept(String path){
		try {
			String[] cmd = new String[]{path};
			// The command runs without arguments; null environment and directory mean the child
			// inherits this process's environment and working directory.
			Process process = Runtime.getRuntime().exec(cmd, null, null);
			InputStreamReader ir = new InputStreamReader(process.getInputStream());
            BufferedReader br = new BufferedReader(ir);
            // Only the first output line is examined; no output becomes "" so it fails the
            // Codeception match below.
            String line = br.readLine();
            if(line == null){
            	line = "";
            }
            Pattern pattern = Pattern.compile("Codeception");
            Matcher matcher = pattern.matcher(line);
            if(matcher.find()){
            	// A first line such as "Codeception 2.1.4" passes, while "Codeception 1.8" reaches
            	// the version error.
            	Pattern pattern_version = Pattern.compile("Codeception 2");
            	Matcher matcher_version = pattern_version.matcher(line);
            	if(matcher_version.find()){
            		System.out.println(OutputFormat.outputLine("codeception environment", "OK"));
            	}else{
            		System.out.println(OutputFormat.outputLine("codeception environment", "ERR"));
            		System.out.println("      Error: your codeception version is too low, we expect version is 2.*");
            		System.exit(0);
            	}
            }else{
            	System.out.println(OutputFormat.outputLine("codeception environment", "ERR"));
            	System.out.println("      Error: " + path + " is not a codeception command!");
            	System.exit(0);
            }
            
		} catch (IOException e) {
			System.out.println(OutputFormat.outputLine("codeception environment", "ERR"));
        	System.out.println("      Error: " + path + " is could not runnable!");
			e.printStackTrace();
			System.exit(0);
		}
	}
	
	/**
	 * Detect whether the suite directory exists
	 * @param conf configuration
	 */
	public static void suite(Map conf){
		// With the default src_dir "./" and suite "selenium" the path is ".//tests/selenium";
		// exists() is also true for a plain file.
		File f = new File(conf.get("src_dir") + "/tests/" + conf.get("suite"));
		if(!f.exists()){
			System.out.println(OutputFormat.outputLine("codeception suite", "ERR"));
			System.out.println("      Error: the suite " + conf.get("suite") + " is not exists in '" + conf.get("src_dir") + "/tests/'");
			System.exit(0);
		}else{
			System.out.println(OutputFormat.outputLine("codeception suite", "OK"));
		}
	}
	
	/**
	 * Exist temporary storage directory testing
	 * @param conf configuration
	 */
	public static void outputDir(Map conf){
		File f = new File((String)conf.get("dest_dir"));
		if(!f.exists()){
			System.out.println(OutputFormat.outputLine("Temporary directory", "ERR"));
			System.out.println("      Error: the Temporary directory " + conf.get("dest_dir") + " is not exists");
			System.exit(0);
		}else{
			System.out.println(OutputFormat.outputLine("Temporary directory", "OK"));
		}
	}
	
	/**
	 * Whether the check is started Selenium
	 */
	public static void checkSelenium(Map conf){
		Socket client;
		String[] address = {
			"127.0.0.1", "4444"
		};
		try{
			 address = conf.get("selenium_address").toString().split(":");
		}catch(Exception e){}
		String IP = address[0];
		Pattern pattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
		Matcher matcher = pattern.matcher(IP);
		if(!matcher.matches()){
			System.out.println(OutputFormat.outputLine("Selenium", "ERR"));
			System.out.println("      Error: " + IP + ", this is a wrong IP address of Selenium!");
			System.exit(0);
		}
		
		Integer port = 4444;
		try{
			port = Integer.parseInt(address[1]);
		}catch(Exception e){}
		try {
			// Opening the connection is the whole test; the socket is closed at once and nothing
			// is sent.
			client = new Socket(IP, port);
			System.out.println(OutputFormat.outputLine("Selenium", "OK"));
			client.close();
		} catch (Exception e) {
			System.out.println(OutputFormat.outputLine("Selenium", "ERR"));
			System.out.println("      Error: can't listen to the Selenium in " + IP + ":" + port);
			System.exit(0);
		}
	}
}
