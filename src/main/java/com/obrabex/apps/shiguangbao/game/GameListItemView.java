/*
 * Inflates one game_list_item layout and keeps references to its child views, so callers can fill
 * a row without looking views up again. The layout has paired left and right sets of container,
 * image, name, description and favourite-icon views, plus two text views and a date container on
 * each side. All of them are found once in the constructor and exposed through getters.
 */
package com.obrabex.apps.shiguangbao.game;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrabex.apps.shiguangbao.R;

public class GameListItemView {

	private RelativeLayout game_layout_left;
	private RelativeLayout game_layout_right;
	private RelativeLayout game_layout_textview_right;
	private LinearLayout game_list_gamedate_right;
	private LinearLayout game_list_gamedate_left;
	private ImageView game_image_right;
	private ImageView game_image_left;
	private TextView game_name_left;
	private TextView game_name_right;
	private TextView game_introduce_left;
	private TextView game_introduce_right;
	private ImageView isCollect_left;
	private ImageView isCollect_right;
	private TextView game_text1, game_text2;
	/**
	 * Root of the inflated layout, returned by getView for use as the row view.
	 */
	private View view;

	public RelativeLayout getGame_layout_left() {
		return game_layout_left;
	}

	public RelativeLayout getGame_layout_right() {
		return game_layout_right;
	}

	public View getView() {
		return view;
	}

	public TextView getGame_text1() {
		return game_text1;
	}

	public RelativeLayout getGame_layout_textview_right() {
		return game_layout_textview_right;
	}

	public TextView getGame_text2() {
		return game_text2;
	}

	public LinearLayout getGame_list_gamedate_right() {
		return game_list_gamedate_right;
	}

	public LinearLayout getGame_list_gamedate_left() {
		return game_list_gamedate_left;
	}

	public ImageView getGame_image_right() {
		return game_image_right;
	}

	public ImageView getGame_image_left() {
		return game_image_left;
	}

	public TextView getGame_name_left() {
		return game_name_left;
	}

	public TextView getGame_name_right() {
		return game_name_right;
	}

	public TextView getGame_introduce_left() {
		return game_introduce_left;
	}

	public TextView getGame_introduce_right() {
		return game_introduce_right;
	}

	public ImageView getIsCollect_left() {
		return isCollect_left;
	}

	public ImageView getIsCollect_right() {
		return isCollect_right;
	}

	public GameListItemView(Context context) {

		// Inflating with a null parent means the root's own layout_ attributes from the XML are
		// ignored, and the view gets whatever params its eventual parent assigns.
		view = LayoutInflater.from(context).inflate(R.layout.game_list_item, null);
		// Each lookup returns null if the layout lacks that id, and the cast throws
		// ClassCastException if the found view has another type.
		game_text1 = (TextView) view.findViewById(R.id.game_text1);
		game_text2 = (TextView) view.findViewById(R.id.game_text2);
		game_list_gamedate_right = (LinearLayout) view.findViewById(R.id.game_list_gamedate_right);
		game_list_gamedate_left = (LinearLayout) view.findViewById(R.id.game_list_gamedate_left);
		game_image_right = (ImageView) view.findViewById(R.id.game_image_right);

		game_image_left = (ImageView) view.findViewById(R.id.game_image_left);
		game_name_left = (TextView) view.findViewById(R.id.game_name_left);
		game_name_right = (TextView) view.findViewById(R.id.game_name_right);
		game_introduce_left = (TextView) view.findViewById(R.id.game_introduce_left);
		game_introduce_right = (TextView) view.findViewById(R.id.game_introduce_right);
		// The favourite icons come from the ids is_collected_left and is_collected_right.
		isCollect_left = (ImageView) view.findViewById(R.id.is_collected_left);
		isCollect_right = (ImageView) view.findViewById(R.id.is_collected_right);
		game_layout_left = (RelativeLayout) view.findViewById(R.id.game_layout_left);
		game_layout_right = (RelativeLayout) view.findViewById(R.id.game_layout_right);

		// Stored from the id game_list_textview_right.
		game_layout_textview_right = (RelativeLayout) view.findViewById(R.id.game_list_textview_right);

	}

}
