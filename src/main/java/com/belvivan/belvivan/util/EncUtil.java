/*
 * Decrypts server responses and builds encrypted request bodies, where an AES key travels in
 * wrapped form ahead of AES-encrypted data. Both directions share one wire layout, written by
 * getCombinedBytes and read by decryptResponseData: a 4-byte key length, the wrapped key bytes, a
 * 4-byte chunk count, then that many writeUTF strings whose concatenation is the Base64
 * ciphertext. The RSA private key is loaded from a raw resource on first use and cached in a
 * static field. The public key is re-read from its resource on each getEncodedJSON call. Caught
 * failures are printed and turned into a null return rather than rethrown.
 */
package com.belvivan.belvivan.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.melvevo.api.APIUtil;
import com.belvivan.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class EncUtil {
	/**
	 * Cached private key, filled lazily by checkKey; if loading fails it stays null, so the next
	 * decrypt tries the load again.
	 */
	private static PrivateKey pKey;
	private static void checkKey(Context con) {
		if (pKey == null)
		{
			pKey = readPrivateKeyFromFile(con);
		}
	}
	/**
	 * Reads a response in the layout getCombinedBytes writes, unwraps the AES key with the cached
	 * RSA private key, joins the Base64 chunks and decrypts them; returns the plaintext bytes, or
	 * null if any step throws, including a truncated stream.
	 */
	public static byte[] decryptResponseData(Context con, InputStream inp)
	{
		checkKey(con);
		try
		{
			DataInputStream dis = new DataInputStream(inp);
			
			int ksize = dis.readInt();
			Log.e("ksize", ksize + " " + dis.toString());
			// Caps the declared key length at 10 MiB before allocating, so a corrupt length prefix
			// fails with an IOException instead of a huge allocation; a negative length makes the
			// array allocation throw, which the catch-all turns into null.
			if (ksize > (10 * 1024 * 1024))
			{
				throw new IOException("Unexpected response, please restart app and try again.");
			}
			byte[] encryptedKey = new byte[ksize];
			dis.readFully(encryptedKey, 0, ksize);
			// Chunk count; each chunk is a modified-UTF-8 string of at most 65535 bytes, which is
			// why long ciphertext is split on the writing side.
			int psize = dis.readInt();
			ArrayList<String> datap = new ArrayList<String>();
			String tm;
			for (int i = 0; i < psize; i++)
			{
				tm = dis.readUTF();
				datap.add(tm);
			}
			// The RSA output is used directly as the AES key bytes, so its length (16, 24 or 32)
			// decides the AES key size, and any other length makes the AES init throw.
			Cipher mCipher = Cipher.getInstance("RSA");
			mCipher.init(Cipher.DECRYPT_MODE, pKey);
			byte[] rk = mCipher.doFinal(encryptedKey);
			Cipher daschiper = Cipher.getInstance("AES/ECB/PKCS5Padding");
			SecretKeySpec m = new SecretKeySpec(rk, "AES");
			daschiper.init(Cipher.DECRYPT_MODE, m);
			// Chunks must be joined in stream order before Base64 decoding, since a split point
			// can fall inside a 4-character Base64 group.
			StringBuilder sb = new StringBuilder();
			for (int j = 0; j < datap.size(); j++)
			{
				sb.append(datap.get(j));
			}
			byte[] ret = daschiper.doFinal(Base64.decode(sb.toString(), Base64.DEFAULT));
			return ret;
		}
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchPaddingException e)
		{
			e.printStackTrace();
		}
		catch (IllegalBlockSizeException e)
		{
			e.printStackTrace();
		}
		catch (BadPaddingException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Rebuilds the RSA private key from two serialized BigIntegers in the raw resource, read in
	 * order as modulus then private exponent; returns null if the resource is missing, malformed
	 * or rejected by the KeyFactory.
	 */
	public static PrivateKey readPrivateKeyFromFile(Context con)
	{
		try
		{
			InputStream in = con.getResources().openRawResource(R.raw.private_web);
			ObjectInputStream oin =	new ObjectInputStream(in);
			BigInteger m = (BigInteger)oin.readObject();
			BigInteger e = (BigInteger)oin.readObject();
			oin.close();
			RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(m, e);
			KeyFactory fact = KeyFactory.getInstance("RSA");
			PrivateKey pubKey = fact.generatePrivate(keySpec);
			return pubKey;
		}
		catch (java.io.IOException ex)
		{
			ex.printStackTrace();
		}
		catch (ClassNotFoundException ex)
		{
			ex.printStackTrace();
		}
		catch (NoSuchAlgorithmException ex)
		{
			ex.printStackTrace();
		}
		catch (InvalidKeySpecException ex)
		{
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
	/**
	 * Serializes a wrapped key and data into the shared wire layout: key length and bytes, then
	 * the Base64 form of data as a count-prefixed list of writeUTF strings. For example, 500 bytes
	 * of data give 668 Base64 characters plus the line breaks Base64.DEFAULT inserts, well under
	 * the limit, so the list holds one chunk and the count written is 1.
	 */
	public static byte[] getCombinedBytes(byte[] key, byte[] data)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(key.length);
			dos.write(key);
			String b64 = Base64.encodeToString(data, Base64.DEFAULT);
			ArrayList<String> datap = new ArrayList<String>();
			// Base64 output is ASCII, so its character count equals its byte count in writeUTF's
			// encoding, and a string below 65535 fits in one writeUTF call.
			if (b64.length() < 65535)
			{
				datap.add(b64);
			}
			else
			{
				// split into chunks that fit writeUTF's length limit
				int i = 0;
				String tmp = new String(b64);
				while (tmp.getBytes().length > 65535)
				{
					String subtm = tmp.substring(i, 65535);
					datap.add(subtm);
					tmp = tmp.substring(65535);
				}
				if (tmp.getBytes().length > 0)
				{
					datap.add(tmp);
				}
			}
			dos.writeInt(datap.size());
			for (int i = 0; i < datap.size(); i++)
			{
				dos.writeUTF(datap.get(i));
			}
			byte[] res = baos.toByteArray();
			dos.flush();
			dos.close();
			return res;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Reads the same two-BigInteger resource format as the private key, as modulus then public
	 * exponent, with no caching. It has no catch-all, so a runtime exception such as a missing
	 * resource reaches the caller.
	 */
	public static PublicKey readKeyFromFile(Context con)
	{
		try
		{
			InputStream in = con.getResources().openRawResource(R.raw.public_key);
			ObjectInputStream oin =	new ObjectInputStream(in);
			BigInteger m = (BigInteger)oin.readObject();
			BigInteger e = (BigInteger)oin.readObject();
			oin.close();
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
			KeyFactory fact = KeyFactory.getInstance("RSA");
			PublicKey pubKey = fact.generatePublic(keySpec);
			return pubKey;
		}
		catch (java.io.IOException ex)
		{
			ex.printStackTrace();
		}
		catch (ClassNotFoundException ex)
		{
			ex.printStackTrace();
		}
		catch (NoSuchAlgorithmException ex)
		{
			ex.printStackTrace();
		}
		catch (InvalidKeySpecException ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
	/**
	 * Encrypts data with pass as the AES key and prepends pass in the form APIUtil.encryptKey
	 * returns for key; pass must be 16, 24 or 32 bytes for the AES init to succeed. Returns null
	 * if any step throws.
	 */
	public static byte[] encryptJSONData(byte[] data, byte[] pass, PublicKey key)
	{
		byte[] ret = null;
		try
		{
			byte[] encKey = APIUtil.encryptKey(key, pass);
			SecretKeySpec secretKey = new SecretKeySpec(pass, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			ret = cipher.doFinal(data);
			ret = getCombinedBytes(encKey, ret);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}
	/**
	 * Encodes the JSON text with the platform default charset before encrypting.
	 */
	public static byte[] encryptJSONData(JSONObject payload, byte[] pass, PublicKey key)
	{
		return encryptJSONData(payload.toString().getBytes(),
				pass, key);
	}
	/**
	 * Both getEncodedJSON overloads read the public key from resources on every call and hand off
	 * to encryptJSONData; a null key from a failed read is passed on as it is.
	 */
	public static byte[] getEncodedJSON(Context con, byte[] pass, byte[] payload)
	{
		return encryptJSONData(payload,pass,readKeyFromFile(con));
	}
	public static byte[] getEncodedJSON(Context con, byte[] pass, JSONObject payload)
	{
		return encryptJSONData(payload,pass,readKeyFromFile(con));
	}
}
