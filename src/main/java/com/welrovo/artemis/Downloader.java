/*
 * Downloads one file at a time over HTTP on a background thread, resuming partial downloads and
 * computing a CRC32 of the whole file. Callers set the root URL and target directory, call
 * startDownloader with a relative path, then poll getProcess, getError and getDownloadPercent, and
 * read getCrcValue after PROCESS_END. Static fields are shared between the calling thread and
 * SubThread; stopDownloader only raises a flag that the loop checks between chunks. Data goes to a
 * '.download' file that is renamed to its final name only after an uninterrupted transfer with no
 * error.
 */
package com.welrovo.artemis;

import android.app.NativeActivity;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class Downloader {
    
	// ERROR
	private static final int ERROR_NOTHING   = 0;
	private static final int ERROR_STORAGE   = 1;		// デバイス異常/ストレージエラー
	private static final int ERROR_ALREADY_EXIST = 2;
	private static final int ERROR_REDOWNLOAD = 3;	 	// データの再取得
	private static final int ERROR_CAPACITY   = 4;		// 容量不足
	private static final int ERROR_CONNECT    = 5;		// 接続不良
	private static final int ERROR_IO         = 6; 		// IOエラー.
	private static final int ERROR_PROCESS    = 7; 		// 処理中に異常発生.
	
	// PROCESS
	private static final int PROCESS_INIT    = 0;	 	// 処理前の初期状態
	private static final int PROCESS_START   = 1;	 	// 処理開始
	private static final int PROCESS_STOP    = 2;	 	// ダウンロード中断
	private static final int PROCESS_END     = 3;	 	// 処理終了
	private static final int PROCESS_ERROR	 = 4;	 	// エラー発生
	
	/**
	 * The setter and command methods return this value whatever the outcome.
	 */
	private final static String RET_OK = "0";
	
	private static final String LOG_TAG = "Downloader";
	private static final boolean DEBUG_FLAG = false;
	private static void debugLog( String msg ) {
	}
	
	private static String gRootUrl = "";
	private static String gDirectoryPath = "";
	private static String gFilePath = "";
	private static boolean gToUpperCase = false;
	
	/**
	 * Checked by the download loop before each chunk is written; cleared by resetFlag when a
	 * download starts.
	 */
	private static boolean gStopFlag = false;
	/**
	 * Running CRC of the bytes written so far to the current file. On a resume it is reused so the
	 * partial file need not be re-read; it is cleared when a different file is requested or the
	 * final flush fails.
	 */
	private static volatile CRC32 gTempCrc = null;
	private static volatile int gProcess = PROCESS_INIT;
	private static volatile int gError = ERROR_NOTHING;
	private static volatile int gDownloadPercent = 0;
	private static volatile String gCrcValue = "";
	/**
	 * The single worker thread; startDownloader waits for it to finish before starting another.
	 */
	private static SubThread subThread = null;
	
	//-------------------------------------------------------------------------
	//初期化処理
	public static String initDownloader( NativeActivity act, String msg){
		
		// Clears configuration and progress but does not stop a thread that is already running.
		gRootUrl = "";
		gDirectoryPath = "";
		gFilePath = "";
		gToUpperCase = false;
		
		gTempCrc = null;
		gDownloadPercent = 0;
		gCrcValue = "";
		
		resetFlag();
		
		return RET_OK;
	}
	
	private static void resetFlag(){
		gStopFlag = false;
		gProcess  = PROCESS_INIT;
		gError    = ERROR_NOTHING;
	}
	
	//-------------------------------------------------------------------------
	//ダウンロードファイルの保存先ディレクトリを指定
	public static String setDirectoryPath( NativeActivity act, String msg ){
		gDirectoryPath = msg;
		return RET_OK;
	}
	
	//-------------------------------------------------------------------------
	//ダウンロードのルートURLを指定
	public static String setRootUrl( NativeActivity act, String msg ){
		gRootUrl = msg;
		return RET_OK;
	}
	
	//-------------------------------------------------------------------------
	//取得したCRC値を大文字にするか指定
	public static String setToUpperCase( NativeActivity act, String msg ){
		// Boolean.valueOf is true only for "true" in any letter case; any other text, including
		// null, gives false.
		gToUpperCase = Boolean.valueOf( msg );
		
		return RET_OK;
	}
	
	//-------------------------------------------------------------------------
	//プロセスの状態を通知
	public static String getProcess( NativeActivity act, String msg ){
		return String.valueOf( gProcess );
	}

	//-------------------------------------------------------------------------
	//エラーの状態を通知(ERROR_* 定義値で返す)
	public static String getError( NativeActivity act, String msg ){
		return String.valueOf( gError );
	}

	//-------------------------------------------------------------------------
	//ダウンロード率を通知(0  ～ 100)
	public static String getDownloadPercent( NativeActivity act, String msg ){
		return String.valueOf( gDownloadPercent );	
	}
	
	//-------------------------------------------------------------------------
	//ダウンロードしたファイルのCRC値を取得
	public static String getCrcValue( NativeActivity act, String msg ){
		return gCrcValue;
	}

	//-------------------------------------------------------------------------
	// ファイルサイズの取得
	public static String getFileSize( NativeActivity act, String msg ){
		
		// -1 marks a file that does not exist, so callers can tell it apart from an empty file of
		// size 0.
		long cur_size = -1;
		File file = new File( msg );
		if ( file.exists() ){
			// 既にファイルが存在する場合
			// ファイルサイズを取得
			cur_size  = file.length();
		}
		
		return  String.valueOf( cur_size );
	}

	//-------------------------------------------------------------------------
	//ダウンロード中断
	public static String stopDownloader( NativeActivity act, String msg ){
		// The thread notices this only between chunks, then sets PROCESS_STOP and leaves the
		// partial file for a later resume.
		gStopFlag = true;
		return RET_OK;
	}

	//-------------------------------------------------------------------------
	//ダウンロード開始
	public static String startDownloader( NativeActivity act, String msg ){
		debugLog( "startDownloader: " + msg );
		
		// A running download is asked to stop first; the busy-wait below then blocks the caller
		// until the thread exits, which can take as long as a pending read or its 30-second
		// timeout.
		if( gProcess == PROCESS_START) {
			stopDownloader( act, msg );
		}
		
		if( subThread != null ) {
			while( subThread.isAlive() ) {
			}
			subThread = null;
		}
		
		resetFlag();
		gDownloadPercent = 0;

		// Keeping gTempCrc for the same path lets a resume continue the checksum instead of
		// re-reading the partial file.
		if( !msg.equals( gFilePath ) ) {
			//別のファイルの途中経過は使わない
			gTempCrc = null;
		}
		gFilePath = msg;
		
		subThread = new SubThread();
		subThread.start();
		
		return RET_OK;
	}
	
	//-------------------------------------------------------------------------
	//コネクションスレッド
	static class SubThread extends Thread{
		
		/**
		 * Always marks the process as failed but keeps the first error code; e.g. ERROR_IO from a
		 * failed close after ERROR_CONNECT leaves gError at 5.
		 */
		private synchronized void errorSet( int type ){
			debugLog( "errorSet: " + type );
			gProcess = PROCESS_ERROR;

			//１度目に発生したエラーを優先
			if( gError == ERROR_NOTHING ){
				gError   = type;
			}
		}
		
		/**
		 * Returns the saved running CRC if there is one; otherwise rebuilds it by reading the
		 * whole partial file in 1 MiB chunks. Read errors are printed, and the CRC then covers the
		 * bytes read before them.
		 */
		private synchronized CRC32 getTempCrc( File fs ){
			
			debugLog( "getTempCrc" );
			
			CRC32 ret = new CRC32();
			CRC32 temp_crc = gTempCrc;
			
			if ( temp_crc != null ) {
				
				debugLog( " temp exists." );
				// The saved instance itself is returned, so run keeps updating the same object
				// that gTempCrc refers to.
				ret = temp_crc;
			} else {
				
				debugLog( " new temp start" );
				
				byte[] data = new byte[1024*1024];
				final FileInputStream fin;
				try {
					fin = new FileInputStream(fs);
					final BufferedInputStream buf = new BufferedInputStream(fin, 1024*1024);
					try {
						int size = buf.read( data );
						while(size != -1) {
							ret.update( data, 0, size );
							size = buf.read( data );
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						buf.close();
						fin.close();
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				debugLog( " new temp end." );
			}
			
			return ret;
		}
		
		@Override
		public void run() {
			
			debugLog( "run start" );
			
			//サーバーに接続
			gProcess = PROCESS_START;
			HttpURLConnection connect = null;
			// External storage must be mounted; otherwise the thread ends at once with
			// ERROR_STORAGE.
			String state = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(state)) {
				errorSet( ERROR_STORAGE );
			}else{
				//ディレクトリ整形
				final String filepath = gDirectoryPath + "/" + gFilePath;
				final String urlpath = gRootUrl + "/" + gFilePath;
				
				debugLog( "filePath: " + filepath );
				debugLog( "fileUrl : " + urlpath );
				
				// Its existing length decides whether this is a new download or a resume.
				File       fs = new File( filepath + ".download" );
				BufferedInputStream  reader = null;
				boolean    reader_flag = false;
				BufferedOutputStream writer = null;
				boolean    writer_flag = false;
				byte[] data = new byte[1024*1024];
				CRC32 crc32 = new CRC32();

				try {
					int size;
					
					URL url = new URL( urlpath );
					//タイムアウト値を設定
					connect = (HttpURLConnection) url.openConnection();
					connect.setConnectTimeout( 30 * 1000 );
			    	connect.setReadTimeout( 30 * 1000 );
					long range_start = 0; 
					long cur_size = 0; 
					// A non-empty partial file triggers a Range request from its current length;
					// e.g. 4096 bytes on disk sends 'bytes=4096-'.
					if ( fs.length() > 0 ){
						debugLog( "resume download" );
						range_start = fs.length();
						
						//Rangeヘッダの設定(-でRangeの終端を指定しないとエラーになる?)
						connect.setRequestProperty( "Range", "bytes=" + range_start + "-" );
						
						//CRC値を途中から算出(エラーの場合は最初から行うため)
						crc32  = getTempCrc( fs );
						
					} else {
						debugLog( "new download" );
					}
					
					//データを読み込み。
					connect.setDoInput(true);
			    	final int status = connect.getResponseCode();
			    	// Only 200 and 206 proceed; any other status deletes the partial file and
			    	// reports ERROR_CONNECT.
			    	if ((status == HttpURLConnection.HTTP_OK) || (status == HttpURLConnection.HTTP_PARTIAL)) {
			    		debugLog( "HttpURLConnection status OK: " + status );
			    		long content_length = connect.getContentLength();
			    		// getContentLength returns -1 when the header is absent or does not fit in
			    		// an int, so a separate header is tried; if that is absent too, the length
			    		// stays 0 and the capacity check is skipped.
			    		if ( content_length <= 0 ) {
			    			//２G以上のファイルの場合
			    			content_length = connect.getHeaderFieldInt("X-Content-Length",0);
			    		}
			    		
			    		// On a resume, the server's Content-Range must start exactly at
			    		// range_start; an unparseable header or a different start position ends
			    		// with ERROR_REDOWNLOAD.
			    		if ( range_start > 0 ){
			    			String content_range_str = connect.getHeaderField( "Content-Range" );
			    			if ( content_range_str != null ){
				    	        // 「Content-Range:bytes 123-456/789」というレスポンスヘッダーを解析して必要な情報だけを取得する
				    	        final Pattern pat_content_range = Pattern.compile( "bytes +([0-9]+)-([0-9]+)/([0-9*]+)" );
				    	        final Matcher match_result = pat_content_range.matcher( content_range_str );
				    	        if( ! match_result.find() || match_result.groupCount() != 3 ) {
                                	errorSet( ERROR_REDOWNLOAD );
                                	return;
	                            } else {
	                        		long start_pos = Long.parseLong( match_result.group(1) );
	                            	if( start_pos != range_start ) {
	                            		//開始位置が合わない場合は受信のやり直し
	                            		errorSet( ERROR_REDOWNLOAD );
	                                	return;
	                                }
	                            }
			    			} else {
			    				//Rangeが無視された場合は最初から受信し直す
			    				range_start = 0;
			    				// Resetting both the CRC and the file keeps the checksum in step
			    				// with a full response written from byte 0.
			    				crc32 = new CRC32();
			    				fs.delete();
			    			}
			    		}
			    		
			    		if( content_length > 0 ) {
			    			// Free space is available blocks times block size; only the bytes of
			    			// this response are compared, not the whole file.
			    			final StatFs stat = new StatFs( gDirectoryPath );
			    			final long available = (long)stat.getAvailableBlocks()* stat.getBlockSize();
			    			if ( content_length > available ) {
                                debugLog( "request: " + content_length + ", free: " + available );
                                errorSet( ERROR_CAPACITY );
                                return;
			    			}
			    		}
			    		// E.g. 4096 bytes resumed plus 6000 remaining gives 10096, so the
			    		// percentage counts both parts.
			    		long total_size = range_start + content_length;
			    		
			    		// Re-read here because the partial file may just have been deleted.
			    		cur_size = fs.length();
			    		reader = new BufferedInputStream(connect.getInputStream(), 1024*1024 );
			    		reader_flag = true;
			    		// Append mode makes new bytes follow the resumed part.
			    		writer = new BufferedOutputStream(new FileOutputStream(fs, true), 1024*1024 );
			    		writer_flag = true;
			    		size = reader.read( data );
			    		
			    		while(size != -1) { //ダウンロード中
			    			
			    			// The check runs before writing, so the chunk just read is dropped and
			    			// the file and saved CRC stay in step for a resume.
			    			if( gStopFlag ) {
			    				gProcess = PROCESS_STOP;
			    				break;
			    			}
			    			
			    			writer.write( data, 0, size );
			    			crc32.update( data, 0, size );
			    			
			    			//読み出したら途中経過を保存
			    			gTempCrc = crc32;
			    			
			    			cur_size += size;
			    			if( total_size > 0 ) {
			    				// E.g. 5048 of 10096 bytes gives 50; long arithmetic keeps the
			    				// product from overflowing before the division.
			    				gDownloadPercent = (int)(cur_size * 100 / total_size);
			    			}

			    			size = reader.read( data );
			    		}
			    		 
					} else{
						debugLog( "failed: HttpURLConnection status not OK." );
						
						//資料がないか、正しく落せなかった場合、古いデータの可能性を考え消しておく
						fs.delete();
						errorSet( ERROR_CONNECT );
						return;
			    	}

				} catch (SocketTimeoutException e) {

					debugLog( "failed: SocketTimeoutException." );
					errorSet( ERROR_CONNECT );
					return;

				} catch (FileNotFoundException e) {

					debugLog( "failed: FileNotFoundException." );
					errorSet( ERROR_CONNECT );
					return;

				} catch (IOException e) {

					debugLog( "failed: IOException." );
					errorSet( ERROR_CONNECT );
					return;

				} catch (Exception e) {

					debugLog( "failed: Exception." );
					e.printStackTrace();
					errorSet( ERROR_PROCESS );
					return;

				} finally {

					// Runs on every exit, including the early returns above; a failed flush or
					// close clears the saved CRC and records ERROR_IO, which keeps the completion
					// step below from running.
					if ( connect != null ) {
						connect.disconnect();
					}

					if( writer_flag ) {
						try {
							writer.flush();
							writer.close();
						} catch (Exception e) {
							e.printStackTrace();
							//書き込めなかったデータは途中経過に含めない
							gTempCrc = null;
							errorSet( ERROR_IO );
						}
					}
		    	
					if( reader_flag ){
						try{
							reader.close();
						} catch (Exception e) {
							e.printStackTrace();
					      }
					}
				}
					
				// 正常受信完了の場合のみ映射処理を行う
				if ( gProcess == PROCESS_START ){
					// A stop requested after the last chunk still prevents the rename, leaving the
					// '.download' file in place.
					if ( !gStopFlag ){
						fs.renameTo( new File(filepath) );
						// toHexString drops leading zeros; e.g. a CRC of 0x0012abcd becomes
						// "12abcd".
						gCrcValue = Long.toHexString( crc32.getValue() );
						
						gCrcValue = gToUpperCase ? gCrcValue.toUpperCase( Locale.ENGLISH ) : gCrcValue;
						
						debugLog( "done crc value: " + gCrcValue );
					}
					
					// It is also set after a late stop, in which case gCrcValue is left unchanged.
					gProcess = PROCESS_END;
				}
				
				debugLog( "run end." );
			}
		}
	}

}
