/*
 * Reads the bundled boot.ini asset as Shift_JIS text and extracts the value assigned to
 * APK_EXPANSION_FILES_KEY. getPublicKey opens the asset and passes the stream to getString, which
 * drains it into a byte buffer and decodes it. A regex then captures the first run of base64-style
 * characters after the equals sign. An exception, an empty file or no match all yield null.
 */
package com.welrovo;

import android.app.NativeActivity;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BootIniReader {
	
    private static String getString( InputStream in, String encoding ) {
        byte[] workBuffer = new byte[1024];
        ByteArrayOutputStream baos = null;
        int len = 0;
        int size = 0;
        String key = null;

        try {
            baos = new ByteArrayOutputStream();

            // The loop stops when read returns 0 or -1; len counts the bytes written, so decoding
            // covers exactly what was read.
            while( 0<(size = in.read(workBuffer))){
                baos.write(workBuffer, 0, size);
                len += size;
            }

            key = new String( baos.toByteArray(), 0, len, encoding );

        } catch (Exception e) {
            e.printStackTrace();
            key = null;
        } finally {
            if( null != baos ) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return key;
    }

	//-------------------------------------------------------------------------
    // 公開鍵取得
    public static String getPublicKey( NativeActivity native_activity, String str ) {

        String ret = null;
        // At least one space is required on each side of '='; e.g. 'APK_EXPANSION_FILES_KEY =
        // ab+/=' captures 'ab+/=', and the capture ends at the first character outside the class.
        String key_pattern = "APK_EXPANSION_FILES_KEY[ ]+=[ ]+([0-9A-Za-z/+=]+)";
        Context context = native_activity.getApplicationContext();
        InputStream in = null;
        
        try {
            in = context.getAssets().open( "boot.ini" );

            String key = getString( in, "SJIS" );
            if( null != key && 0 < key.length() ) {
                Pattern pat = Pattern.compile(key_pattern);
                Matcher match_result = pat.matcher(key);
                // find takes the first match in the text, so any later assignment of the same key
                // is ignored.
                if( match_result.find() ) {
                    ret = match_result.group(1);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        } finally {
            if( null != in ) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }
}
