/*
 * Models a stackable item whose stats come from a ConfigItem record (record type 7) fetched from
 * ResourceManager. It is built either from an item id and count, or from a stream whose id and
 * count `load` reads. Both paths copy quality, price, rarity, type, bonus and tier from the record
 * into fields. The count is capped at maxStack by `addCount`, lowered by `consume` and `useItem`,
 * and drawn over the icon. `place` and `showDetail` fill the shared `GameState.tooltip`, creating
 * it on first use.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Item2 extends Item3
{
	public short typeId;
	public short quality;
	public int price;
	/**
	 * Upper bound for count; a record value of 0 means the player-wide stackLimit from PlayerData
	 * is used instead.
	 */
	private int maxStack;
	private int count;
	ConfigItem data;
	public byte rarity;

	public Item2(int itemId, int count)
	{
		this.layer = 5;
		this.data = (ConfigItem)ResourceManager.getInstance().getRecord((byte)7, itemId, false);
		// A missing record makes the constructor stop here, with only layer set; count, maxStack
		// and the copied stats keep their default zero values.
		if (this.data == null)
		{
			return;
		}
		if (this.data.effectId != -1)
		{
			this.effect = new Effect(this.data.effectId, false, false);
		}
		this.quality = this.data.quality;
		this.price = this.data.price;
		this.rarity = this.data.rarity;
		this.typeId = (short)this.data.typeId;
		this.bonus = this.data.bonus;
		this.maxStack = this.data.maxStack;
		if (this.maxStack == 0)
		{
			this.maxStack = PlayerData.getInstance().stackLimit;
		}
		this.count = count;
		this.tier = this.data.tier;
	}

	public Item2(DataInputStream stream, int category)
	{
		super(stream, category);
	}

	/**
	 * Adds amount and clamps at maxStack, returning what did not fit: with maxStack 20 and count
	 * 15, adding 8 gives 23, so count becomes 20 and 3 is returned. A negative amount lowers count
	 * with no floor and returns 0.
	 */
	public final int addCount(int amount)
	{
		this.count += amount;
		int excess;
		if ((excess = this.count - this.maxStack) > 0)
		{
			this.count = this.maxStack;
			return excess;
		}
		return 0;
	}

	/**
	 * The number is drawn only for a positive count, anchored by its bottom-right corner 16 pixels
	 * right of and below (x, y).
	 */
	public final void draw(Graphics graphics, int x, int y)
	{
		GameState.itemFrame.drawFrame(graphics, x, y, this.data.icon, 20);
		if (this.count > 0)
		{
			GameState.drawNumber(graphics, GameCanvas.getInstance().whiteNumberImages, this.count, x + 16, y + 16, 0, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	public final void drawAt(Graphics graphics, int x, int y)
	{
		this.draw(graphics, x, y);
	}

	public final int getValue()
	{
		return this.data.value;
	}

	public final byte getKind()
	{
		return this.data.kind;
	}

	public final int getSlot()
	{
		return this.data.requiredLevel;
	}

	public final int getMaxCount()
	{
		return this.maxStack;
	}

	public final String getName()
	{
		return this.data.name;
	}

	/**
	 * Kind 0 sells for a tenth of value by integer division (95 gives 9); every other kind sells
	 * for the full value.
	 */
	public final int getSellPrice()
	{
		switch (this.data.kind)
		{
		case 0:
			return this.data.value / 10;
		case 1:
			return this.data.value;
		case 2:
			return this.data.value;
		}
		return this.data.value;
	}

	public final int getCount()
	{
		return this.count;
	}

	public final int getRequiredLevel()
	{
		return this.data.requiredLevel;
	}

	public final void place(int x, int y, int width)
	{
		if (GameState.tooltip == null)
		{
			GameState.tooltip = new Button2();
		}
		GameState.tooltip.setPosition(x, y, width);
		if (this.count > 1)
		{
			GameState.tooltip.addLine(new StringBuffer().append(this.data.name).append("So luong:").append(this.count).append(" ,").toString(), 0);
		}
		else
		{
			GameState.tooltip.addLine(new StringBuffer().append(this.data.name).append(" ,").toString(), 0);
		}
		if (this.data.description != null)
		{
			GameState.tooltip.addLine(this.data.description, 0);
		}
	}

	public final void showDetail(int[] bounds)
	{
		if (GameState.tooltip == null)
		{
			GameState.tooltip = new Button2();
		}
		GameState.tooltip.setBounds(bounds, false);
		if (this.tier == 2)
		{
			GameState.tooltip.addLine(" khong the doi pho", 0);
		}
		if (this.count > 1)
		{
			GameState.tooltip.addLine(new StringBuffer().append("So luong:").append(this.count).toString(), 0);
		}
		if (this.data.description != null)
		{
			GameState.tooltip.addLine(this.data.description, 0);
		}
	}

	/**
	 * True only for rarity 2 or 3.
	 */
	public final boolean isConsumable()
	{
		boolean result = false;
		switch (this.rarity)
		{
		case 2:
		case 3:
			result = true;
			break;
		}
		return result;
	}

	/**
	 * Subtracts without a lower bound and returns the remaining count, which can go negative.
	 */
	public final int consume(int amount)
	{
		this.count -= amount;
		return this.count;
	}

	/**
	 * The stream holds the record id first and the count second, so the two reads must stay in
	 * this order; the rest mirrors the id constructor.
	 */
	protected final void load(DataInputStream stream)
			throws IOException
	{
		int id = GameState.readInt(stream);
		this.data = (ConfigItem)ResourceManager.getInstance().getRecord((byte)7, id, false);
		this.count = GameState.readInt(stream);
		this.maxStack = this.data.maxStack;
		if (this.maxStack == 0)
		{
			this.maxStack = PlayerData.getInstance().stackLimit;
		}
		this.quality = (byte)this.data.quality;
		this.rarity = this.data.rarity;
		this.price = (short)this.data.price;
		this.typeId = (short)this.data.typeId;
		this.bonus = this.data.bonus;
		this.tier = this.data.tier;
	}

	public final void refresh()
	{
		this.data.reload(false);
	}

	public final void setCount(int count)
	{
		this.count = count;
	}

	/**
	 * Splits amount off into a new item built from the id found at this item's bag slot, placed at
	 * index, and adds it to the inventory. The old slot is removed only when the count reaches
	 * exactly zero.
	 */
	public final void useItem(byte bag, int index, int amount)
	{
		int itemId = Inventory2.getInstance().findSlot(bag, this.slot);
		Item3 created = Inventory2.createItem(itemId, amount);
		created.source = bag;
		created.slot = (byte)index;
		Inventory2.getInstance().addItem(created);
		this.count -= amount;
		if (this.count == 0)
		{
			Inventory2.getInstance().removeSlot(bag, this.slot);
		}
	}
}
