/*
 * Draws a horizontal row of round dot buttons that serves as a page indicator. Each call to
 * setPageControl appends one dot whose id is its 1-based position. Clicking a dot, or calling
 * setSelectedControl with a 0-based page, sets selected_index and repaints every dot through
 * update_color, which gives the selected dot selected_color and the others color. A click also
 * reports the dot's 1-based id to the registered listener.
 */
package jp.gartador.petitemaison.common.method;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.gartador.petitemaison.R;

public class PageControl extends LinearLayout{
	private Context context;
	private ArrayList<Button> controller=new ArrayList<Button>();
	private OnPageControlListener _listener;
	private int color= Color.WHITE;
	private int selected_color= Color.DKGRAY;
	/**
	 * 1-based, so that it matches the button ids; the first dot starts out selected.
	 */
	private int selected_index=1;

	public PageControl(Context context) {
		super(context);
        this.context=context;

        this.setOrientation(HORIZONTAL);
	}
    public void setOnPageControlListener(OnPageControlListener listener) {
        this._listener = listener;
    }

	public void setPageControl(){
		// Defaults to an 8dp dot with a 2dp margin on every side.
		setPageControl(8, 2);
	}

    public void setPageControl(int _dips, int _padding){
		final Button button= new Button(context);
		button.setBackgroundColor(Color.BLACK);
		button.setBackgroundResource(R.drawable.pagecontrol_border);

        // Id and tag equal the new position plus one, so the third dot added gets 3; update_color
        // compares this id with selected_index.
        button.setId(controller.size() + 1);
		button.setTag(controller.size() + 1);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selected_index=v.getId();
				update_color();
				// The listener receives the 1-based id, not the 0-based index that
				// setSelectedControl takes.
				_listener.page_selected(selected_index);
			}
		});

        // dp are converted to pixels with the display density and truncated, so 8dp at density 1.5
        // gives 12px.
        int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,_dips,
                context.getResources().getDisplayMetrics());
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,_padding,
                context.getResources().getDisplayMetrics());

        LinearLayout.LayoutParams ll=new LinearLayout.LayoutParams(size, size);
        ll.gravity=Gravity.CENTER_HORIZONTAL;
        ll.setMargins(padding, padding, padding, padding);
        button.setLayoutParams(ll);
		controller.add(button);
		this.addView(button);

        // Repainted after every addition so the new dot gets the right color at once.
        update_color();
	}

	public void setSelectedControl(int index){
		// Converts a 0-based page to a 1-based dot id; page 0 selects dot 1.
		selected_index=index+1;
		update_color();
	}
	public void setPageControlSelectedColor(int color){
		selected_color=color;
		update_color();
	}
	public void setPageControlColor(int color){
		this.color=color;
		update_color();
	}
	private void update_color(){
		try {
			for (Button button : controller) {

                // The layered drawable is loaded anew for each button and becomes that button's
                // background; the tinted shape is its layer with id controller.
                LayerDrawable draw = (LayerDrawable) context.getResources().getDrawable(R.drawable.pagecontrol_border);
                Drawable control = draw.findDrawableByLayerId(R.id.controller);
                GradientDrawable gd = (GradientDrawable) draw.findDrawableByLayerId(R.id.controller);
                gd.setCornerRadius(30);

                // When there is only one dot, it is always drawn as selected.
                if (button.getId() == selected_index || controller.size()==1) {
                    control.setColorFilter(selected_color, PorterDuff.Mode.SRC_IN);
                    draw.setDrawableByLayerId(R.id.controller, control);
                    draw.invalidateSelf();
                    // setBackground exists only from API 16, so older devices use
                    // setBackgroundDrawable.
                    if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        button.setBackgroundDrawable(draw);
                    }else{
                        button.setBackground(draw);
                    }
                    continue;
                }

				control.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				draw.setDrawableByLayerId(R.id.controller, control);
				draw.invalidateSelf();
                if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    button.setBackgroundDrawable(draw);
                }else{
                    button.setBackground(draw);
                }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    public interface OnPageControlListener {
        void page_selected(int index);
    }
}
