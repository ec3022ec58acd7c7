/*
 * Shows a dialog with the tt_edit_text layout, exposes its EditText, and places the window at the
 * bottom of the screen at full screen width. Its touch handler writes raw touch positions into the
 * shared systools arrays. The context must be an Activity, because init casts it to one. setTitle
 * with a String only stores the text for getTitle.
 */
package com.norbenex.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.norbenex.njadzn.R;

import tangram.engine.tools.systools;

public class EditTextDialog extends Dialog {

	public EditText editText;
	private Context context;
	private String title;

	public EditTextDialog(Context context) {
		super(context);
		this.context = context;
	}

	public EditTextDialog(Context context,int theme) {
		super(context,theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int pointer = event.getPointerCount();//获得触屏点数
		if(pointer>10){//最多10点
			pointer = 10;
		}
		// getAction is compared without masking, so multi-pointer actions such as a second finger
		// going down match none of these cases and are ignored.
		if(event.getAction() == MotionEvent.ACTION_UP){
			//触屏弹起
			for(int i=0;i<pointer;i++){
				int touchid = event.getPointerId(i);//触屏ID
				if(systools.mux[i] == -1){
					systools.mux[i] = (int)(event.getRawX());//x
					systools.muy[i] = (int)(event.getRawY());//y
					systools.mouseID[i] = touchid;//id
				}
			}
		}else if(event.getAction() == MotionEvent.ACTION_DOWN){
			//触屏按下
			for(int i=0;i<pointer;i++){
				int touchid = event.getPointerId(i);
				if(systools.mdx[i] == -1){
					systools.mdx[i] = (int)(event.getRawX());
					systools.mdy[i] = (int)(event.getRawY());	
					systools.mouseID[i] = touchid;	
				}
			}
		}else if(event.getAction() == MotionEvent.ACTION_MOVE){
			//触屏滑动
			for(int i=0;i<pointer;i++){
				int touchid = event.getPointerId(i);
				if(systools.mmx[i] == -1){
					systools.mmx[i] = (int)(event.getRawX());
					systools.mmy[i] = (int)(event.getRawY());	
					systools.mouseID[i] = touchid;	
				}
			}
		}
		// Always returns true, so every touch on the dialog is consumed here.
		return true;
	}
	
	public void setTitle(String title){
		this.title = title;
	}

	public String getTitle(){
		return title;
	}
	


	//初始化界面控件
	private void init() {
		View view = LayoutInflater.from(context).inflate(R.drawable.tt_edit_text,
				null);
		setContentView(view);
		editText = view.findViewById(R.id.editText_prompt);
		
		Window dialogWindow = getWindow();
		// Throws ClassCastException if the dialog was built with a context that is not an
		// Activity.
		WindowManager m = ((Activity)context).getWindowManager();
		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		dialogWindow.setGravity(Gravity.BOTTOM);
		Display d = m.getDefaultDisplay(); // 获取屏幕宽、高
		// The factor 1.0 keeps the full width; for example, a 1080-pixel-wide display gives a
		// window width of 1080.
		p.width = (int) (d.getWidth() * 1.0); // 宽度设置为屏幕宽度
		dialogWindow.setAttributes(p);
	}

}
