/*
 * Holds one puzzle level and converts it to and from tagged text: board size, colour flags, medal
 * par values, placed pieces and an optional nested extra level. parseLevel reads keys in any order
 * into a fresh Level and recurses for extra_level, pointing the nested level back at its parent.
 * serialize writes the same keys, with the pieces packed into the compact text that parseLevelData
 * splits. updateBestScore turns a score into a medal status, and getRootLevel climbs the parent
 * links that parseLevel sets.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.DataFiles;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.GameError;
import com.dranotec.bolt.TagDataReader;
import com.dranotec.bolt.TagDataWriter;
import com.dranotec.bolt.platform.Tokenizer;

import java.util.ArrayList;
import java.util.Collections;

public final class Level extends BoltObject {
	public int boardSize;
	public StarColor environment;
	public LevelStatus status;
	public int bestScore;
	public ArrayList levelData;
	public int parBronze;
	public int parSilver;
	public int parGold;
	public int skipValue;
	public boolean hasViolet;
	public boolean hasBlue;
	public boolean hasGreen;
	public boolean hasYellow;
	public boolean hasOrange;
	public boolean hasRed;
	public String tip;
	public int sparkleX;
	public int sparkleY;
	public Level extraLevel;
	
	private Level parentLevel;
	
	public Level(String name) {
		super(name);
		
		// Defaults
		boardSize = 8;
		environment = StarColor.GREEN;
		status = LevelStatus.INCOMPLETE;
		// -1 means no score has been recorded yet; updateBestScore always replaces it.
		bestScore = -1;
		parBronze = 3;
		parSilver = 2;
		parGold = 1;
		skipValue = -1;
		hasViolet = false;
		hasBlue = false;
		hasGreen = false;
		hasYellow = false;
		hasOrange = false;
		hasRed = false;
		levelData = new ArrayList();
		tip = "";
		sparkleX = -1;
		sparkleY = -1;
		extraLevel = null;
		parentLevel = null;
	}
	
	public final void updateBestScore(int score) {
		// Lower scores are better, so a later score is kept only if it is smaller. The checks run
		// from bronze to gold, so the last threshold met wins: with pars 3/2/1, a best of 2 sets
		// BRONZE and then SILVER. A best above parBronze leaves status unchanged.
		if (bestScore == -1 || score < bestScore) {
			bestScore = score;
		}
		
		if (bestScore <= parBronze) {
			status = LevelStatus.BRONZE;
		}
		if (bestScore <= parSilver) {
			status = LevelStatus.SILVER;
		}
		if (bestScore <= parGold) {
			status = LevelStatus.GOLD;
		}
	}
	
	/**
	 * True once the level has been won with any medal.
	 */
	public final boolean isCompleted() {
		return status == LevelStatus.BRONZE || status == LevelStatus.SILVER || status == LevelStatus.GOLD;
	}
	
	/**
	 * Reads pieces written as "x,y,type" groups separated by "|" and appends them to levelData
	 * without clearing it. Type 101 carries a fourth field, which is kept as the tag. The
	 * tokenizer skips empty groups, and a missing number reads as 0. For example,
	 * "2,3,5|4,1,101,start|" adds (2,3,5) and (4,1,101) with the tag "start".
	 */
	public final void parseLevelData(String data) {
		// Parse the data
		Tokenizer stream = new Tokenizer(data);
		stream.setDelimiter("|");
		
		while (stream.hasMore()) {
			Tokenizer chunk = new Tokenizer(stream.next());
			chunk.setDelimiter(",");
			int pX, pY, pType;
			
			pX = chunk.nextInt();
			pY = chunk.nextInt();
			pType = chunk.nextInt();
			
			// Add to level
			SortKey piece = new SortKey(pX, pY, pType);
			
			if (pType == 101) {
				// Tag
				piece.tag = chunk.next();
			}
			
			levelData.add(piece);
		}
	}
	
	/**
	 * Returns the parent level (null if none)
	 * @return	The parent level
	 */
	public final Level getParentLevel() {
		return parentLevel;
	}
	
	/**
	 * Returns the root level (this level if it has no parent)
	 * @return	The topmost ancestor of this level
	 */
	public final Level getRootLevel() {
		// Follows parentLevel links until one is null. For an extra level read by parseLevel, this
		// returns the outermost level.
		Level root = this;
		
		while (root.parentLevel != null) {
			root = root.parentLevel;
		}
		
		return root;
	}

	@Override
    public final void serialize(TagDataWriter writer) {
		writer.openTag("Level");
		writer.writeInt("board_size", boardSize);
		writer.writeValue("environment", environment.toString());
		writer.writeValue("completion_status", status.toString());
		writer.writeInt("best_score", bestScore);
		writer.writeInt("par_bronze", parBronze);
		writer.writeInt("par_silver", parSilver);
		writer.writeInt("par_gold", parGold);
		writer.writeInt("skip_value", skipValue);
		writer.writeBoolean("red", hasRed);
		writer.writeBoolean("orange", hasOrange);
		writer.writeBoolean("yellow", hasYellow);
		writer.writeBoolean("green", hasGreen);
		writer.writeBoolean("blue", hasBlue);
		writer.writeBoolean("violet", hasViolet);
		// Serialize level data
		Collections.sort(levelData);
		String dataStr = "";
		
		for (int i = 0; i < levelData.size(); i++) {
			dataStr += ((SortKey)levelData.get(i)).column + "," + ((SortKey)levelData.get(i)).row + "," + ((SortKey)levelData.get(i)).layer + (((SortKey)levelData.get(i)).layer == 101 ? "," + ((SortKey)levelData.get(i)).tag : "") + "|";
		}
		
		writer.writeValue("level_data", dataStr);
		
		if (tip.length() > 0) {
			writer.writeValue("tip", DataFiles.escape(tip));
		}
		
		writer.writeInt("sparkle_x", sparkleX);
		writer.writeInt("sparkle_y", sparkleY);
		
		// The extra level is written as a complete nested Level, which parseLevel reads back
		// recursively.
		if (extraLevel != null) {
			writer.writeKey("extra_level");
			extraLevel.serialize(writer);
		}
		
		writer.writeKey("base");
		super.serialize(writer);
		writer.closeTag();
	}

    public static Level parseLevel(String data) {
		// Read tag data
		TagDataReader reader = new TagDataReader(data);
		
		// A wrong root tag posts data_cast_fail, but parsing carries on and a Level is still
		// returned.
		if (!reader.getRootTag().equals("<Level>")) {
			GameError error = GameError.fromKey("data_cast_fail");
			error.addDetail(reader.getRootTag() + " =/= <Level>");
			Event.post(EventType.ERROR, "data_cast_fail", error);
		}
		
		// Fill Level data
		Level level = new Level("level");
		
		while (reader.hasNext()) {
			String key = reader.next();
			
			// serialize writes best_score and completion_status, but this loop has no branch for
			// them, so a parsed level keeps bestScore -1 and status INCOMPLETE.
			if (key.equals("board_size")) {
				level.boardSize = reader.nextInt();
			} else if (key.equals("environment")) {
				level.environment = StarColor.valueOf(reader.next());
			} else if (key.equals("par_bronze")) {
				level.parBronze = reader.nextInt();
			} else if (key.equals("par_silver")) {
				level.parSilver = reader.nextInt();
			} else if (key.equals("par_gold")) {
				level.parGold = reader.nextInt();
			} else if (key.equals("skip_value")) {
				level.skipValue = reader.nextInt();
			} else if (key.equals("red")) {
				level.hasRed = reader.nextBoolean();
			} else if (key.equals("orange")) {
				level.hasOrange = reader.nextBoolean();
			} else if (key.equals("yellow")) {
				level.hasYellow = reader.nextBoolean();
			} else if (key.equals("green")) {
				level.hasGreen = reader.nextBoolean();
			} else if (key.equals("blue")) {
				level.hasBlue = reader.nextBoolean();
			} else if (key.equals("violet")) {
				level.hasViolet = reader.nextBoolean();
			} else if (key.equals("level_data")) {
				level.parseLevelData(reader.next());
			} else if (key.equals("tip")) {
				level.tip = DataFiles.unescape(reader.next());
			} else if (key.equals("sparkle_x")) {
				level.sparkleX = reader.nextInt();
			} else if (key.equals("sparkle_y")) {
				level.sparkleY = reader.nextInt();
			} else if (key.equals("extra_level")) {
				level.extraLevel = Level.parseLevel(reader.next());
				level.extraLevel.parentLevel = level;
			} else if (key.equals("base")) {
				BoltObject.deserialize(reader.next(), level);
			}
		}
		
		return level;
	}
}
