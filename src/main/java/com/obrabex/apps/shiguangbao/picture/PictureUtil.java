/*
 * Derives URLs for other sizes of one image by inserting or swapping a size suffix in the file
 * name of the URL's last path segment; getSizeUrl adds a suffix to an unsized name and
 * changeSizeUrl swaps one suffix for another.
 */
package com.obrabex.apps.shiguangbao.picture;

import com.obrabex.libs.common.util.SwitchLogger;

public class PictureUtil {

	private static final String LOG_TAG = PictureUtil.class.getSimpleName();

	public final static int SIZE_TYPE_ORIGINAL = 0;
	public final static int SIZE_TYPE_SMALL = 1;
	// 中图
	public final static int SIZE_TYPE_MEDIUM = 2;
	// 大图
	public final static int SIZE_TYPE_BIG = 3;

	public static String getSizeUrl(String originalUrl, int sizeType) {
		String[] urlElements = originalUrl.split("/");
		String fileName = urlElements[urlElements.length - 1];
		String[] nameElements = fileName.split("\\.");
		// Only a name with exactly one dot is sized: "pics/abc.jpg" with SIZE_TYPE_MEDIUM gives
		// "pics/abc_400.jpg", while "a.b.jpg", a name with no dot, or an empty URL comes back
		// unchanged.
		if (nameElements.length != 2) {
			SwitchLogger
					.d(LOG_TAG, "file name len != 2,len=" + nameElements.length + 
								", file name=[" + fileName + "]");
			for (int i = 0; i < nameElements.length; i++) {
				SwitchLogger.d(LOG_TAG, "nameElements[" + i + "]=["
						+ nameElements[i] + "]");
			}
			return originalUrl;
		}

		String newFileName = nameElements[0] + getSizeSuffix(sizeType) + "."
				+ nameElements[1];
		String sizeUrl = originalUrl.replace(fileName, newFileName);
		return sizeUrl;
	}
	/**
	 * 把一种尺寸的图片地址换成另一种尺寸的地址
	 */
	public static String changeSizeUrl(String fromSizeUrl, int formSizeType, int toSizeType) {

		String sizeUrl = null;
		if (formSizeType == SIZE_TYPE_ORIGINAL) {
			sizeUrl = getSizeUrl(fromSizeUrl, toSizeType);
		} else {
	
			String[] urlElements = fromSizeUrl.split("/");
			String oldSizefileName = urlElements[urlElements.length - 1];

			String oldSizeSuffix = getSizeSuffix(formSizeType);
			String newSizeSuffix = getSizeSuffix(toSizeType);

			// For example "abc_400.jpg" from medium to small becomes "abc_100.jpg", and to
			// original becomes "abc.jpg"; a name without the old suffix stays as it is.
			String newSizeFileName = oldSizefileName.replace(oldSizeSuffix,
					newSizeSuffix);
			sizeUrl = fromSizeUrl.replace(oldSizefileName, newSizeFileName);

		}
		return sizeUrl;
	}

	private static String getSizeSuffix(int sizeType) {
		String s = null;
		switch (sizeType) {
		case SIZE_TYPE_ORIGINAL:
			s = "";
			break;
		case SIZE_TYPE_SMALL:
			s = "_100";
			break;
		case SIZE_TYPE_MEDIUM:
			s = "_400";
			break;
		case SIZE_TYPE_BIG:
			s = "_800";
			break;
		// Unknown size types get no suffix, the same as original.
		default:
			s = "";
			break;
		}
		return s;
	}
}
