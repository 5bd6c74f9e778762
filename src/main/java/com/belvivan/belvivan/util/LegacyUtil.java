/*
 * Restores saved response settings from a serialized file into a named SharedPreferences store.
 * loadGroupDataFromSD reads a record count and then key/object pairs through an ObjectInputStream
 * that refuses to resolve any class outside ALLOWED_CLASSES. isMainData keeps only the keys listed
 * in MAIN_RESP_TAGS, and assignValue writes each kept value according to its runtime type. The
 * store is cleared first, and every change is applied in one commit.
 */
package com.belvivan.belvivan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class LegacyUtil
{
	private LegacyUtil()
	{
		
	}
	
	/**
	 * Built from MAIN_RESP_TAGS on the first isMainData call.
	 */
	private static Set<String> m_tags;
	
	/**
	 * Number is listed because the serialized forms of Integer, Long and Float carry their
	 * superclass descriptor, and that descriptor also passes through resolveClass.
	 */
	private static final Set<String> ALLOWED_CLASSES = new HashSet<String>(Arrays.asList(
			"java.lang.Boolean",
			"java.lang.String",
			"java.lang.Number",
			"java.lang.Integer",
			"java.lang.Long",
			"java.lang.Float",
			"java.util.HashSet"));
	
	private static final String[] MAIN_RESP_TAGS =
	{
			"NewAutoResponseText",
			"RegAutoResponseText",
			"LoyalAutoResponseText",
			"NewSubscriberWords",
			"RegularCustomerWords",
			"LoyalCustomerWords",
			"NewContactBlockKeywords",
			"RespondedOnceBlockKeywords",
			"RespondedTwiceBlockKeywords",
			"NewContactBlockPatterns",
			"RespondedOnceBlockPatterns",
			"RespondedTwiceBlockPatterns",
			"NewContactRespAccuracy",
			"RespOnceRespAccuracy",
			"RespTwiceRespAccuracy",
			"ForwardNewAutoResponse",
			"ForwardRegAutoResponse",
			"ForwardLoyalAutoResponse",
			"ForwardNewAddress",
			"ForwardRegAddress",
			"ForwardLoyalAddress"
	};
	
	/**
	 * Returns false for a missing file, a read error, or an unknown or disallowed class. In those
	 * cases commit is never reached, so the earlier clear is not applied and the existing
	 * preferences stay as they were.
	 */
	public static boolean loadGroupDataFromSD(Context p_context, String p_prefs, File p_file)
	{
		ObjectInputStream inputStream = null;
		
		try
		{
			inputStream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(p_file)))
			{
				@Override
				protected Class<?> resolveClass(ObjectStreamClass p_desc) throws IOException, ClassNotFoundException
				{
					if(!ALLOWED_CLASSES.contains(p_desc.getName()))
						throw new InvalidClassException(p_desc.getName(), "Unexpected class in settings file");
					return super.resolveClass(p_desc);
				}
			};
			
			SharedPreferences prefs = p_context.getSharedPreferences(p_prefs, 0);
			
			Editor edit = prefs.edit();
			
			edit.clear();
			
			// File layout: an int count, then that many pairs of a UTF key and an object. A count
			// of zero commits an emptied store.
			int count = inputStream.readInt();
			
			for(int i = 0; i < count; ++i)
			{
				String key = inputStream.readUTF();
				
				// The object is read even when its key is skipped, so the stream stays aligned
				// with the next key.
				Object read = inputStream.readObject();
				
				// Only the main response settings are restored
				if(isMainData(key))
					assignValue(edit, key, read);
			}
			
			edit.commit();
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
			return false;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
		catch(ClassNotFoundException e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			if(inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return true;
	}
	
	private static boolean isMainData(String p_key)
	{
		if(m_tags == null)
			m_tags = new HashSet<String>(Arrays.asList(MAIN_RESP_TAGS));
		
		return m_tags.contains(p_key);
	}
	
	/**
	 * Values of any other type, such as a HashSet, are dropped without a write.
	 */
	private static void assignValue(Editor p_editor, String p_key, Object p_value)
	{
		if(p_value instanceof Boolean)
			p_editor.putBoolean(p_key, (Boolean)p_value);
		else if(p_value instanceof String)
			p_editor.putString(p_key, p_value.toString());
		else if(p_value instanceof Integer)
			p_editor.putInt(p_key, (Integer)p_value);
		else if(p_value instanceof Long)
			p_editor.putLong(p_key, (Long)p_value);
		else if(p_value instanceof Float)
			p_editor.putFloat(p_key, (Float)p_value);
	}
}
