/*
 * Static helpers for the SDK's external-storage folders, hex digests, timestamp strings and asset
 * images. Each helper catches its own exceptions and returns a fallback value instead of throwing.
 */
package com.bravator.sdk.download;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.security.MessageDigest;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 文件工具类
 *
 */
public final class FileUtils {
	
	/**
	 * All folders hang off the external storage root; appsDir sits inside downloadDir, and
	 * DownloadTask picks it for names ending in .apk.
	 */
	private static String rootDir = Environment.getExternalStorageDirectory() + "/BravaTor";
	
	public static final String cacheDir = rootDir + "/Cache";
	
	public static final String tempDir = rootDir + "/Temp";
	
	public static final String downloadDir = rootDir + "/Download";
	
	public static final String appsDir = downloadDir + "/Apps";
	
	/**
	 * MD5加密
	 */
	public static String md5(String val){
		// Returned unchanged for null or empty input and when hashing fails, so callers get the
		// text "null" rather than a null reference.
		String md5 = "null";
        MessageDigest md5_instance = null;
        if (val == null || val.length() == 0){
        	return md5;
        }
        try {
        	md5_instance = MessageDigest.getInstance("MD5");
			byte[] b = val.getBytes("UTF-8");
			byte[] md5Array = md5_instance.digest(b);
			StringBuffer md5StrBuff = new StringBuffer();
			for (int i = 0; i < md5Array.length; i++) {
				int v = md5Array[i] & 0xff;
				// Pads single-digit values so every byte gives two characters, yielding 32
				// uppercase hex characters for the 16-byte digest.
				if (v < 16) {
					md5StrBuff.append("0");
				}
				md5StrBuff.append(Integer.toHexString(v));
			}
			md5 = md5StrBuff.toString().toUpperCase(Locale.getDefault());
        } catch (Exception e) {
        }
		return md5;
	}
	

	
	/**
	 * 读取文件第一行的行
	 */
	public static String readFirstLine(String fileName){
		String line = "0";
		try {
			File file = new File(fileName);
	    	if(!file.exists()){
	    		return "0";
	    	}
	    	FileReader fileReader = new FileReader(file);
            BufferedReader reader = new BufferedReader(fileReader);
            try {
            	// An empty file makes readLine return null, so trim throws; the catch below
            	// swallows that and the method returns "0", as it does for a missing file.
            	line = reader.readLine().trim();
            } finally {
            	reader.close();
            }
        } catch (Exception e){
        	
        }
        return line;
	}
	
	
	/**
	 * 获取当前时间
	 */
	public static String currentTimestamp(){
		Date currentTime = new Date(System.currentTimeMillis());
		// Formats in the default time zone, in the same pattern that dateDiffMillis parses.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(currentTime); 
	}
	
	/**
	 * 获取时间差
	 */
	public static long dateDiffMillis(String bTime, String eTime) {
        long millis = 0l;
        try {
        	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        	java.util.Date begin = df.parse(bTime);
        	java.util.Date end = df.parse(eTime);
        	// Positive when eTime is later; two stamps one minute apart give 60000, and if either
        	// string fails to parse the result is 0.
        	millis = end.getTime() - begin.getTime();
        } catch (Exception e) {
        	
        }
        return millis;
    }
	
	/**
	 * SHA1加密
	 */
	public static String sha1(String aStr){
		String strDes = "";
		if (aStr == null || aStr.equals("null") || aStr.equals("")){
			// For null this yields the text "null", while "null" and the empty string are returned
			// as they are.
			strDes = aStr + "";
			return strDes;
		}
		try{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// getBytes without a charset uses the platform default, unlike md5, which fixes UTF-8.
			md.update(aStr.getBytes());
            strDes = toHex(md.digest());
            return strDes;
		}catch(Exception e){
			return strDes;
		}
	}

	/**
	 * 默认的转HEX十六进制
	 */
	private static String toHex(byte input[]){
        String output = "";
        // 从第一个字节开始转换
        for (int i = 0; i < input.length; i++){
            String hex = Integer.toHexString(input[i] & 0xff);
            // A byte such as 0x0A gives "a", which is padded to "0a" and upper-cased at the end to
            // "0A".
            if (hex.length() == 1) {
                output = output + "0" + hex;
            } else {
                output = output + hex;
            }
        }
        return output.toUpperCase(Locale.getDefault());
    }
	
	/**
	 * 加载assets下的图片
	 */
	public static Bitmap loadAssetBitmap(Context context, String fileUrl){
		InputStream is = null;
		Bitmap bitmap = null;
		try {
			AssetManager assets = context.getAssets();
			is = assets.open(fileUrl);
			bitmap = BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			
		}finally{
			if(is != null){
				try {
					is.close();
				} catch (Exception e) {
					
				}
			}
		}
		// Null when the asset cannot be opened or decoded; the stream is closed either way.
		return bitmap;
	}
}
