/*
 * Reads and writes files in the app's private storage: PNG bitmaps through onImageSave,
 * onImageLoad and onImageDelete, and UTF-8 text through onFileSave and onFileLoad. Every method is
 * static and takes the Context whose private file directory it uses. The two text methods
 * synchronize on one shared static lock, so a load never overlaps a save from another thread; the
 * image methods do not take that lock. Failures are caught and logged or printed rather than
 * thrown.
 */
package jp.gartador.petitemaison.common.data.accessor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class DataFileAccessor {
	
	private Context context;
	
	/**
	 * Because it is static, this one lock is shared by every instance, so text saves and loads run
	 * one at a time across the process.
	 */
	private static Object		lock = new Object();

	/**
	 * コンストラクタ
	 */
	public DataFileAccessor(Context context) {
		this.context = context;
	}

	public static void onImageSave(Context ctx, String file, Bitmap _data){
		try{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			  // PNG is lossless, so the quality argument 0 has no effect on the written bytes.
			  _data.compress(Bitmap.CompressFormat.PNG, 0, bos);
			  byte[] bitmapdata = bos.toByteArray();
			  // MODE_PRIVATE replaces any existing file of that name.
			  FileOutputStream fos = ctx.openFileOutput(file, Context.MODE_PRIVATE);
			  fos.write(bitmapdata);
			  fos.flush();
			  fos.close();
		}catch(Exception e){
			Log.d("FileSaver", e.toString());
		}
	}
	public static Bitmap onImageLoad(Context ctx, String file){
		Bitmap bmp = null;
		try{
			
			File data = ctx.getFileStreamPath(file);
			// A missing file returns null without opening anything, and a decode failure also
			// leaves null.
			if ( !data.exists() ) {
				bmp = null;
			} else {
				FileInputStream fis = ctx.openFileInput(file);
				bmp = BitmapFactory.decodeStream(fis);
				fis.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return bmp;
	}	
	public static boolean onImageDelete(Context ctx, String file){
		File data = ctx.getFileStreamPath(file);
		// Returns true only when the file existed before the delete; the result of delete() itself
		// is not checked.
		boolean result = data.exists();
		if ( !result ) {
			Log.d("data file", "delete file");
			result = false;
		} else {
			Log.d("data file", "delete success");
			data.delete();
			result = true;
		}
		return result;
	}
	
	/**
	 * ファイル保存
	 * @param file
	 * @param data
	 */
	public static void onFileSave(Context context,String file, String data) {
		
		//同期処理
		synchronized (lock){
			try {
				//ファイルオブジェクト作成
				OutputStream data_file = context.openFileOutput(file,
						Context.MODE_PRIVATE );
	
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(data_file,"UTF-8"));
				// データファイルの書き込み
				writer.append(data);
				//ファイルクローズ
				writer.close();
	
			} catch (IOException e) {
	
				e.printStackTrace();
			}
		}
		return;
	}

	/**
	 * ファイル読み込み
	 * @param file
	 * @return
	 */
	public static String onFileLoad(Context context,String file) {
		
		//同期処理
		synchronized (lock){
			
			String read = "";
			try {
				// 保存済みのデータファイルから読み出し
				FileInputStream fileinputStream = context
						.openFileInput(file);
				// The buffer is sized from available() and filled by one read, then decoded with
				// the platform default charset; any failure, including a missing file, returns the
				// empty string.
				byte[] readBytes = new byte[fileinputStream.available()];
				fileinputStream.read(readBytes);
				fileinputStream.close();
				read = new String(readBytes );
	
			} catch ( FileNotFoundException e ) {
				
			} catch (IOException e) {
				
			}catch (Throwable t) {
				
			}
			return read;
		}
	}
}
