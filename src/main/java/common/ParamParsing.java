package common;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters resolution tool
 *
 */
public class ParamParsing {

	/* constructor */
	public ParamParsing(String[] argv){
		this.argv = argv;
	}
	
	/**
	 * Resolve parameter as Map
	 * @return option mapped to its space-joined values
	 */
	public Map getParamAsMap(){
		Map param = new HashMap();
		int i = 0;
		while(i < this.argv.length){
			if(this.argv[i].substring(0, 1).equals("-")){
				int j = i + 1;
				String value = "";
				try{
					while(!this.argv[j].substring(0, 1).equals("-")){
						value += this.argv[j] + " ";
						++j;
					}
				}catch(Exception e){
					
				}
				// Drops the trailing space, so "-g a b" maps to "a b".
				if(value.length() > 1){
					value = value.substring(0, value.length() - 1);
				}
				param.put(this.argv[i], value);
				i = j;
			}else{
				i++;
			}
		}
		return param;
	}
	
	/* Command line parameter list */
	private String[] argv;
}
