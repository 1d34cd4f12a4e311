/*
 * Holds one store item's category, SKU, title, description, prerequisite SKU with its text, and a
 * purchased flag. Instances are built only through parse(), which reads tag and value pairs from
 * tag-formatted text. Setters let callers change the title, description, base and purchase status
 * afterwards.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.DataFiles;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.GameError;
import com.dranotec.bolt.TagDataReader;

public final class PurchaseData extends BoltObject
{
	private String category;
	private String sku;
	private String title;
	private String description;
	private String base;
	private boolean purchased;
	
	private String requiredSku;
	private String requiredText;
	
	/**
	 * Private: instances come only from parse(), which starts with every string empty and
	 * purchased false.
	 */
	private PurchaseData(
		String _category,
		String _sku,
		String _title,
		String _description,
		String _base)
	{
		super("p_data");
		category = _category;
		sku = _sku;
		title = _title;
		description = _description;
		base = _base;
		purchased = false;
		
		requiredSku = "";
		requiredText = "";
	}
	
	public static PurchaseData parse(String s)
	{
		TagDataReader data;
		PurchaseData pd;
		String tag;
		
		data = new TagDataReader(s);
		
		// A wrong root tag posts a data_cast_fail error event, but parsing still continues.
		if (!data.getRootTag().equals("<PurchaseData>"))
		{
			GameError e = GameError.fromKey("data_cast_fail");
			e.addDetail(data.getRootTag() + " =/= <PurchaseData>");
			Event.post(EventType.ERROR, "data_cast_fail", e);
		}
		
		pd = new PurchaseData("", "", "", "", "");
		
		while (data.hasNext())
		{
			// Each pass reads a tag, and for a known tag a second next() reads its value.
			tag = data.next();
			
			if (tag.equals("category"))
			{
				pd.category = data.next();
			}
			else if (tag.equals("sku"))
			{
				pd.sku = data.next();
			}
			else if (tag.equals("title"))
			{
				// Title, description and both requirement fields are unescaped, while category and
				// sku are kept as read.
				pd.title = DataFiles.unescape(data.next());
			}
			else if (tag.equals("description"))
			{
				pd.description = DataFiles.unescape(data.next());
			}
			else if (tag.equals("require_sku"))
			{
				pd.requiredSku = DataFiles.unescape(data.next());
			}
			else if (tag.equals("require_text"))
			{
				pd.requiredText = DataFiles.unescape(data.next());
			}
			else if (tag.equals("base"))
			{
				// The base value is passed to BoltObject.deserialize with pd as the target and is
				// not stored in the base field, which stays empty.
				BoltObject.deserialize(data.next(), pd);
			}
		}
		
		return pd;
	}
	
	public final void setPurchased(boolean b)
	{
		purchased = b;
	}
	
	public final void setTitle(String s)
	{
		title = s;
	}
	
	public final void setDescription(String s)
	{
		description = s;
	}
	
	public final void setBase(String s)
	{
		base = s;
	}
	
	public final String getCategory()
	{
		return category;
	}
	
	public final String getSku()
	{
		return sku;
	}
	
	public final String getTitle()
	{
		return title;
	}
	
	public final String getDescription()
	{
		return description;
	}
	
	public final boolean isPurchased()
	{
		return purchased;
	}
	
	public final String getRequiredSku()
	{
		return requiredSku;
	}
	
	public final String getRequiredText()
	{
		return requiredText;
	}
}
