/*
 * Encrypts and decrypts bytes with AES. generate_key reads the default key as Base64 from a
 * SharedPreferences file named from two string resources; when no key is stored, it generates a
 * 128-bit key and stores it there. encrypt and decrypt load that key on first use. Type 1, which
 * the one-argument overloads pass, uses it, while any other type uses a key built from the bytes
 * of SECRET_KEY_TMP. Errors are printed and give a null result.
 */
package jp.gartador.petitemaison.common.method;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import jp.gartador.petitemaison.R;

public class CommonCrypt {
	private Context context=null;
	/**
	 * Key size in bits for KeyGenerator, used only when a new key is generated.
	 */
	private int KEY_LENGTH = 128;
	private SecretKeySpec SECRET_KEY = null;
	
	// 元となる平文（共通鍵）
	private final String SECRET_KEY_TMP= "ABCDEFGHIJKLMNOP";
	
	public CommonCrypt(Activity activity){
		this.context = activity;
	}
	
	public CommonCrypt(Context context){
		this.context = context;
	}
	
	public void generate_key(Context context){
		// プリファレンスから共通鍵の読み込み
		String prefs_name = context.getResources().getString(R.string.pref_key)+"_"+
				context.getResources().getString(R.string.pallet_app_id);
		SharedPreferences pref = context.getSharedPreferences(prefs_name,
                Activity.MODE_PRIVATE);
        String SECRET_KEY_STR = pref.getString("SECRET_KEY", null);
        if (SECRET_KEY_STR == null) {
// 共通鍵の生成（鍵長128ビットの場合）
        	try {
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
				generator.init(KEY_LENGTH, random);
				SECRET_KEY = (SecretKeySpec)generator.generateKey();
				// URL_SAFE with NO_WRAP stores the key as one line; decoding in the else branch
				// must use the same flags.
				String crypt_key = Base64.encodeToString(SECRET_KEY.getEncoded(),Base64.URL_SAFE|Base64.NO_WRAP);
				SharedPreferences.Editor editor = pref.edit();
                editor.putString("SECRET_KEY", crypt_key);
                // apply() writes asynchronously, but SECRET_KEY already holds the new key in
                // memory, so this instance does not reread it.
                editor.apply();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}else{
// プリファレンスから共通鍵を取り出す
			byte[] crypt_key = Base64.decode(SECRET_KEY_STR, Base64.URL_SAFE|Base64.NO_WRAP);
			SECRET_KEY = new SecretKeySpec(crypt_key, "AES");
		}
	}
	/**************************************************************
	 * 暗号化(encrypt)
	 * @param in
	*************************************************************/
	public byte[] encrypt(Object in){
		return encrypt(in,1);
	}
	public byte[] encrypt(Object in,int type){
		
		if(SECRET_KEY==null){
			generate_key(context);
		}
		
		byte[] out_data=null;
		byte[] keySrc = SECRET_KEY_TMP.getBytes();
		// The fixed-string key is always built, then replaced by SECRET_KEY when type is 1.
		SecretKeySpec key = new SecretKeySpec(keySrc, "AES");
		if(type==1){
			key = SECRET_KEY;
		}
		try {
			// Cipherインスタンスの生成
			Cipher cipher = Cipher.getInstance("AES");
			// 暗号化モードで初期化
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// 暗号化処理
			out_data = cipher.doFinal(in.toString().getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return out_data;
	}
	/**************************************************************
	 * 復号化(decode)
	 * @param out
	*************************************************************/
	public byte[] decrypt(byte[] out){
		return decrypt(out,1);
	}
	public byte[] decrypt(byte[] out,int type){
		if(SECRET_KEY==null){
			generate_key(context);
		}
		
		byte[] dec = null;
		
		byte[] keySrc = SECRET_KEY_TMP.getBytes();
		SecretKeySpec key = new SecretKeySpec(keySrc, "AES");
		if(type==1){
			key = SECRET_KEY;
		}
		try {
// Cipherインスタンスの生成
	    Cipher cipher = Cipher.getInstance("AES");
// 復号化モードで初期化
	    cipher.init(Cipher.DECRYPT_MODE, key);
// 復号化処理
	    Log.d("TE",cipher.doFinal(out).toString());
	    // A wrong key or malformed input throws here and the method returns null.
	    dec = cipher.doFinal(out);
	} catch (Exception e) {
		e.printStackTrace();
	}
	return dec;
	}

}
