/*
 * Computes the MD5 digest of a file or stream and returns it as a 32-character lowercase hex
 * string, or null on failure. fileToMD5 opens the file and delegates to inputStreamToMD5, which
 * feeds 1024-byte blocks into MessageDigest. The 16 digest bytes are then passed to
 * convertHashToString.
 */
package com.norrivio.cerevrum.gearvr.bgservice;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5
{
	public static String fileToMD5(String filePath) 
	{
		InputStream inputStream = null;
		
		try 
		{
			 inputStream = new FileInputStream(filePath);
			 return inputStreamToMD5(inputStream);
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
			// Returns null for a missing file; the finally block still runs, but there is no
			// stream to close.
			return null;
		}
		finally
		{
			if (inputStream != null)
			{
				try 
				{
					inputStream.close();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
	}

	public static String inputStreamToMD5(InputStream inputStream) 
	{
		String returnVal = null;
		
		try {
			   byte[]              buffer = new byte[1024];
			   MessageDigest       md5 = MessageDigest.getInstance("MD5");
			   int                 numRead = 0;
			   // The loop ends when read returns -1. A read of 0 bytes skips the update but keeps
			   // looping.
			   while (numRead != -1) {
			         numRead = inputStream.read(buffer);
			         if (numRead > 0)
			                md5.update(buffer, 0, numRead);
			   }
			   byte [] md5Bytes = md5.digest();
			   returnVal = convertHashToString(md5Bytes);
			} catch (Exception e) {
			   returnVal = null;
			}
			return returnVal;
	}
	
	private static String convertHashToString(byte[] md5Bytes) 
	{
		String returnVal = "";
		
		for (int i=0; i < md5Bytes.length; i++) 
		{
			// Adding 0x100 forces three hex digits, and substring(1) keeps the last two, so
			// leading zeros survive. For example, byte 0x0A becomes 266, then "10a", then "0a".
			// Byte -1 becomes 255+256=511, then "1ff", then "ff".
			returnVal += Integer.toString( ( md5Bytes[i] & 0xff ) + 0x100, 16).substring( 1 );
		}
		
		return returnVal;
	}
}
