/*
 * Parses LRC lyric text into an LrcEntity. Each timed line goes into a time-sorted map from
 * milliseconds to text, and album and author tags are set on the entity. A second pass turns that
 * map into numbered LyricDetailEntity rows and splits long lines in two. Both parser methods clear
 * the maps field first, and the file variant hands its stream to the stream variant. Maps, times
 * and the entity are kept in fields, so a later parse overwrites what an earlier one produced.
 */
package com.obrabex.apps.shiguangbao.music;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LrcParser{
	
	private final String TAG = LrcParser.class.getSimpleName();
	private LrcEntity lrcinfo = new LrcEntity();
	private long currentTime = 0;
	private String currentContent = null;
	private TreeMap<Long, String> maps = new TreeMap<Long, String>();
	private TreeMap<Long, LyricDetailEntity> lrcMap = new TreeMap<Long, LyricDetailEntity>();
	
	/**
	 * Returns the field itself, not a copy, so the next parse clears and refills the map the
	 * caller holds.
	 */
	public Map<Long, LyricDetailEntity> getLrcMap() {
		return lrcMap;
	}
	
	private InputStream readLrcFile(String filepath) throws FileNotFoundException{
		File file = new File(filepath);
		InputStream in = new FileInputStream(file);
		return in;
	}
	/**
	 * Opens the file as a stream and parses it as UTF-8; a missing file raises
	 * FileNotFoundException before any line is read.
	 */
	public LrcEntity parser(String filepath) throws Exception{
		maps.clear();
		InputStream in = readLrcFile(filepath);
		lrcinfo = parser(in);
		return lrcinfo;
	}

	public LrcEntity parser(InputStream in) throws IOException{
		maps.clear();
		InputStreamReader inr= new InputStreamReader(in, "UTF-8");
		BufferedReader reader = new BufferedReader(inr);
		String line = null;
		try {
			// Each trimmed line is handled on its own; parserLine fills maps and sets album or
			// author on lrcinfo.
			while ((line = reader.readLine())!= null){
				line = line.trim();
				parserLine(line);
			}
		} finally {
			// Closing the BufferedReader also closes the wrapped reader and stream, also when
			// reading or parsing a line fails.
			if (reader != null){
				reader.close();
				if (inr != null){
					inr.close();
				}
			}
		}
		
		// The maps field itself is handed to the entity, not a copy.
		lrcinfo.setInfos(maps);
		
		lrcMap.clear();
		
		// Lines longer than 20 characters are split into two halves; the second half
		// starts midway to the next line (or 2 seconds later for the last line).
		Iterator<Entry<Long, String>> iter = maps.entrySet().iterator();
		Entry<Long, String> oldEntry = null;
		long tempLong = 0;
		while (iter.hasNext()) {
			Entry<Long, String> entry = iter.next();
			// Each entry is written one step late, once the following entry is known, because the
			// start of a split line's second half needs the next timestamp; the first entry is
			// only remembered.
			if (oldEntry == null) {
				oldEntry = entry;
			} else {
				LyricDetailEntity lyrcDetailEntity = new LyricDetailEntity();
				long keyOld = oldEntry.getKey();
				String val = oldEntry.getValue().trim();
				// Length is measured after trimming; for 25 characters the first half gets 12
				// (25/2) and the second half 13.
				if(val.length() > 20){
					lyrcDetailEntity.setLrc(val.substring(0,val.length()/2));
					lyrcDetailEntity.setBegintime(keyOld);
					// Rows are keyed by the running index tempLong (0, 1, 2, ...), not by time, so
					// a split line takes two consecutive keys.
					lrcMap.put(tempLong, lyrcDetailEntity);
					tempLong++;
					
					lyrcDetailEntity = new LyricDetailEntity();
					lyrcDetailEntity.setLrc(val.substring(val.length()/2,val.length()));
					// Example: a 30-character line at 1000 ms followed by a line at 5000 ms gives
					// two 15-character halves starting at 1000 and (5000-1000)/2+1000 = 3000 ms.
					lyrcDetailEntity.setBegintime((entry.getKey()-keyOld)/2+keyOld);
					
					lrcMap.put(tempLong, lyrcDetailEntity);
					tempLong ++;
				}else{
					lyrcDetailEntity.begintime = keyOld;
					lyrcDetailEntity.lrc = val;
					lrcMap.put(tempLong, lyrcDetailEntity);
					tempLong ++;
				}
				oldEntry = entry;
			}
			// The last entry is also written here, since no later entry will trigger it; this
			// covers a single-entry map too, and an empty map produces no rows.
			if (!iter.hasNext()) {
				LyricDetailEntity lyrcDetailEntity = new LyricDetailEntity();
				Long keylast = entry.getKey();
				String valLast = entry.getValue().trim();
				if(valLast.length() > 20){
					lyrcDetailEntity.setLrc(valLast.substring(0,valLast.length()/2));
					lyrcDetailEntity.setBegintime(keylast);
					
					lrcMap.put(tempLong, lyrcDetailEntity);
					tempLong ++;
					
					lyrcDetailEntity = new LyricDetailEntity();
					lyrcDetailEntity.setLrc(valLast.substring(valLast.length()/2,valLast.length()));
					// With no next timestamp, the second half of the final line starts a fixed
					// 2000 ms after the first half.
					lyrcDetailEntity.setBegintime(keylast+2000);
					
					lrcMap.put(tempLong, lyrcDetailEntity);
				}else{
					lyrcDetailEntity.begintime = keylast;
					lyrcDetailEntity.lrc = valLast;
					
					lrcMap.put(tempLong, lyrcDetailEntity);
				}
			}
		}
		lrcinfo.setLrcMaps(lrcMap);
		return lrcinfo;
	}
	
	/**
	 * Title and artist tags are dropped, and album and author tags are stored with their
	 * four-character prefix and final character removed, so "[al:Name]" gives "Name". Any other
	 * line is scanned for timestamps.
	 */
	private void parserLine(String line){
		if (line.startsWith("[ti:") || line.startsWith("[ar:")){
			// title and artist tags are ignored
		}else if (line.startsWith("[al:")){
			String album = line.substring(4,line.length()-1);
			lrcinfo.setAlbum(album);
		}else if (line.startsWith("[by:")){
			String bysomebody = line.substring(4,line.length()-1);
			lrcinfo.setBySomeBody(bysomebody);
		}else {
			// Matches one [mm:ss.xx] stamp, with one or two digits per field; the trailing \]*
			// makes the closing bracket optional. A line with no stamp matches nothing and adds
			// nothing.
			String reg = "\\[(\\d{1,2}:\\d{1,2}\\.\\d{1,2})\\]*";		
			Pattern pattern = Pattern.compile(reg);
			Matcher matcher = pattern.matcher(line);
			while (matcher.find()){
				int groupCount = matcher.groupCount();
				int i = 0;
				// The pattern has one group, so the loop only reads group(0), the whole match with
				// brackets; substring(1, length-1) strips the outer characters before conversion.
				while (i < groupCount){
					String timeStr = matcher.group(i);
					if (i == 0){
						currentTime = str2Long(timeStr.substring(1, timeStr.length()-1));
					}
					i++;
				}
				// Splitting on every stamp leaves the lyric as the last piece, so
				// "[00:01.00][00:05.00]hi" maps both 1000 and 5000 to "hi". A line made only of
				// stamps splits to an empty array and maps to "". A repeated time replaces the
				// earlier text.
				String[] content = pattern.split(line);
				if (content.length > 0){
					currentContent = content[content.length-1];
				}else {
					currentContent = "";
				}
				maps.put(currentTime, currentContent);
			}
		}
	}

	/**
	 * Converts "m:s.xx" to milliseconds and treats the fraction as hundredths: "01:02.50" gives
	 * 1*60000 + 2*1000 + 50*10 = 62500. A one-digit fraction such as ".5" counts as 5 hundredths,
	 * 50 ms.
	 */
	private long str2Long(String timeStr){
		long currentTime = 0;
		String[] time = timeStr.split("\\:");
		long min = Integer.parseInt(time[0]);
		long sec = 0, mill = 0;
		if (time[1].contains(".")){
			String[] times = time[1].split("\\.") ;
			sec = Integer.parseInt(times[0]);
			mill = Integer.parseInt(times[1]);
		}else {
			sec = Integer.parseInt(time[1]);
		}
		
		currentTime = min * 60 * 1000 + sec * 1000 + mill * 10;
		return currentTime;
	}
}
