/*
 * Packs a list of files into one zip archive whose entries hold each file's AES-encrypted
 * contents, and reverses this into a directory. zip needs the key and file list set first; it
 * builds entry names and encrypted bytes as two parallel lists, so name i pairs with bytes i.
 * unzip reads the archive twice, once for names and once for contents, decrypts each entry, writes
 * it out and replaces the file list with the results.
 */
package com.melvevo.api;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/*****
 *  Allows the zipping and unzipping of files.
 */
public class EZipFile {
	
	private File srcFile;
	/**
	 * Input for zip; unzip replaces it with the files it wrote, which may include null for failed
	 * entries.
	 */
	private ArrayList<File> files;
	/**
	 * Raw AES key bytes; Cipher.init accepts only 16, 24 or 32 bytes, so any other length makes
	 * every file fail.
	 */
	private byte[] key;
	
	public EZipFile(String srcFileLocation) {
		this.srcFile = new File(srcFileLocation);
	}
	
	public void setFilesToZip(ArrayList<File> files) {
		this.files = files;
	}
	
	public ArrayList<File> getFiles() {
		return this.files;
	}
	
	public void setKey(byte[] key) {
		this.key = key;
	}
	
	public byte[] getKey() {
		return this.key;
	}
	
	/**
	 * Returns false when the key or file list is missing or empty, when any file could not be read
	 * or encrypted, or when writing the archive throws.
	 */
	public boolean zip() {
	    if(this.key == null || this.files == null || this.files.size() == 0) {
	    	return false;
	    } else {
	    	ArrayList<String> zipFileNames = new ArrayList<String>();
	    	// Names keep only the text after the last slash, so /data/a/notes.txt becomes
	    	// notes.txt; two inputs sharing a file name give duplicate entries, which
	    	// ZipOutputStream rejects, and zip returns false.
	    	zipFileNames = EZipFile.getZipNames(zipFileNames, this.files);
		    ArrayList<byte[]> encoded = new ArrayList<byte[]>();
		    encoded = EZipFile.getEncodedFiles(encoded, this.files, key);
		    // A null marks a file that could not be read or encrypted; returning here means no
		    // archive is written.
		    if(encoded.contains(null)) return false;
		    
		    return EZipFile.zipFiles(encoded, zipFileNames, this.srcFile);
	    }
	}
	
	public boolean unzip(String unzipLocation) {
		File outFLoc = new File(unzipLocation);
		// An existing plain file at the target path fails at once; a missing directory is created.
		if(outFLoc.exists() && !outFLoc.isDirectory()) return false;
		
		outFLoc.mkdirs();
		
		ArrayList<String> unzipFileNames = new ArrayList<String>();
		// Both passes skip directory entries and walk the archive in the same order, which keeps
		// index i of names and contents on the same entry.
		unzipFileNames = EZipFile.getUnZipNames(unzipFileNames, this.srcFile.getAbsolutePath());
		ArrayList<byte[]> unzipped = new ArrayList<byte[]>();
		unzipped = EZipFile.unzipFiles(unzipped, this.srcFile.getAbsolutePath(), outFLoc);
		if(unzipFileNames == null || unzipped == null) return false;
		ArrayList<File> decryptedFiles = new ArrayList<File>();
		decryptedFiles = EZipFile.getDecryptedFiles(unzipLocation, decryptedFiles, unzipFileNames, unzipped, key);
		
		this.files = decryptedFiles;
		
		// True only when at least one file came out and every entry was decrypted and written; an
		// archive without file entries gives false.
		return this.files.size() > 0 && !this.files.contains(null);
	}
	
	////////
	//ENCRYPTION
	////////
	
	private static ArrayList<byte[]> getEncodedFiles(ArrayList<byte[]> out, ArrayList<File> files, byte[] key) {
	    int filesLength = files.size();
	    
	    for(int i = 0; i < filesLength; i++) {
	    	out.add(EZipFile.encodeFile(key, files.get(i)));
	    }
	    return out;
	}
	
