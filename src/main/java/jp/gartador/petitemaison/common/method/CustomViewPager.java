/*
 * ViewPager whose swiping is switched by isEnable, which starts false. While it is false, the
 * pager takes neither touches nor interception, so users cannot swipe between pages.
 */
package jp.gartador.petitemaison.common.method;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager{
    
    /** ページスワイプ可不可 */
    public boolean isEnable = false;
     
    /**
     * コンストラクタ
     * @param context
     * @param attrs
     */
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * コンストラクタ
     * @param context
     */
    public CustomViewPager(Context context) {
        super(context);
    }
 
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.isEnable == false) {
            return false;
        }
        super.onTouchEvent(ev);
        // Once enabled, every touch is reported as handled, whatever the base class returned.
        return true;
    }
     
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	if(this.isEnable==false){
    		return false;
    	}else{
    		// Stops ancestors such as a scrolling parent from taking over the gesture while the
    		// pager may be swiping.
    		getParent().requestDisallowInterceptTouchEvent(true);
    		return super.onInterceptTouchEvent(ev);
    	}
    }
}
