package com.melvevo.api;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * API data converter 
 * Consists of methods to build and read JSONObjects and JSONArrays,
 * and to encrypt keys and files for upload
 */
public class APIUtil {
	/**
	 * Holds only static helpers, so no instances are created.
	 */
	private APIUtil(){

	}

	//store data in a JSON Object
	public static JSONObject createGetUserDataObject(String username){
		// The object is created before any put, so a JSONException would return a partly filled
		// object, not null.
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("username", username);
		} catch (JSONException ex) {
			//do nothing we won't get exceptions here
		}
		return jsonObject;
	}
	public static JSONObject createErrorPacket(String method, String stackTrace){
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("method", method);
			jsonObject.put("stack_trace", stackTrace);
			// The client's clock in epoch milliseconds at the moment the packet is built.
			jsonObject.put("date", System.currentTimeMillis());
		} catch (JSONException ex) {
			//We won't get exception here
		}
		return jsonObject;
	}
	public static byte[] generateAESKey(){
		byte[] result = null;
		try {
			KeyGenerator kg;
			kg = KeyGenerator.getInstance("AES");
			// A 128-bit key encodes to 16 bytes. The method returns null if AES is unavailable.
			kg.init(128);
			SecretKey sk = kg.generateKey();
			result = sk.getEncoded();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static byte[] encryptKey(PublicKey serverKey, byte[] symmetricKey){
		byte[] result = null;
		try {
			// PKCS#1 v1.5 padding costs 11 bytes. With a 2048-bit key (256 bytes) up to 245 bytes
			// fit, so a 16-byte AES key is fine, and the output is always the modulus length. Any
			// listed failure returns null.
			Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, serverKey);
			result = cipher.doFinal(symmetricKey);
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		}
		return result;
	}
	public static InputStream getBTBStream(String filePath, byte[] symmetricKey, PublicKey serverKey){
		try {
			// The stream is the encrypted key block followed by the file contents. A reader splits
			// them at the RSA modulus length, e.g. 256 bytes. A null from encryptKey makes
			// ByteArrayInputStream throw, which the catch turns into a null return. The caller
			// must close the returned stream.
			InputStream input0 = new ByteArrayInputStream(encryptKey(serverKey, symmetricKey));
			InputStream input1 = new FileInputStream(filePath);
			return new SequenceInputStream(input0, input1);
		} catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Loads the whole file into memory and returns null if it is missing or a read fails.
	 */
	public static byte[] getFileBytes(String filePath){
		byte[] result = null;
		try {
			File file = null;
			file = new File(filePath);
			InputStream input = new BufferedInputStream(new FileInputStream(file));
			try {
			
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// read returns -1 at end of file and may fill fewer than 1024 bytes, so only length
			// bytes are copied.
			for (int length; (length = input.read(buffer)) != -1;) {
				output.write(buffer, 0, length);
			}
			result = output.toByteArray();
			output.close();
			} finally {
				input.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Creates the object for updating the text counts of the user
	 * @param membershipLevel The membership level
	 * @param textsLive The live text count
	 * @param textsDebug The debug text count
	 * @return A JSON Object with the key and value pairs of the method 
	 */
	public static JSONObject createUpdateTextCountObject(String membershipLevel, Long textsLive, Long textsDebug){
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			// org.json removes a key when it is put with a null value, so a null count leaves that
			// field out.
			jsonObject.put("LiveTexts", textsLive);
			jsonObject.put("DebugTexts", textsDebug);
			jsonObject.put("membership_level", membershipLevel);
		} catch (JSONException ex) {
			//Really this shouldn't happen
		}
		return jsonObject;
	}
	
	/**
	 * Creates an object with a username and password
	 * @param username The username
	 * @param password The password
	 * @return A JSON Object with key value pairs
	 */
	public static JSONObject createUserPWDataObject(String username, String password){
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("username", username);
			jsonObject.put("password", password);
		} catch (JSONException ex) {
			//do nothing we won't get exceptions here
		}
		return jsonObject;
	}
	
	
	/**
	 * Creates the object for checking an email
	 * @param email The email
	 * @return A JSON Object with the key and value pairs of the method 
	 */
	public static JSONObject createCheckEmailObject(String email){
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("email", email);
		} catch (JSONException ex) {
			//do nothing we won't get exceptions here
		}
		return jsonObject;
	}
	
	
	/**
	 * Retrieves a string from the JSON Object
	 * @param jsonObject The JSON Object
	 * @param key The Key
	 * @return The value, or null if an exception occured 
	 */
	public static String getJSONString(JSONObject jsonObject, String key){
		String result = null;
		try {
			// Only JSONException is caught, so a null jsonObject still throws
			// NullPointerException. A missing key gives null.
			result = jsonObject.getString(key);
		} catch (JSONException e) {
			//this is okay, null is returned
		}
		return result; 
	}
	
	/**
	 * Gets a string with a default for error
	 * @param jsonObject The Object
	 * @param key  The Key
	 * @param defaultVal The default value, if error occurs
	 * @return The result
	 */
	public static String getJSONString(JSONObject jsonObject, String key, String defaultVal){
		try {
			return jsonObject.getString(key);
		} catch (JSONException e) {
			return defaultVal;
		}
	}
	
	/**
	 * Retrieves a Long from a JSON Object
	 * @param jsonObject The JSON Object
	 * @param key The key
	 * @return The value, or null if an error occured
	 */
	public static Long getJSONLong(JSONObject jsonObject, String key){
		Long result = null;
		try {
			// A missing key, or a value that cannot be read as a number, gives null.
			result = jsonObject.getLong(key);
		} catch (JSONException e) {
			//this is okay, null is returned
		}
		return result;
	}
		
	/**
	 * Retrieves a JSON Array from a JSON Object
	 * @param jsonObject The JSON Object
	 * @param key THe Key
	 * @return THe JSON Array, or null of an error occured
	 */
	public static JSONArray getJSONArray(JSONObject jsonObject, String key){
		JSONArray result = null;
		try {
			result = jsonObject.getJSONArray(key);
		} catch (JSONException e) {
			//this is okay, null is returned
		}
		return result;
	}
	
		
	/**
	 * Retrieves a boolean 
	 * @param jsonObject The JSON Object
	 * @param key The key
	 * @return the value at the key or false if an error is returned
	 */
	public static boolean getJSONBoolean(JSONObject jsonObject, String key){
		// false covers both a missing key and a real false. Use getJSONBooleanNull to tell them
		// apart.
		boolean result = false;
		try {
			result = jsonObject.getBoolean(key);
		} catch (JSONException e) {
			//this is okay, false is returned	
		}
		return result;
	}
	
	/**
	 * Retrieves a boolean
	 * @param jsonObject The JSON Object
	 * @param key The Key
	 * @return returns null on error
	 */
	public static Boolean getJSONBooleanNull(JSONObject jsonObject, String key){
		Boolean result = null;
		try {
			result = jsonObject.getBoolean(key);
		} catch (JSONException e) {
			//this is okay, null is returned
		}
		return result;
	}

	/**
	 * Retrieves a Long with a default value on Error
	 * @param jsonObject The JSON Object
	 * @param key The Key
	 * @param defaultVal The default value, if there is an error
	 * @return A value, which is a default if error occurs
	 */
	public static Long getJSONLong(JSONObject jsonObject, String key, Long defaultVal){
		try {
			return jsonObject.getLong(key);
		} catch (JSONException e) {
			return defaultVal;
		}
	}
}
