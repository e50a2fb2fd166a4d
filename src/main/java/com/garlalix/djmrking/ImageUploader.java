/*
 * Uploads an image by Base64-encoding its bytes and posting them with fixed form fields over a
 * URLConnection. It returns the server's reply as one string, or null if any step throws.
 */
package com.garlalix.djmrking;

import android.content.Context;
import android.util.Log;

import com.util.base64.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

public class ImageUploader {

	URL url;
	
	String actionUrl = "http://192.168.10.114/UploadServerTest/getSubmitNewsImage.php";
	String uploadFile = "manza.jpg";
	int bufferSize = 1024;
	public  String uploadImage(byte[] imageBlobe,boolean geoValue,Context context)
	{
		try {
			String Uploadeddata;

					String imageBase64Data = Base64.encodeBytes(imageBlobe);
					Log.d("RESponsecode","imageBase64Data............"+imageBase64Data);
					// only '+' is escaped so it survives form decoding on the server
					String utf8Data  = imageBase64Data.replace("+", "%2B");
					URL url = new URL("http://push.service.example/apns/getSubmitNewsImage1.php");
					URLConnection conn = url.openConnection();
				    // setDoOutput(true) makes the HTTP connection send a POST carrying the body
				    // written below.
				    conn.setDoOutput( true );
	 
				    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
				    
				    Uploadeddata = "netid=17645&devid="+ISitesConstants.sDevice_Id+"&image=" + utf8Data;
				    wr.write(Uploadeddata);
				    wr.flush();
				
					StringBuffer answer = new StringBuffer();
					BufferedReader reader = new BufferedReader( new InputStreamReader( conn.getInputStream() ) );
	 
					String line;
					// readLine strips line breaks, so a reply of several lines comes back joined
					// into one string.
					while ((line = reader.readLine()) != null) {
						answer.append(line);
					}
					Log.d("RESponsecode","............"+answer.toString());
					wr.close();
					reader.close();
					System.out.println(answer.toString());
					return  answer.toString();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		// Reached only after an exception, whose stack trace is already printed, so callers must
		// handle null.
		return  null;

	}
    
	
	
}
