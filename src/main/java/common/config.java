package common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The main program configuration
 *
 */
public class config {
	
	/**
	 * Environment init basic configuration, taking into account the configuration file parameters 
	 * @param conf optional configuration
	 * @param dir directory of the tool.properties file
	 */
	@SuppressWarnings("unchecked")
	public config(Map conf, String dir){
		Properties prop = new Properties(); 
		File config_file = new File(dir + "/tool.properties");
		if(!config_file.exists()){
			System.out.println("Warning: we can't find the tool.properties file, we will read the default configuration."); 
			System.out.println("");
			this.config = conf;
		}else{
			InputStream in;
			try {
				in = new BufferedInputStream(new FileInputStream(dir + "/tool.properties"));
				prop.load(in);
				in.close();
				
				// All five keys must be present: a missing key makes trim() throw
				// NullPointerException, which stops the tool with an error.
				conf.put("src_dir", formatString(prop.getProperty("codecept_dir").trim()));	
				conf.put("cmd", formatString(prop.getProperty("codecept_cmd").trim()));
				conf.put("dest_dir", formatString(prop.getProperty("temp_dir").trim()));
				conf.put("process_num", formatString(prop.getProperty("process_num").trim()));
				conf.put("env", formatString(prop.getProperty("env").trim()));
				this.config = conf;
			} catch (IOException e) {
				System.out.println("Error: the tool.properties file is not exists or unreadable!");
				System.exit(0);
			} catch (NullPointerException e) {
				System.out.println("Error: the tool.properties file lacks one of codecept_dir, codecept_cmd, temp_dir, process_num and env!");
				System.exit(0);
			}
		}
	}
	
	/**
	 * Format the string by removing double quotes
	 * @param s raw value
	 * @return value without double quotes
	 */
	public String formatString(String s){
		s = pregReplace("\"", "", s);
		return s;
	}
	
	/**
	 * get configuration of this application
	 * @return configuration map
	 */
	public Map getConfig(){
		return this.config;
	}
	
	/**
	 * Regular replacement
	 * @param regex regular expression
	 * @param s replacement
	 * @param str input string
	 * @return replaced string
	 */
	public String pregReplace(String regex, String s, String str){
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher =pattern.matcher(str);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(sb, s);
			
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
	
	/* 配置信息 */
	private Map<String, String> config = new HashMap<String, String>();
}
