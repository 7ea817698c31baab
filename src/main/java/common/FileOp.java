package common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * file operation tool
 *
 */
public class FileOp {
	
	/**
	 * find the test case files that declare one of the given groups
	 * @param path suite directory
	 * @param patt_strs group names
	 * @return matching file names
	 */
	public static Object[] findFilesIncludeText(String path, String[] patt_strs){
		File op_dir = new File(path);  
		if (!op_dir.isDirectory()){  
			System.out.println(path + " is not directory or not exists");  
			System.exit(0);
	    }  
		String[] files = op_dir.list();
	    ArrayList<String> lists = new ArrayList<String>();
		boolean if_find=false;
	    // list() gives names in no guaranteed order, so the result order can vary.
	    for (String file : files) {  
	    	// These two names are never treated as test cases.
	    	if(file.equals("_bootstrap.php") || file.equals("SeleniumGuy.php"))continue;
			try{
				FileReader reader = new FileReader(path + "/" + file);
				BufferedReader br = new BufferedReader(reader);
				String line = null;
				while ((line = br.readLine()) != null) {
					if_find = false;
					for(String patt_str: patt_strs){
						// The group name goes into the regex as is, so "smoke" matches
						// group("smoke") and group('smoke') but not group( "smoke" ).
						Pattern pattern = Pattern.compile("group\\(\"" +  patt_str + "\"\\)|group\\('" +  patt_str + "'\\)");
						Matcher matcher = pattern.matcher(line);
						if(matcher.find()){
							lists.add(file);
							if_find = true;
							break;
						}
					}
					if(if_find)break;
				}
				br.close();
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }  
	    Object[] find_files = lists.toArray();
		return find_files;
	}
	
	/**
	 * configuration test case validation
	 * @param path suite directory
	 * @param cases test case file names
	 * @return the test cases that exist in the suite
	 */
	public static Object[] checkFilesInSuite(String path, String[] cases)
	{
		File op_dir = new File(path);  
		if (!op_dir.isDirectory()){  
			System.out.println(path + " is not directory or not exists");  
			System.exit(0);
	    }  
		String[] files = op_dir.list();
		ArrayList<String> lists = new ArrayList<String>();
		for(String file: files)
            for(int i=0; i<cases.length; i++)
            {
            	if(file.equals(cases[i]))
            	{
            		lists.add(cases[i]);
            		break;
            	}
            }
		return lists.toArray();
	}
}
