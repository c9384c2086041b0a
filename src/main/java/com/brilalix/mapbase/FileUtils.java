/*
 * Static helpers for path strings, file names, tokens, timestamps, copying picked content, zip
 * extraction and a device file. The path helpers accept both separators: they split at the last
 * "/", then redo the split at the last "\\" if one is present, so the backslash result wins. Each
 * returns "" for null. Where a substring index is out of range they catch the exception and keep
 * either the whole input or the earlier result. createDeviceFile writes the eight bytes from
 * readDeviceId once under the app root.
 */
package com.brilalix.mapbase;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {
	
	public static String getFileName(String s)
	{
		// With no slash, lastIndexOf gives -1, so the substring starts at 0 and a bare name comes
		// back unchanged. "a/b\\c.txt" gives "c.txt".
		String fileName="";
		
		if(s!=null)
		{
			try {
				fileName=s.substring(s.lastIndexOf("/") + 1);
			} catch (Exception e) {
				fileName=s;
			}
			if(s.lastIndexOf("\\")!=-1)
			{
				try {
					fileName=s.substring(s.lastIndexOf("\\") + 1);
				} catch (Exception e) {
				}
			}
		}
		return fileName;
	}
	public static String getBaseName(String s)
	{
		String baseName="";
				
		if(s!=null)
		{
			try {
				// "dir/name.ext" gives "name". With no dot, the end index -1 throws and the
				// fallback keeps everything after the last slash.
				baseName=s.substring(s.lastIndexOf("/") + 1,s.lastIndexOf("."));
			} catch (Exception e) {
				try {
					baseName=s.substring(s.lastIndexOf("/") + 1);
				} catch (Exception e2) {
					baseName=s;
				}
			}
			if(s.lastIndexOf("\\")!=-1)
			{
				try {
					// In the backslash branch a missing dot falls back to the whole input, so
					// "C:\\maps\\x" returns "C:\\maps\\x".
					baseName=s.substring(s.lastIndexOf("\\") + 1,s.lastIndexOf("."));
				} catch (Exception e) {
					baseName=s;
				}
			}
		}
		return baseName;
	}
	
	public static String getParentPath(String s)
	{
		String parentPath="";
				
		if(s!=null)
		{
			try {
				// "a/b/c" gives "a/b". With no slash, substring(0,-1) throws and the whole input
				// is returned.
				parentPath=s.substring(0,s.lastIndexOf("/"));
			} catch (Exception e) {
				parentPath=s;
			}
			if(s.lastIndexOf("\\")!=-1)
			{
				try {
					parentPath=s.substring(0,s.lastIndexOf("\\"));
				} catch (Exception e) {
				}
			}
		}
		return parentPath;
	}
	
	public static String stripExtension(String s)
	{
		String baseName="";
				
		if(s!=null)
		{
			try
			{
				// This cuts at the last dot anywhere in the string, so "a.d/file" gives "a". With
				// no dot, the input is returned unchanged.
				baseName=s.substring(0, s.lastIndexOf("."));
			} catch (Exception e) {
				baseName=s;
			}
		}
		return baseName;
	}
	
	// returns the path starting at the parent folder, e.g. "folder/file"
	public static String getParentFolderName(String s)
	{
		// With a single slash, "a/b" gives pathName "a", which has no slash, so the whole "a/b" is
		// returned.
		String baseName="";
		int pos;

		if(s!=null)
		{
			try {
				String pathName=s.substring(0,s.lastIndexOf("/"));
				baseName=s.substring(pathName.lastIndexOf("/")+1);
			} catch (Exception e) {
				baseName=s;
			}
			if((pos=s.lastIndexOf("\\"))!=-1)
			{
				try {
					String pathName=s.substring(0,pos);
					baseName=s.substring(pathName.lastIndexOf("\\")+1);
				} catch (Exception e) {
				}
			}
		}
		return baseName;
	}

	
	/**
	 * isValidFileName checks these characters one at a time; sanitizeFileName keeps its own
	 * literal list.
	 */
	static String invalidChars="|\\?*<\":>+[]'";
	
	public static boolean isValidFileName(String name)
	{
		boolean ok=true;		
		
		for (int i=0;ok&&i<invalidChars.length();i++)
		{
			// A null name throws NullPointerException from contains.
			if (name.contains(invalidChars.substring(i,i+1))) ok=false;
		}		
		return ok;
	}

	// '+' is not replaced here
	public static String sanitizeFileName(String name) {
		String replacedChars="|\\?*<\":>[]'";
		for (int i=0;i<replacedChars.length();i++)
		{
			// Each listed character becomes '-', so "a:b?" gives "a-b-".
			name=name.replace(replacedChars.charAt(i),'-');
		}		
		return name;		
	}
	
	public static String getToken(String input, int n, char[] sep)
	{
		return getToken(input,n,sep,false);
	}
	
	/**
	 * Returns the zero-based n-th run of non-separator characters, or null if there are fewer
	 * runs. Runs of separators collapse and leading separators are skipped. For ",ab,,cd" with sep
	 * {','}, n=0 gives "ab" and n=1 gives "cd". With inverted set, the characters in sep form the
	 * tokens instead.
	 */
	public static String getToken(String input, int n, char[] sep,boolean inverted)
	{
		int st=0;
		int pos=0;
		boolean inToken=false;
		String token=null;
		int idx=0;
		int length=input.length();
		int numSep=sep.length;
		
		int i;
		
		while (pos<length)
		{
			// a character is a separator if it is in sep, or if it is not and inverted is set
			boolean isSeparator=inverted;
			for (i=0;i<numSep;i++)
			{
				if (input.charAt(pos)==sep[i])
				{
					isSeparator=!inverted;
					break;
				}
			}
			
			if (isSeparator && inToken)
			{
				if (idx==n)
				{
					return input.substring(st,pos);
				}
				else
				{
					idx++;
					st=pos;
				}
			}
			// Moving st past each separator keeps it on the first character of the next token.
			if (isSeparator) st++;
			inToken=!isSeparator;
			pos++;
		}
		// The last token has no closing separator, so it is cut here; an empty input returns null.
		if (inToken && idx==n) token=input.substring(st, pos);
		
	    return token;
	}	
	
	public static String buildTurFileName()
	{
		GpsFormat tc=Clock.toFields(Clock.now());
		// Each field is zero-padded, giving the form TYYYY-MM-DD_hh-mm.TUR.
		return String.format("T%04d-%02d-%02d_%02d-%02d.TUR",tc.year,tc.month,tc.day,tc.hour,tc.minute);
	}

	public static String getDateString()
	{
		GpsFormat tc=Clock.toFields(Clock.now());
		return String.format("%04d/%02d/%02d",tc.year,tc.month,tc.day);
	}


	public static String getDateTimeString()
	{
		GpsFormat tc=Clock.toFields(Clock.now());
		return String.format("%04d/%02d/%02d %02d:%02d:%02d",tc.year,tc.month,tc.day,tc.hour,tc.minute,tc.second);
	}
	
	public static String getCompactTimestamp()
	{
		GpsFormat tc=Clock.toFields(Clock.now());
		// year%100 keeps two digits, so the result is always twelve digits long.
		return String.format("%02d%02d%02d%02d%02d%02d",tc.year%100,tc.month,tc.day,tc.hour,tc.minute,tc.second);
	}
	
	/**
	 * A picked content link that holds no file path: its data is copied into folder under the
	 * link's file name, since maps and tours are read by path. Gives the copy's path.
	 */
	public static String copyContent(Context ctx, Uri uri, String folder) throws IOException
	{
		// folder must end with a separator because the name is appended directly. If the link has
		// no last segment, getFileName gives "" and the path is folder itself.
		String path=folder+getFileName(uri.getLastPathSegment());
		InputStream in=ctx.getContentResolver().openInputStream(uri);
		FileOutputStream out=new FileOutputStream(path);
		// The data is copied in 16 KB chunks until read returns -1.
		byte[] buffer=new byte[16384];
		int len;
		while ((len=in.read(buffer))!=-1) out.write(buffer,0,len);
		out.close();
		in.close();
		return path;
	}
	
	public static boolean unzipDefault(String zipFile)
	{
		return extractZip(zipFile,AppState.gpsMateRootPath);
	}
	
	public static boolean extractZip(String zipFile,String dir)
	{
		// An empty zipFile reads the bundled raw resource, an "http" prefix reads over the network
		// with 10-second timeouts, and anything else is treated as a local file. result turns
		// false on any failed entry, but the remaining entries are still extracted.
		boolean result=true;

		HttpURLConnection urlConnection=null;

		try {

			ZipInputStream zipis=null;
			if (zipFile.equals(""))
			{
				zipis = new ZipInputStream(AppState.currentActivity.getResources().openRawResource(R.raw.files));
			}
			else
			{
				if (zipFile.startsWith("http"))
				{
					URL url = new URL(zipFile);
					urlConnection= (HttpURLConnection)url.openConnection();
					urlConnection.setConnectTimeout(10000);
					urlConnection.setReadTimeout(10000);
					urlConnection.setDoInput(true);
					urlConnection.connect();
					
					zipis = new ZipInputStream(urlConnection.getInputStream());
				}
				else
				{
					zipis = new ZipInputStream(new FileInputStream(zipFile));
				}
			}
			ZipEntry entr = null;

			byte[] buffer = new byte[0x4000];

			int n = 0;
			entr = zipis.getNextEntry();

			String folder = "";
			while (entr != null) 
			{	
				// Names with a ".." segment are not written; they only mark the result false.
				if (!isContainedEntryName(entr.getName()))
				{
					result=false;
					entr = zipis.getNextEntry();
					continue;
				}
				try
				{
					String curFile = dir+entr.getName();        
					// For a directory entry such as "sub/", the parent path is the folder itself,
					// so mkdirs creates it.
					folder = FileUtils.getParentPath(curFile);
					new File(folder).mkdirs();

				} catch (Exception err) 
				{
					result=false;
				}
				if (!entr.isDirectory()) 
				{
					try
					{
						FileOutputStream fos = new FileOutputStream(dir+entr.getName());
						// read returns -1 at the end of the current entry, so each file receives
						// only its own entry's bytes.
						while((n = zipis.read(buffer, 0, buffer.length)) != -1) 
						{
							fos.write(buffer, 0, n);
						}
						fos.close();
					} catch (Exception err) 
					{
						result=false;
					}
				}
				entr = zipis.getNextEntry();
			}
			zipis.close();
			if (urlConnection!=null && zipFile.startsWith("http"))
				urlConnection.disconnect();
		} catch (Exception err) 
		{
			// A failure opening or reading the archive ends extraction with false; files already
			// written stay in place.
			result=false;
		} 
		return result;
	}
	
	private static boolean isContainedEntryName(String name)
	{
		if (name==null) return false;
		// Splits on both "/" and "\\": "a/../b" is rejected while "a..b/c" passes.
		for (String part : name.split("[/\\\\]"))
		{
			if (part.equals("..")) return false;
		}
		return true;
	}
	
	public static void createDeviceFile(Context ctx)
	{
		String fn=AppState.gpsMateRootPath+"device.dev";

		File file = new File(fn);
		// The file is written only when absent, and write failures are ignored.
		if (!file.exists() )
		{
			byte data[]=readDeviceId(ctx);
            if (data!=null)
            {
            	try {
            		new File(getParentPath(fn)).mkdirs();
            		RandomAccessFile outFile = new RandomAccessFile(fn,"rw");            	
            		outFile.write(data);
            		outFile.close();
            	} catch (Exception e1) {
            	}
            }
		}
            	
	}
	
	public static byte[] readDeviceId(Context ctx)
	{
		// Two numbers are packed big-endian into eight bytes, and only the low 32 bits of each are
		// kept. Any parse failure returns null.
		long ldeviceId=0;
		String deviceId=null;
		
		try
		{
			TelephonyManager	tm=(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId=tm.getDeviceId();
         } catch (Exception e) {
         }		

			
		byte data[]=null;
		
		try
		{
			long ldeviceId2=0;
			
			
			if (deviceId==null)
			{
				deviceId=Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
				
				// The last 8 hex digits form the second half and any earlier digits the first. A
				// null ANDROID_ID throws here and the method returns null.
				int len=deviceId.length();
				len=len-8;
				if (len<0) len=0;
				ldeviceId2=Long.parseLong(deviceId.substring(len), 16);
				if (len>0) ldeviceId=Long.parseLong(deviceId.substring(0,len), 16);
			} 
			else
			{
				// A telephony ID is parsed as decimal: characters 0-7 form the first half and
				// characters 8-14 the second.
				ldeviceId=Long.parseLong(deviceId.substring(0, 8));
				ldeviceId2=Long.parseLong(deviceId.substring(8, 15));
			}
			data=new byte[8];
			data[0]=(byte)((ldeviceId>>24)&0xff);
			data[1]=(byte)((ldeviceId>>16)&0xff);
			data[2]=(byte)((ldeviceId>>8)&0xff);
			data[3]=(byte)((ldeviceId)&0xff);
			data[4]=(byte)((ldeviceId2>>24)&0xff);
			data[5]=(byte)((ldeviceId2>>16)&0xff);
			data[6]=(byte)((ldeviceId2>>8)&0xff);
			data[7]=(byte)((ldeviceId2)&0xff);
			
         } catch (Exception e1) {
        	return null;
         }
		return data;
	}
}
