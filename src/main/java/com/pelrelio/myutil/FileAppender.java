/*
 * Copies every byte of the file named by the first argument onto the end of the file named by the
 * second, creating the target file when it does not exist. An empty or null path returns at once.
 * Errors are printed, not thrown.
 */
package com.pelrelio.myutil;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileAppender {
	public static void appendFile(String dest, String src) {
		if(TextUtils.isEmpty(dest) || TextUtils.isEmpty(src)) {
			return;
		}
		// The first argument is opened for reading and the second for appending.
		File fSrc = new File(dest);
		File fDest = new File(src);
		
		InputStream fis = null;
		OutputStream fos = null;
		try {
			if(!fDest.exists()) {
				fDest.createNewFile();
			}
			 fis =new FileInputStream(fSrc);//读入原文件  
			  fos = new FileOutputStream(fDest,true);  
	            byte[] buf = new byte[1024];  
	            int c;  
	            while ((c = fis.read(buf)) != -1) {  
	                fos.write(buf, 0, c);  
	            }  
		}catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// When a stream was never opened, this close throws and is caught below.
				fis.close();  
				fos.close();  
			} catch(Exception e) {
				e.printStackTrace();
			}
			
		}
	}
}
