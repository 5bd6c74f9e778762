/*
 * Parses a JSON object string whose values may themselves be JSON object strings, and packs the
 * result into a four-slot array shared through the static instance. Each top-level value that
 * parses as a JSON object fills slots 0 to 2 with the outer key, the inner object's first key and
 * that key's value. Each value that does not parse goes into slot 3.
 */
package com.telrara.intellisys.track_info;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	public static JSONParser obj=new JSONParser();
	public static JSONParser getInstance()
	{
		return obj;
	}

	public String[] parseJON(String msg)
	{
		String extract_values[]=new String [4];
		JSONObject ParseJson=null;
		 try {
			ParseJson=new JSONObject(msg);
			
		} catch (JSONException e1) {
			
			e1.printStackTrace();
			// When the message itself is not valid JSON, the array comes back with all four slots
			// null.
			return extract_values;
		}
		
		
		
		 // Later keys overwrite the slots set by earlier ones, so with several qualifying keys the
		 // result depends on the order keys() yields them.
		 Iterator value_iterator=ParseJson.keys();
		
		 while(value_iterator.hasNext())
         {
             String key1=(String) value_iterator.next().toString();
             String value1="";
             try {
                 value1=ParseJson.getString(key1);
             } catch (JSONException e) {
                 e.printStackTrace();
             }
             JSONObject innerjsonObject=null;
             try {
                 innerjsonObject=new JSONObject(value1);
                 
             } catch (JSONException e) {
                 // A value that is not an object string, such as "hello", lands here and is kept
                 // in slot 3 below.
                 innerjsonObject=null;
                 e.printStackTrace();
             }

             if(innerjsonObject!=null)
             {
            	 Iterator next = innerjsonObject.keys();
                 // An empty inner object ("{}") is skipped and leaves slots 0 to 2 as they were.
                 if(!next.hasNext())
                 {
                     continue;
                 }
                 // Only the first inner key is read; any further inner keys are ignored.
                 String key2=next.next().toString();
                 String value2=null;
                 try {
                     
                     value2=innerjsonObject.getString(key2);
                     
                 } catch (JSONException e) {
                     e.printStackTrace();
                 }
                 
                 extract_values[0]=key1;
                 extract_values[1]=key2;
                 extract_values[2]=value2;
             }
             
             else
         
         {
        	 extract_values[3]=value1;
         }
             

     }
		 return extract_values;

}
}