	/**
	 * Encrypts a whole file in memory; PKCS5 padding rounds up to the next multiple of 16 bytes,
	 * adding a full block when already aligned, so 20 bytes become 32 and 32 become 48. Returns
	 * null on a read failure or caught crypto exception.
	 */
	private static byte[] encodeFile(byte[] key, File file) {
	    byte[] encryptedBytes = null;
	    try {
	        Key k = new SecretKeySpec(key, "AES");
	        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
	        c.init(Cipher.ENCRYPT_MODE, k);
	        byte[] fileBytes = getFileBytes(file);
	        if(fileBytes == null) return null;
	        encryptedBytes = c.doFinal(fileBytes);
	    }
	    catch (InvalidKeyException e) {
	        e.printStackTrace();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    } catch (NoSuchPaddingException e) {
	        e.printStackTrace();
	    } catch (IllegalBlockSizeException e) {
	        e.printStackTrace();
	    } catch (BadPaddingException e) {
	        e.printStackTrace();
	    }
	    return encryptedBytes;
	}

	/**
	 * Reads the whole file in 1024-byte chunks; an empty file gives an empty array, an open or
	 * read failure gives null.
	 */
	public static byte[] getFileBytes(File file) {
	    byte[] toRet = null;
	    try {
	        DataInputStream in = new DataInputStream(new FileInputStream(file));
	        byte[] temp = new byte[1024];
	        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	        int read;
	        while((read = in.read(temp)) != -1) {
	            outStream.write(temp, 0, read);
	        }
	        toRet = outStream.toByteArray();
	        in.close();
	        outStream.close();
	    }
	    catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return toRet;
	}
	
	////////
	//ZIPPING
	////////
	
	private static ArrayList<String> getZipNames(ArrayList<String> out, ArrayList<File> files) {
	    
		int filesLength = files.size();
		
		for(int i = 0; i < filesLength; i++) {
	        String path = files.get(i).getPath();
	        String name = path.substring(path.lastIndexOf("/") + 1);
	        out.add(name);
		}
		
	    return out;
	}
	
	/**
	 * Writes one entry per byte array in list order, so names needs at least as many elements; any
	 * IOException, including a duplicate name, returns false.
	 */
	private static boolean zipFiles(ArrayList<byte[]> bytes, ArrayList<String> names, File zipFile) {
	    try  {
	        FileOutputStream dest = new FileOutputStream(zipFile);
	        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
	        byte data[] = new byte[1024];
	        
	        int bytesLength = bytes.size();
	        
	        for(int i = 0; i < bytesLength; i++) {
	            InputStream is = new ByteArrayInputStream(bytes.get(i));
	            BufferedInputStream origin = new BufferedInputStream(is, 1024);
	            
	        
		        ZipEntry entry = new ZipEntry(names.get(i));
		        out.putNextEntry(entry);
		        
		        int dataCount;
		        while ((dataCount = origin.read(data, 0, 1024)) != -1) {
		            out.write(data, 0, dataCount);
		        }
		        out.closeEntry();
		        origin.close();
	        }
	        
	        // Closing writes the zip central directory, without which the archive could not be
	        // read back.
	        out.close();
	        return true;
	    } catch(IOException exc) {
	        exc.printStackTrace();
	    }
	    return false;
	}
	
	////////
	//UNZIPPING
	////////
	
