/*
 * Parcelable holder for one row of the game list: either a game parsed from the JSON list, or a
 * marker row whose scense is "collect" or "more" and whose other fields stay unset. writeToParcel
 * and CREATOR move the fields in one fixed order, and each must match the other.
 */
package com.obrabex.apps.shiguangbao.game;

import android.os.Parcel;
import android.os.Parcelable;

public class GameListEntities implements Parcelable {

	/**
	 * 游戏id 图片 场景标记 游戏名称 游戏介绍 横屏和竖屏
	 */
	private String gameId;
	private String image;
	/**
	 * Row kind; the list screen sets it only on marker rows, so it stays null for games.
	 */
	private String scense;
	private String gameName;
	private String gameintroduce;
	private String orientation;// 横屏竖屏
	private String version;// 版本
	private int weight;
	/**
	 * "yes" or "no", copied from the favourites preferences when the list is parsed.
	 */
	private String collected;
	public String getCollected() {
		return collected;
	}

	public void setCollected(String collected) {
		this.collected = collected;
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getImage() {
		return image;
	}

	public String getScense() {
		return scense;
	}

	public void setScense(String scense) {
		this.scense = scense;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public String getGameintroduce() {
		return gameintroduce;
	}

	public void setGameintroduce(String gameintroduce) {
		this.gameintroduce = gameintroduce;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * Reads in the same order writeToParcel writes: id, scense, image, name, introduce,
	 * orientation, version, weight, collected. Changing one order without the other shifts values
	 * into the wrong fields.
	 */
	public static final Parcelable.Creator<GameListEntities> CREATOR = new Parcelable.Creator<GameListEntities>() {
		public GameListEntities createFromParcel(Parcel source) {
			GameListEntities gameListEntities = new GameListEntities();
			gameListEntities.setGameId(source.readString());
			gameListEntities.setScense (source.readString());
			gameListEntities.setImage(source.readString());
			
			gameListEntities.setGameName(source.readString());
			gameListEntities.setGameintroduce(source.readString());
			gameListEntities.setOrientation(source.readString());
			gameListEntities.setVersion(source.readString());
			gameListEntities.setWeight(source.readInt());
			gameListEntities.setCollected(source.readString());
			return gameListEntities;
		}

		public GameListEntities[] newArray(int size) {
			return new GameListEntities[size];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so this returns 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(gameId);
		dest.writeString(scense);
		dest.writeString(image);
		dest.writeString(gameName);
		dest.writeString(gameintroduce);

		dest.writeString(orientation);
		dest.writeString(version);
		dest.writeInt(weight);
		dest.writeString(collected);

	}

}
