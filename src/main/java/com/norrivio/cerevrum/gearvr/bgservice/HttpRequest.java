/*
 * Sends HTTP POST requests and reports each outcome as a Pair. On success the first element is the
 * boxed Integer response code and the second is the reply body. On any exception the first element
 * is the exception and the second is null, so callers tell the two cases apart by the type of the
 * first element. UploadJson posts a raw JSON string. UploadDbFile builds a multipart/form-data
 * body by hand from a session hash, an MD5 checksum computed through Md5.fileToMD5, and the file
 * bytes. Both read the reply through ReadAllStream.
 */
package com.norrivio.cerevrum.gearvr.bgservice;

import android.util.Log;
import android.util.Pair;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest 
{
	/**
	 * Posts jsonText as the whole request body. writeBytes sends only the low byte of each char,
	 * so the text goes out one byte per character.
	 */
	public static Pair<Object, String> UploadJson(String jsonText, String url)
	{
		Pair<Object, String> returnObject = null;
		
        try 
        {
        		URL urlSystem = new URL(url);
        		HttpURLConnection conn = (HttpURLConnection)urlSystem.openConnection();

            	conn.setDoInput(true);
            	conn.setDoOutput(true);
            	conn.setUseCaches(false);
            	conn.setRequestMethod("POST");
            	conn.setRequestProperty("Connection", "Keep-Alive");
            
            	conn.setRequestProperty("Content-Type", "application/json");            	            
            
            	DataOutputStream dos = new DataOutputStream(conn.getOutputStream());            	            
            
            	dos.writeBytes(jsonText);
            	dos.flush();

            	
            	// getResponseCode finishes sending the request and blocks until the status line
            	// arrives, so it must come after all body bytes are written.
            	int serverResponseCode = conn.getResponseCode();
            	String serverResponseMsg = conn.getResponseMessage();            	            
            	Log.d("CerevrumBgUploadService", ".. response code/error = " + serverResponseCode + " msg = " + serverResponseMsg);
            	
            	InputStreamReader respStream = null;
            	
            	// Replies with a code below 400 are read from getInputStream, because
            	// HttpURLConnection throws on that stream for 4xx and 5xx codes. For example, 201
            	// reads the normal body while 404 reads the error body.
            	if (serverResponseCode < 400)
            		respStream = new InputStreamReader(conn.getInputStream());
            	else
            		respStream = new InputStreamReader(conn.getErrorStream());
            	            	
        		String responseContent = ReadAllStream(respStream);            	
            	Log.d("CerevrumBgUploadService", ".. serverResponseBody = \n" + responseContent);
            
            	
            	respStream.close();
            	dos.close();
            	conn.disconnect();
            	
            	// The int code is autoboxed to Integer here, which is how callers recognise the
            	// success case.
            	returnObject = new Pair<Object, String>(serverResponseCode, responseContent);
           }
           catch (Exception e) 
           {
            	// Any failure is reported as a value rather than thrown, whether it is a malformed
            	// URL, a refused connection or a read error.
            	e.printStackTrace();
            	returnObject = new Pair<Object, String>(e, null);
           }
	
           return returnObject;	
	}

	/**
	 * Uploads the file at pathToOurFile as a multipart form with three parts in fixed order:
	 * session_hash, checksum and dbfile. dbFileNameOnServer becomes the filename the server sees.
	 */
	public static Pair<Object, String> UploadDbFile(String pathToOurFile, String url, String sessionHash, String dbFileNameOnServer)
	{
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Each part opens with "--" plus this boundary plus CRLF, and the body ends with "--" plus
        // the boundary plus "--". The boundary text must not occur in any part's content.
        String boundary =  "***4*3*a*b*c*d*1*2***";
        	
        // The checksum is taken before the upload starts. A missing file yields null here, and the
        // FileInputStream constructor below then throws, so the caller receives the exception
        // pair.
        String dbFileMd5sum = Md5.fileToMD5(pathToOurFile);
        
        // Caps each chunk written to the connection at 16384 bytes.
        int maxBufferSize = 16*1024;

		Pair<Object, String> returnObject = null;
		FileInputStream fileInputStream = null;
		
        try 
        {
        		fileInputStream = new FileInputStream(new File(pathToOurFile));
        		URL urlSystem = new URL(url);
        		HttpURLConnection conn = (HttpURLConnection)urlSystem.openConnection();

            	conn.setDoInput(true);
            	conn.setDoOutput(true);
            	conn.setUseCaches(false);
            	conn.setRequestMethod("POST");
            	conn.setRequestProperty("Connection", "Keep-Alive");
            
            	conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);            	
            
            	DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            	dos.writeBytes(twoHyphens + boundary + lineEnd);
            	dos.writeBytes("Content-Disposition: form-data; name=\"session_hash\";" + lineEnd);            	            
            	dos.writeBytes(lineEnd);
            	dos.writeBytes(sessionHash);
            	dos.writeBytes(lineEnd);
            	
            	dos.writeBytes(twoHyphens + boundary + lineEnd);
            	dos.writeBytes("Content-Disposition: form-data; name=\"checksum\";" + lineEnd);
            	dos.writeBytes(lineEnd);
            	dos.writeBytes(dbFileMd5sum);
            	dos.writeBytes(lineEnd);

            	dos.writeBytes(twoHyphens + boundary + lineEnd);
            	// Header for the file part. The raw file bytes follow after the blank line written
            	// next.
            	dos.writeBytes("Content-Disposition: form-data; name=\"dbfile\";filename=\"" + dbFileNameOnServer +"\"" + lineEnd);
            	dos.writeBytes(lineEnd);
            	
            	// Stream the file body in chunks sized by what is currently available
            	int bytesAvailable = fileInputStream.available();
            	// Example for a 40000-byte file: the chunks are 16384, 16384 and 7232 bytes. After
            	// that, available() is 0, the read of length 0 returns 0 and the loop stops. An
            	// empty file allocates a zero-length buffer and writes no bytes.
            	int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            	byte[] buffer = new byte[bufferSize];
            	
            	int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            	
            	while (bytesRead > 0)
            	{
            		dos.write(buffer, 0, bytesRead);
            		bytesAvailable = fileInputStream.available();
            		bufferSize = Math.min(bytesAvailable, maxBufferSize);
            		bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            	}


            	// The CRLF ends the file part, and the closing delimiter with its trailing "--"
            	// marks the end of the form.
            	dos.writeBytes(lineEnd);
            	dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            	
            	dos.flush();

            	int serverResponseCode = conn.getResponseCode();
            	String serverResponseMsg = conn.getResponseMessage();
            	            	
            	Log.d("CerevrumBgUploadService", ".. response code/error = " + serverResponseCode + " msg = " + serverResponseMsg);
            	
            	InputStreamReader respStream = null;
            	
            	// Uses the same stream choice as UploadJson: codes of 400 and above are read from
            	// the error stream.
            	if (serverResponseCode >= 400)
            	{
            		respStream = new InputStreamReader(conn.getErrorStream());
            	}
            	else
            	{
            		respStream = new InputStreamReader(conn.getInputStream());            	
            	}
            	
            	String serverResponseBody = ReadAllStream(respStream);
            	
            	Log.d("CerevrumBgUploadService", ".. serverResponseBody = \n" + serverResponseBody);
            	
            	respStream.close();
            	dos.close();
            	conn.disconnect();
            	
            	returnObject = new Pair<Object, String>(serverResponseCode, serverResponseBody);
            }
            catch (Exception e) 
            {
            	e.printStackTrace();
            	returnObject = new Pair<Object, String>(e, null);
            }
            finally
            {
            	// Closes the file on both the success path and the failure path. An error during
            	// close is only printed and does not change the returned pair.
            	if (fileInputStream != null)
            	{
            		try { fileInputStream.close(); } catch (IOException e) { e.printStackTrace(); }
            	}
            }
	
            return returnObject;
	}

	/**
	 * Reads 1024-char blocks until read returns -1 and joins them in a StringWriter that grows
	 * past its 4096 starting size as needed. Bytes are decoded with the platform default charset,
	 * because the caller builds the reader without one. The caller closes the reader.
	 */
	private static String ReadAllStream(InputStreamReader respStream) throws IOException
	{
		StringWriter writer = new StringWriter(4096);
		char[] streamBuffer = new char[1024]; 

		while (true)
		{
			int count = respStream.read(streamBuffer);
			
			if (count == -1)
				break;
			
			writer.write(streamBuffer, 0, count);
		}
		
		return writer.toString();
	}
}