	private static ArrayList<String> getUnZipNames(ArrayList<String> zipFileNames, String path) {
		try {
			ZipInputStream inStream = new ZipInputStream(new FileInputStream(path));
			ZipEntry entry = inStream.getNextEntry();
			while(entry != null) {
				if(!entry.isDirectory()) zipFileNames.add(entry.getName());
				inStream.closeEntry();
				entry = inStream.getNextEntry();
			}
			inStream.close();
			return zipFileNames;
		} catch(IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Takes the name at the same index as each encrypted entry; a failed entry adds null instead
	 * of stopping the loop.
	 */
	private static ArrayList<File> getDecryptedFiles(String parent, ArrayList<File> out, ArrayList<String> fileNames, ArrayList<byte[]> encrypted, byte[] key) {
	    int filesLength = encrypted.size();
	    
	    for(int i = 0; i < filesLength; i++) {
	    	out.add(EZipFile.decryptFile(parent, key, encrypted.get(i), fileNames.get(i)));
	    }
	    	
	    return out;
	}
	
	/**
	 * Uses the same transformation as encodeFile; a wrong key or damaged data usually ends in
	 * BadPaddingException and null.
	 */
	private static File decryptFile(String parent, byte[] key, byte[] encrypted, String name) {
	    byte[] encryptedBytes = null;
	    try {
	        Key k = new SecretKeySpec(key, "AES");
	        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
	        c.init(Cipher.DECRYPT_MODE, k);
	        encryptedBytes = c.doFinal(encrypted);
	        
	        return EZipFile.bytesToFile(parent, encryptedBytes, name);
	    }
	    catch(InvalidKeyException e) {
	        e.printStackTrace();
	    } catch(NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    } catch(NoSuchPaddingException e) {
	        e.printStackTrace();
	    } catch(IllegalBlockSizeException e) {
	        e.printStackTrace();
	    } catch(BadPaddingException e) {
	        e.printStackTrace();
	    }
	    
	    return null;
	}
	
	/**
	 * Returns null for names resolving outside parent, such as ../x; a name like d/f.txt needs
	 * folder d to exist already, or FileOutputStream throws and the result is null.
	 */
	private static File bytesToFile(String parent, byte[] b, String name) {
	    File file = new File(parent + File.separator + name);
	    try {
	        if(!EZipFile.isWithin(new File(parent + File.separator), file)) {
	            return null;
	        }
	        FileOutputStream fos =
	                new FileOutputStream(file);
	        ByteArrayInputStream bis =
	                new ByteArrayInputStream(b);
	        byte[] buffer = new byte[1024];
	        int bytesRead;
	        while ((bytesRead = bis.read(buffer)) != -1) {
	            fos.write(buffer, 0, bytesRead);
	        }
	        bis.close();
	        fos.close();
	    }
	    catch (IOException e) {
	        e.printStackTrace();
	        file = null;
	    }
	    return file;
	}
	
	/**
	 * Collects each file entry's bytes in order and creates folders for directory entries that
	 * stay inside unzipLocation; returns null if the archive cannot be read.
	 */
	private static ArrayList<byte[]> unzipFiles(ArrayList<byte[]> out, String zipFile, File unzipLocation) {
		try {
			if(!unzipLocation.exists()) unzipLocation.mkdirs();
			ZipInputStream inStream = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry entry = inStream.getNextEntry();
			while(entry != null) {
				String filePath = unzipLocation.getAbsolutePath() + File.separator + entry.getName();
				
				if(!entry.isDirectory()) {
					out.add(EZipFile.extractFile(inStream, filePath));
				} else {
					File folder = new File(filePath);
					if(EZipFile.isWithin(unzipLocation, folder)) {
						folder.mkdirs();
					}
				}
				
				inStream.closeEntry();
				entry = inStream.getNextEntry();
			}
			inStream.close();
			return out;
		} catch(IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Compares canonical paths, so .. segments and symbolic links resolve first; the trailing
	 * separator keeps a sibling like /data/outX from matching base /data/out.
	 */
	private static boolean isWithin(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
	
	/**
	 * Reads only the current entry, because ZipInputStream reports -1 at each entry's end rather
	 * than the archive's end.
	 */
	private static byte[] extractFile(ZipInputStream inStream, String path) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			byte[] b = new byte[1024];
			
			int read = inStream.read(b);
			while(read != -1) {
				out.write(b, 0, read);
				read = inStream.read(b);
			}
			
			byte[] toReturn = out.toByteArray();
			out.close();
			return toReturn;
		} catch(IOException e) {
			e.printStackTrace();
		}
		return null;
		
	}
	
}
