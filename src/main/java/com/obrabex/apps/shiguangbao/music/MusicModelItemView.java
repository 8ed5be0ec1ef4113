/*
 * Inflates one music_model_item row and looks up its image, text, layout and radio views once, in
 * the constructor, holding them as fields. Callers take the root from getView and reach each child
 * through its getter, so filling the row needs no further findViewById calls. All the views come
 * from the same inflated tree.
 */
package com.obrabex.apps.shiguangbao.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obrabex.apps.shiguangbao.R;

public class MusicModelItemView {
	private LinearLayout layoutImgRight = null;
	private LinearLayout layoutLeft = null;
	private LinearLayout layoutImgLeft = null;
	private ImageView imgModelUnselect = null;
	private ImageView imgModelPlay = null;
	private TextView textMusicModelValue = null;
	private TextView textMusicModelName = null;
	private RadioGroup groupCache = null;
	private RadioButton radioCacheZero = null;
	private RadioButton radioCacheThirty = null;
	private RadioButton radioCacheSixty = null;
	
	private View view = null;
	public MusicModelItemView(Context context) {
		
		// Inflated with no parent, so the root element's layout_ attributes are not applied here;
		// whatever parent later holds the row supplies its layout params.
		view = LayoutInflater.from(context).inflate(
                R.layout.music_model_item, null);
		// An id missing from the layout leaves the matching field null.
		layoutImgLeft = (LinearLayout) view.findViewById(R.id.layout_music_model_left);
		layoutImgRight = (LinearLayout) view.findViewById(R.id.layout_music_model_right);
		imgModelUnselect = (ImageView) view.findViewById(R.id.img_music_model_unselect);
		textMusicModelValue = (TextView) view.findViewById(R.id.text_music_model_selected);
		textMusicModelName = (TextView) view.findViewById(R.id.text_music_model_name);
		groupCache = (RadioGroup) view.findViewById(R.id.group_model_cache);
		radioCacheZero = (RadioButton) view.findViewById(R.id.radio_canche_zero);
		radioCacheThirty = (RadioButton) view.findViewById(R.id.radio_canche_thirty);
		radioCacheSixty = (RadioButton) view.findViewById(R.id.radio_canche_sixty);
		imgModelPlay = (ImageView) view.findViewById(R.id.img_music_model_play);
		layoutLeft = (LinearLayout) view.findViewById(R.id.layout_left);
	}
	
	/**
	 * Root of the inflated row, the view to hand to its parent.
	 */
	public View getView(){
		return view;
	}
	
	public ImageView getImgModelUnselect() {
		return imgModelUnselect;
	}
	
	public TextView getTextMusicModelValue() {
		return textMusicModelValue;
	}
	
	public TextView getTextMusicModelName() {
		return textMusicModelName;
	}
	
	public LinearLayout getLayoutImgLeft() {
		return layoutImgLeft;
	}
	
	public LinearLayout getLayoutImgRight() {
		return layoutImgRight;
	}
	
	public RadioGroup getGroupCache() {
		return groupCache;
	}
	
	public RadioButton getRadioCacheZero() {
		return radioCacheZero;
	}
	
	public RadioButton getRadioCacheThirty() {
		return radioCacheThirty;
	}
	
	public RadioButton getRadioCacheSixty() {
		return radioCacheSixty;
	}
    public ImageView getImgModelPlay() {
		return imgModelPlay;
	}
    
    public LinearLayout getLayoutLeft() {
		return layoutLeft;
	}
}
