/*
 * Writes the stack trace of an uncaught exception to a private app file named by BUG_FILE, then
 * passes the exception on to the handler that was the default when the class was loaded. On a
 * later run, SendBugReport finds that file and asks the user whether to mail its text or discard
 * it. uncaughtException relies on the static context stored by the constructor, so an instance
 * must be constructed before it can handle anything. print_mem only logs heap figures and shares
 * no state with the rest.
 */
package jp.gartador.petitemaison.common.method;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;

public class DebugLog  implements Thread.UncaughtExceptionHandler {
    /**
     * Read once when the class is initialized, which happens before any instance can exist, so it
     * keeps the handler that was in place beforehand.
     */
    private static final Thread.UncaughtExceptionHandler sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private static final String BUG_FILE = "BugReport";
	/**
	 * Static, so every instance shares it and the most recently constructed one supplies the
	 * context.
	 */
	private static Context sContext = null;
	
    public DebugLog(Context context){
    	sContext = context;
    }
    
    public static void print_mem(){
    	// get application runtime
    	final Runtime runtime = Runtime.getRuntime();
    	
    	// Bytes are divided by 1024 before the int cast, giving whole KB; for example 5,000,000
    	// bytes logs as 4882.
    	Log.v("Runtime", "totalMemory[KB] = "+ (int)(runtime.totalMemory() /1024));
    	Log.v("Runtime", "freeMemory[KB] = "+ (int)(runtime.freeMemory() /1024));
    	Log.v("Runtime", "usedMemory[KB] = "+ (int)((runtime.totalMemory() - runtime.freeMemory()) / 1024));
    	Log.v("Runtime", "maxMemory[KB] = "+ (int)(runtime.maxMemory() /1024));
    }
    
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        PrintWriter pw = null;
        try {
            // MODE_PRIVATE overwrites the file, so only the latest crash is kept.
            pw = new PrintWriter(sContext.openFileOutput(BUG_FILE, Context.MODE_PRIVATE));
            ex.printStackTrace(pw);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
        // Called whether or not writing succeeded, and only after the writer is closed so the
        // trace is flushed first.
        sDefaultHandler.uncaughtException(thread, ex);
    }
    
    public static void SendBugReport( final FragmentActivity activity ){
        // getFileStreamPath resolves the same name that openFileOutput wrote to.
        final File bugfile = activity.getFileStreamPath(BUG_FILE);
        if (bugfile.exists()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle("ERROR");
            alert.setMessage("予期しないエラーが発生しました。開発元にエラーを送信してください。");
            alert.setPositiveButton("リポート", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    SendMail(activity,bugfile);
                }
            });
            alert.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // Both buttons end with the file deleted (SendMail deletes it too), so the
                    // prompt appears once per crash.
                    bugfile.delete();
                }
            });
            alert.show();
        }
    }
    private static void SendMail(Activity act, File bugfile ){
        StringBuilder sb = new StringBuilder();
        try {
            String line;
            BufferedReader br =
                    new BufferedReader(new FileReader(bugfile));
            // If reading throws, the lines read so far are still sent.
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:bugreport@mail.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "【BugReport】2131230762");
        intent.putExtra(Intent.EXTRA_TEXT,sb.toString());
        act.startActivity(intent);

        // Deleted right after the mail activity is started, whether or not the user actually sends
        // it.
        bugfile.delete();
    }
}
