/*
 * Stores bitmaps as image files in a folder under the app's private files directory, named by a
 * string resource, and reads them back. saveCache and getCachedBitmap both build the path by
 * appending the given string directly to the folder path, so a bitmap is found again only by
 * passing the same string used when saving. clearCache deletes the files below that folder.
 */
package jp.gartador.petitemaison.common.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.gartador.petitemaison.R;

public class DiskCache {
	private static final int IO_BUFFER_SIZE = 1024;
	private Context context;
	private String chache_dir_path;
	
	//画像ファイルのキャッシュ先
	private File cacheDir;

	private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
	private int mCompressQuality = 100;

	public DiskCache (final Context context){
		this.context=context;
		
		//アプリのフォルダの中にキャッシュ用フォルダを作る
		final String pref_key = context.getResources().getString(R.string.pref_key);
		// The folder name comes from R.string.pref_key, and getFilesDir() returns an existing
		// directory, so the single-level mkdir below is enough to create it.
		chache_dir_path = context.getApplicationContext().getFilesDir() + "/" + pref_key + "/";
		this.cacheDir = new File(chache_dir_path);
		if (!cacheDir.exists()){
			cacheDir.mkdir();
		}
	}

	private String getKeyHashString(final String key){
		return String.valueOf(Math.abs(key.hashCode()));
	}
	
	public void saveCache(final String url, final Bitmap bitmap) throws FileNotFoundException{
		// The format is chosen on each call: a url containing ".png" anywhere, such as
		// "a.png?x=1", is written as PNG, and anything else as JPEG at quality 100. The choice is
		// held in an instance field.
		if (url.contains(".png")){
			mCompressFormat = Bitmap.CompressFormat.PNG;
		}else{
			mCompressFormat = Bitmap.CompressFormat.JPEG;
		}
		String fileName = createFilePath(this.cacheDir, url);
		final OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName), IO_BUFFER_SIZE);
		try {
			bitmap.compress(mCompressFormat, mCompressQuality, out);
		} finally {
			// Closing in finally flushes the buffered stream even if compress throws; a failed
			// close is swallowed, so the caller sees no error for it.
			try {
				out.close();
			} catch (IOException e) {
				// クローズ失敗は無視する
			}
		}
	}
	
	public Bitmap getCachedBitmap(final String key){
		String existingFile = createFilePath(this.cacheDir, key);
		// Returns null when no file exists for the key, and decodeFile also yields null when the
		// file cannot be decoded.
		if (new File(existingFile).exists()){
			return BitmapFactory.decodeFile(existingFile);
		}
		return null;
	}

	//キャッシュを一括削除する
	public void clearCache(){
		File[] caches = this.cacheDir.listFiles();
		clearFiles(caches);
	}
	
	private void clearFiles(File[] caches){
		// Deletes files at every depth but leaves the subdirectories themselves in place.
		for(int i=0; i<caches.length; i++){
			File f = caches[i];
			if(f.isFile()){
				f.delete();
			}else if(f.isDirectory()){
				clearFiles(f.listFiles());
			}
		}
	}

	//URLからファイルの保存場所を出力
	public static String createFilePath(final File cacheDir, final String url){
		return new StringBuilder(cacheDir.getAbsolutePath()).append(File.separator).append(url).toString();
	}
}
