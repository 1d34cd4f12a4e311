/*
 * Picks end-of-round messages and loading tips from fixed string tables. messageForScore() chooses
 * a table by score tier, then a random entry from it, and uses the shared lastIndex to avoid the
 * same index twice in a row. randomTip() and firstTip() read only the tips table.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.MathUtil;

public final class ReactionMessages
{
	/**
	 * Shared by every tier and compared only as an index, so the last pick from one table also
	 * blocks the same position in the next table used.
	 */
	private static int lastIndex = -1;
	
	private static String [] beginnerMessages =
	{
		"Keep trying!",
		"Nice try!",
		"Can't find a match?\nLook for sparkling stars!",
		"Chain reactions increase your score,\nas well as your time!",
		"Use special powers wisely.",
		"Sometimes, defusing bombs\nis the right move!",
		"Some special powers are\ngood at destroying bombs!",
		"Some special powers are\ngood at regaining time!"
	};
	
	private static String [] intermediateMessages =
	{
		"Pretty good!",
		"Keep it up!",
		"Defuse weak bombs. Destroy strong bombs!",
		"Plan ahead and save your\nspecial powers for panic mode!",
		"Plan ahead and save your\nspecial powers for destroying bombs!",
		"Looking good...\nbut you can do better!",
		"Nice job! Keep trying!",
		"Gatling Barrage is good at destroying bombs!",
		"Lightning Storm can help you\ndestroy bombs or regain time!",
		"The Vaporizer can destroy bombs\nno matter where they are!",
		"If you're stuck,\nlook for sparkling stars!"
	};
	
	private static String [] advancedMessages =
	{
		"Amazing!",
		"Fantastic!",
		"Great!",
		"Awesome!",
		"Acid Splatter can help you\nregain time quickly!",
		"Eruption can help you\nregain time!",
		"Polar Vortex can freeze\nand destroy bombs easily!",
	};
	
	private static String [] expertMessages =
	{
		"You're a master!",
		"Wow!!",
		"This isn't your first time playing, is it?",
		"Teach me your ways!",
		"Epic!",
		"No way!!",
		"Unbelievable!"
	};
	
	public static String [] tips =
	{
		"Can't find a match? Look for sparkling stars!",
		"Use special powers wisely.",
		"Chain reactions increase your score, as well as your time!",
		"Defuse weak bombs. Destroy strong bombs!",
		"Some special powers are good at destroying bombs!",
		"Some special powers are good at regaining time!"
	};
	
	public static String randomTip()
	{
		int index = MathUtil.randomInt(0, tips.length - 1);
		return tips[index];
	}
	
	public static String messageForScore(int score)
	{
		String result = "";
		String[] source;
		int index;
		
		// A negative score gives an empty string and zero gives a fixed message; neither changes
		// lastIndex.
		if (score < 0)
		{
			result = "";
		}
		else if (score == 0)
		{
			result = "You didn't even try, did you?!";
		}
		else
		{
			// Tiers: 1–9999 beginner, 10000–39999 intermediate, 40000–99999 advanced, and 100000
			// or more expert.
			if (score < 10000)
			{
				source = beginnerMessages;
			}
			else if (score < 40000)
			{
				source = intermediateMessages;
			}
			else if (score < 100000)
			{
				source = advancedMessages;
			}
			else
			{
				source = expertMessages;
			}
			
			// Roughly a 1% chance in the expert tier. For a score of 123456, 123456/10000 is 12,
			// which prints as "IT'S OVER 120 THOUSAAAAAAND!!". This path leaves lastIndex
			// unchanged.
			if (source == expertMessages && (float)(Math.random()) <= 0.01)
			{
				result = "IT'S OVER " + (score/10000) + "0 THOUSAAAAAAND!!";
			}
			else
			{
				index = MathUtil.randomInt(0, source.length - 1);
				// Redraws until the index differs from the previous pick, so every table needs at
				// least two entries for the loop to end.
				while (index == lastIndex)
				{
					index = MathUtil.randomInt(0, source.length - 1);
				}
				
				lastIndex = index;
				result = source[index];
			}
		}
		
		return result;
	}
	
	public static String firstTip()
	{
		return tips[0];
	}
}
