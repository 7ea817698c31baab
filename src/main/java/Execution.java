/*
 * Runs Codeception tests in parallel by building one shared configuration map in three layers and
 * handing it to SingProcessExecute. Operating-system defaults go in first, then values from
 * tool.properties, then command-line options, so later layers override earlier ones. The command
 * line is parsed twice: the first pass only supplies the config_dir that locates tool.properties,
 * and the second pass lets options override file values. The environment checks then run on the
 * merged map, any of which can end the program, and only then are processes configured, started,
 * ended and their results written, in that order.
 */
import common.ParamParsing;
import common.check;
import common.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import main.SingProcessExecute;

/**
 * codeception parallel test tool
 * Input : test case group, catalog of set configuration file
 */

class Execution {
	private String VERSION = "1.0.7.a1";
	
	public Execution(String[] args){	
		version();
		defaultConfig();
		// analysisParam writes into the map it is given and returns that same map, so args_conf is
		// conf itself, already carrying any -c directory.
		Map args_conf = analysisParam(args, conf);
		// If tool.properties is absent the map comes back unchanged; otherwise five of its keys
		// overwrite the defaults.
		config c = new config(conf, args_conf.get("config_dir").toString());
		conf = c.getConfig();
		// Applied again because the file values just replaced any command-line values from the
		// first pass.
		conf = analysisParam(args, conf);
		checkEnvironment();
		System.out.println("");
		System.out.println("-- Start running codeception --");
		System.out.println("");
		// The value is the default "4", the file's process_num, or a -p value already required to
		// be all digits and greater than zero.
		int process_num = Integer.parseInt(conf.get("process_num").toString());
		SingProcessExecute process = new SingProcessExecute();
		SingProcessExecute.global_process_num = process_num;
		process.setConfig(conf);
		process.getStart();
		process.processEnd();
		process.writeResult();
	}
	public void version(){
		System.out.println("ccparallel Codeception test case parallel tool v" + VERSION);
		System.out.println("Created by Dana Holt from Acme Testing");
		System.out.println("");
	}
	public void checkEnvironment(){
		System.out.println("Check tool's running environment");
		check.codecept(conf.get("cmd").toString());
		check.suite(conf);
		check.outputDir(conf);
		check.checkSelenium(conf);
	}
	/* param analysis */
	public Map analysisParam(String[] args, Map conf){
		// ParamParsing maps each dash-led token to the following non-dash tokens joined by spaces,
		// so "-g login cart" gives "-g" -> "login cart".
		ParamParsing ppObj = new ParamParsing(args);
		Map params = ppObj.getParamAsMap();
		Iterator it = params.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry entry = (Map.Entry)it.next();
			String key = entry.getKey().toString();
			if(key.equals("-e") && !entry.getValue().equals("")){
				conf.put("env", entry.getValue());
			}else if(key.equals("--selenium") && !entry.getValue().equals("")){
				conf.put("selenium_address", entry.getValue());
			}else if(key.equals("-p") && entry.getValue().toString().matches("\\d+") && Integer.valueOf(entry.getValue().toString()) > 0){
				conf.put("process_num", entry.getValue());
			}else if(key.equals("-g") && !entry.getValue().equals("")){
				conf.put("group", entry.getValue());
			}else if(key.equals("-t") && !entry.getValue().equals("")){
				conf.put("test_cases", entry.getValue());
			}else if(key.equals("-i") && !entry.getValue().equals("")){
				conf.put("insurance", entry.getValue());
			}else if(key.equals("-s")){
				conf.put("suite", entry.getValue());
			}else if(key.equals("-c")){
				conf.put("config_dir", entry.getValue());
			}else if(key.equals("--codecept")){
				conf.put("src_dir", entry.getValue());
			}else if(key.equals("-l")){
				conf.put("dest_dir", entry.getValue());
			}else{
				help();
				System.exit(0);
			}
		}
		return conf;
	}
	public void help(){
		String content = "Usage:\r\n  java -jar processTool.jar [-e codeceptionEnv] [-l outputLogDir] [-p processNumber] [-g groupName [groupName]..] [-i runNumber] [-s suiteName] [-c configDir] [-h/--help]";
		content += " [-t testCaseFile [testCaseFile]..] [--selenium ipAddress] [--codecept codeceptDir]\r\n";
		content += "\r\noptions: \r\n";
		content += "-e  like codeception --env parameter. \r\n    default is read from tool.properties file \r\n";
		content += "-p  set the process number. number must be numeric. \r\n    default is reading from tool.properties file \r\n";
		content += "-g  set the test case group name. \r\n";
		content += "-i  insurance mode. the people could set the number of run time that when the test was failed. \r\n    This may increase the probability of test case completion \r\n";
		content += "-s  set the codeception test suite directory \r\n";	
		content += "-c  to ask tool where is the directory of tool.properties file\r\n";
		content += "-t  to run the single test case\r\n";
		content += "-l  set the directory of output log\r\n";
		content += "-h  help information \r\n\r\n";
		content += "--help        same as '-h'\r\n";
		content += "--selenium    type the selenium ip address. Format is IP:PORT. \r\n";
		content += "              ask the tool what is the ip and port of selenium, the tool will \r\n";
		content += "              check the selenium service\r\n";
		content += "              the tool will check 127.0.0.1:4444 as default \r\n";
		content += "--codecept    set codeception suite directory";
		System.out.println(content);
	}
	/* 系统初始化配置 */
	private void defaultConfig(){
		Properties props = System.getProperties();
		String osName = props.getProperty("os.name");
		conf.put("suite", "selenium");
		// The os.name check decides the command name and the default temp and config directories.
		if(osName.matches("Windows.*")){
			conf.put("cmd", "codecept.bat");
			conf.put("dest_dir", props.getProperty("user.home") + "/Local Settings/Temp");
			conf.put("config_dir", "./");
		}else{
			conf.put("cmd", "codecept");
			conf.put("dest_dir", "/tmp");
			conf.put("config_dir", "/etc");
		}
		conf.put("src_dir", "./");
		conf.put("process_num", "4");
		conf.put("insurance", "0");
		conf.put("env", "");
	}
	public static void main(String[] args) {
		// When a check or option handling calls System.exit, the JVM stops inside the constructor
		// and the timing line never prints.
		long startTime = System.currentTimeMillis();
		new Execution(args);
		long endTime = System.currentTimeMillis();
		// Integer division truncates, so 2999 ms prints as 2s and 2999 s of running time prints as
		// 2999s.
		System.out.println("The program running time is: " + ((endTime - startTime) / 1000) + "s");
	}
	/**
	 * An instance field initializer runs before the constructor body wherever it appears, so
	 * defaultConfig can already fill this map.
	 */
	private Map conf = new HashMap();
}
