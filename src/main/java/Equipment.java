/*
 * Builds one equippable item on top of a shared static template. The first constructor rolls a new
 * item from template data and an optional params array. The stream constructor reads a saved item
 * back through load. The grade decides how many 5-bit slots of a template stat pattern are
 * applied, and the resulting 17-entry stats array feeds the tooltip builders, the side-by-side
 * comparison and the requirement checks. Categories 6 to 8, where isArmor is true, carry extra
 * fields: attack base, type code, icon index, range and sub-type. Tooltip text goes to the shared
 * GameState.tooltip, which place and showDetails create if it is missing and then fill through
 * appendDetails.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Equipment extends Item3 {
    /**
     * Stat ids listed by appendDetails, in display order, for items outside categories 6 to 8;
     * each entry indexes both stats and statLabels.
     */
    private static final byte[] weaponStatOrder;
    /**
     * Shorter display order used instead of weaponStatOrder when isArmor is true.
     */
    private static final byte[] armorStatOrder;
    /**
     * Labels indexed by stat id 0 to 16, matching the length of stats; ids 0 to 7 are the ones
     * appendDetails prints as capped percentages in its second loop.
     */
    private static String[] statLabels = new String[]{" Ngo doc", " Te liet", " Chong mat", " Freeze", " mu", " yeu", " Chaos", " Manic", " Chan thuong:", " Crit:", " Pham vi no:", " Mau:", " Xe:", " Di dong:", " Nhay kha nang:", " La chan phong thu +", " Rebound che +"};
    /**
     * Id of the stat in 0..7 set last while building stats, or -1 when none was set; both the
     * rolling constructor and load maintain it.
     */
    public byte mainStat;
    /**
     * Counts the extra pattern slots applied beyond the first, indexes Item3.gradeColors for the
     * tooltip header, and enters repair cost squared as grade + 1.
     */
    public byte grade;
    public byte typeCode;
    public byte iconIndex;
    public int counter;
    /**
     * Current durability; meetsRequirements with flag 2 requires it above zero, and
     * restoreDurability resets it to maxDurability.
     */
    public short durability;
    public boolean selected;
    StaticItemTemplate template;
    public boolean twoHanded;
    public short range;
    public byte slot;
    /**
     * Upper bound for durability; it is also the divisor in getRepairCost.
     */
    private short maxDurability;
    /**
     * Values indexed by stat id, 17 entries once built.
     */
    private short[] stats;
    private short durabilityReq;
    /**
     * Filled only for categories 6 to 8, from template baseStats[10]; getAttack adds stats[10] to
     * it.
     */
    private byte attackBase;
    private short attackReq;
    private short defenseReq;

    static {
        weaponStatOrder = new byte[]{12, 11, 8, 9, 10, 13, 14, 15, 16};
        armorStatOrder = new byte[]{8, 9, 10, 15, 16};
    }

    /**
     * Rolls a new item from template templateId. In params, entry 0 is a fixed grade or -1 to roll
     * one, entry 1 is a fixed pattern index or -1 to roll one, and entry 2 is a seed. When the
     * seed is nonzero, its final value is written back so the caller can keep the sequence going.
     * With a zero seed or fewer than three entries nothing is drawn at random: a -1 grade stays 0
     * and a -1 pattern index stays 0.
     */
    public Equipment(int templateId, int[] params) {
        this.selected = false;
        this.slot = -1;
        // All remaining fields are filled only when this lookup in resource table 4 returns a
        // template.
        this.template = (StaticItemTemplate)ResourceManager.getInstance().getRecord((byte)4, templateId, false);
        if(this.template == null) {
            (new StringBuffer()).append("create equip error at static table ID:").append(templateId).append(".  !!!!!!!!!!!!!!!!!!!!").toString();
        } else {
            this.bindState = this.template.bindType;
            if(this.template.effectId != -1) {
                this.effect = new Effect(this.template.effectId, false, false);
            }

            this.category = this.template.category;
            this.level = this.template.level;
            if(this.isArmor()) {
                this.attackBase = (byte)this.template.baseStats[10];
                this.typeCode = this.template.typeCode;
                this.iconIndex = this.template.iconIndex;
                this.range = (short)this.template.range;
                this.subType = this.template.subType;
                // weaponKind 1, 5, 6 and 8 clear twoHanded, and 2, 3, 4 and 9 set it; any other
                // kind leaves the field at its default of false.
                switch(this.template.weaponKind) {
                case 1:
                case 5:
                case 6:
                case 8:
                    this.twoHanded = false;
                    break;
                case 2:
                case 3:
                case 4:
                case 9:
                    this.twoHanded = true;
                }

                this.stats = new short[17];
            } else {
                this.stats = new short[17];
            }

            this.durabilityReq = this.template.durabilityReq;
            this.attackReq = this.template.attackReq;
            this.defenseReq = this.template.defenseReq;
            this.durability = this.template.durability;
            this.grade = 0;
            boolean randomize = false;
            int index = 0;
            int seed = 0;
            // A seed slot makes maxDurability a draw within one eighth of the template value
            // either side. For 80, randomDur is 10 and the range is 70 to 90. This draw uses the
            // seed before it is advanced.
            if(params != null && params.length > 2) {
                seed = params[2];
                randomize = seed != 0;
                short maxDur = this.template.durability;
                int randomDur = maxDur >> 3;
                this.maxDurability = (short)GameState.randomRange(seed, maxDur - randomDur, maxDur + randomDur);
            } else {
                this.maxDurability = this.template.durability;
            }

            this.durability = this.maxDurability;
            if(params != null) {
                if(params.length > 0) {
                    if(params[0] == -1) {
                        if(randomize) {
                            // The seed is advanced before every later draw, so for a given
                            // starting seed the order of the draws fixes the whole outcome.
                            seed = GameState.nextRandom(seed);
                            // The roll is out of 1000; for armor the grade thresholds are 0.5%
                            // grade 4, 2.5% grade 3, 15% grade 2, 22% grade 1, otherwise grade 0.
                            // Other items can also reach grade 5 at 0.2%.
                            int roll = GameState.randomRange(seed, 0, 999);
                            if(this.isArmor()) {
                                if(roll < 5) {
                                    this.grade = 4;
                                } else if(roll < 30) {
                                    this.grade = 3;
                                } else if(roll < 180) {
                                    this.grade = 2;
                                } else if(roll < 400) {
                                    this.grade = 1;
                                }
                            } else if(roll < 2) {
                                this.grade = 5;
                            } else if(roll < 8) {
                                this.grade = 4;
                            } else if(roll < 30) {
                                this.grade = 3;
                            } else if(roll < 180) {
                                this.grade = 2;
                            } else if(roll < 400) {
                                this.grade = 1;
                            }
                        }
                    } else {
                        this.grade = (byte)params[0];
                    }
                }

                if(params.length > 1) {
                    if(params[1] == -1) {
                        if(randomize) {
                            seed = GameState.nextRandom(seed);
                            // The pattern index is drawn uniformly over all statPatterns entries.
                            index = GameState.randomRange(seed, 0, this.template.statPatterns.length - 1);
                        }
                    } else {
                        index = params[1];
                    }
                }
            }

            // each 5-bit group of the pattern names the stat unlocked at that grade
            int statBits = this.template.statPatterns[index];
            this.mainStat = -1;

            // Runs ranks 0 through grade inclusive, so a grade-2 item applies three slots. At 5
            // bits per slot, an int holds six slots, enough for grade 5.
            for(int rank = 0; rank <= this.grade; ++rank) {
                int shift = rank * 5;
                // Masks the 5 bits at shift, then shifts them down. For pattern 67 this gives id 3
                // at rank 0 and id 2 at rank 1.
                byte statId = (byte)((statBits & 31 << shift) >> shift);
                switch(statId) {
                // Stat 10 is never scaled by grade. Armor gets 1, which getAttack adds to
                // attackBase, and other items copy the template base.
                case 10:
                    if(this.isArmor()) {
                        this.stats[statId] = 1;
                    } else {
                        this.stats[statId] = this.template.baseStats[statId];
                    }
                    break;
                // A slot holding 31, all five bits set, applies nothing.
                case 31:
                    break;
                default:
                    // Each other stat becomes base plus a bonus of one sixteenth of base per grade
                    // step: the draw runs from base*grade*8/128 up to base*(grade+1)*8/128. With
                    // base 160 at grade 2 that is a bonus of 20 to 30. Without a seed the low end
                    // is used.
                    short rolled;
                    if(randomize) {
                        seed = GameState.nextRandom(seed);
                        rolled = (short)(this.template.baseStats[statId] + GameState.randomRange(seed, this.template.baseStats[statId] * (this.grade << 3) >> 7, this.template.baseStats[statId] * (this.grade + 1 << 3) >> 7));
                    } else {
                        rolled = (short)(this.template.baseStats[statId] + (this.template.baseStats[statId] * (this.grade << 3) >> 7));
                    }

                    this.stats[statId] = rolled;
                    // When several stats in 0..7 apply, mainStat keeps the one from the highest
                    // rank.
                    if(statId >= 0 && statId <= 7) {
                        this.mainStat = statId;
                    }
                }
            }

            // Writing the seed back lets the next roll made by the caller continue the same
            // sequence.
            if(randomize) {
                params[2] = seed;
            }
        }
    }

    /**
     * Stream form; the superclass constructor sets category, then reads the data through load.
     */
    public Equipment(DataInputStream dis, int category) {
        super(dis, category);
        // These defaults are assigned after super returns, so they come after the load call.
        this.selected = false;
        this.slot = -1;
    }

    /**
     * Applies two independent right shifts. Tier 3 or 4 divides the value by four and tier 5
     * halves it; then weaponKind 2, 4 or 8 divides it by four again. For tier 3 with kind 2, 100
     * becomes 25 and then 6.
     */
    public final int reduceByTier(int value) {
        switch(this.template.tier) {
        case 3:
        case 4:
            value >>= 2;
            break;
        case 5:
            value >>= 1;
        }

        switch(this.template.weaponKind) {
        case 2:
        case 4:
            value >>= 2;
            break;
        case 8:
            value >>= 2;
        }

        return value;
    }

    /**
     * Fills two tooltips row for row, so matching lines stay level. The rows are level, each
     * requirement that either item has, class restriction, then every stat 0 to 16 that is nonzero
     * on either item. In a stat row the larger value is passed 822284 and the other 0, and equal
     * values both get 0. Level and requirement rows use a different value when the player's figure
     * falls short.
     */
    public static void compareTooltips(Equipment compared, Equipment current, Button2 comparedTooltip, Button2 currentTooltip) {
        PlayerData instance = PlayerData.getInstance();
        StaticItemTemplate comparedTemplate = compared.template;
        StaticItemTemplate currentTemplate = current.template;
        int i = compared.level;
        comparedTooltip.addLine((new StringBuffer()).append(" Level:").append(i).toString(), (instance.getLevel() >= i?0:16711680));
        i = current.level;
        currentTooltip.addLine((new StringBuffer()).append(" Level:").append(i).toString(), (instance.getLevel() >= i?0:16711680));
        int playerStat;
        if(compared.attackReq != 0 || current.attackReq != 0) {
            // getStat(18) is checked against attackReq, 19 against defenseReq and 17 against
            // durabilityReq, the same pairing meetsRequirements uses.
            playerStat = instance.getStat(18);
            comparedTooltip.addLine((new StringBuffer()).append(" Can de tan cong:").append(compared.attackReq).toString(), (playerStat >= compared.attackReq?0:16711680));
            currentTooltip.addLine((new StringBuffer()).append(" Can de tan cong:").append(current.attackReq).toString(), (playerStat >= current.attackReq?0:16711680));
        }

        if(compared.defenseReq != 0 || current.defenseReq != 0) {
            playerStat = instance.getStat(19);
            comparedTooltip.addLine((new StringBuffer()).append(" Quoc phong can:").append(compared.defenseReq).toString(), (playerStat >= compared.defenseReq?0:16711680));
            currentTooltip.addLine((new StringBuffer()).append(" Quoc phong can:").append(current.defenseReq).toString(), (playerStat >= current.defenseReq?0:16711680));
        }

        if(compared.durabilityReq != 0 || current.durabilityReq != 0) {
            playerStat = instance.getStat(17);
            comparedTooltip.addLine((new StringBuffer()).append(" De co the chat:").append(compared.durabilityReq).toString(), (playerStat >= compared.durabilityReq?0:16711680));
            currentTooltip.addLine((new StringBuffer()).append(" De co the chat:").append(current.durabilityReq).toString(), (playerStat >= current.durabilityReq?0:16711680));
        }

        // classRestriction 2 passes for any class; any other value must equal the player's class
        // type.
        comparedTooltip.addLine(GameState.classRestrictionNames[comparedTemplate.classRestriction], ((comparedTemplate.classRestriction == 2?0:(instance.getClassType() == comparedTemplate.classRestriction?0:16711680))));
        currentTooltip.addLine(GameState.classRestrictionNames[currentTemplate.classRestriction], ((currentTemplate.classRestriction == 2?0:(instance.getClassType() == currentTemplate.classRestriction?0:16711680))));

        for(i = 0; i < 17; ++i) {
            // playerStat is reused here to hold the compared item's value, not a player stat.
            playerStat = compared.getStatValue(i);
            int otherStat = current.getStatValue(i);
            if(playerStat != 0 || otherStat != 0) {
                if(playerStat > otherStat) {
                    comparedTooltip.addLine((new StringBuffer()).append(statLabels[i]).append(playerStat).toString(), 822284);
                    currentTooltip.addLine((new StringBuffer()).append(statLabels[i]).append(otherStat).toString(), 0);
                } else if(playerStat < otherStat) {
                    comparedTooltip.addLine((new StringBuffer()).append(statLabels[i]).append(playerStat).toString(), 0);
                    currentTooltip.addLine((new StringBuffer()).append(statLabels[i]).append(otherStat).toString(), 822284);
                } else {
                    comparedTooltip.addLine((new StringBuffer()).append(statLabels[i]).append(playerStat).toString(), 0);
                    currentTooltip.addLine((new StringBuffer()).append(statLabels[i]).append(otherStat).toString(), 0);
                }
            }
        }

    }

    /**
     * Only category 3 items that the player's class can use get an action; it has type 5 and index
     * 0, and every other item yields null. Class type 0 uses upgradeOptionClass0 and any other
     * class uses upgradeOptionClass1.
     */
    public final Item4 makeUpgradeOption() {
        PlayerData instance = PlayerData.getInstance();
        Item4 actionButton;
        if(this.category == 3 && (instance.getClassType() == this.template.classRestriction || this.template.classRestriction == 2)) {
            actionButton = new Item4((instance.getClassType() == 0?GameState.upgradeOptionClass0:GameState.upgradeOptionClass1), (byte)5);
            actionButton.setEquipment(this);
            actionButton.setIndex(0);
            return actionButton;
        } else {
            return null;
        }
    }

    public final void draw(Graphics graphics, int x, int y) {
        // Anchor 20 is TOP | LEFT. The locked overlay is drawn when level, stat or class
        // requirements fail, and an effect adds a marker 16 pixels right and down.
        GameState.itemIcons.drawFrame(graphics, x, y, this.template.iconFrame, 20);
        if(!this.meetsRequirements(1)) {
            GameState.lockedOverlay.draw(graphics, x, y, Graphics.TOP | Graphics.LEFT);
        }

        if(this.effect != null) {
            GameState.effectIcons.drawFrame(graphics, x + 16, y + 16, 42, 40);
        }

    }

    public final void drawBaseIcon(Graphics graphics, int x, int y) {
        GameState.itemIcons.drawFrame(graphics, x, y, this.template.iconFrame, 20);
    }

    public final short getRawStat(int statId) {
        return this.stats[statId];
    }

    public final int getStatValue(int statId) {
        // Stat 10 goes through getAttack so that armor includes attackBase.
        return statId == 10?this.getAttack():this.stats[statId];
    }

    public final int getPrice() {
        return this.template.price;
    }

    public final byte getType() {
        return this.template.itemType;
    }

    public final int getCounter() {
        return this.counter;
    }

    public final int getCrit() {
        return this.stats[8];
    }

    /**
     * Hands out the item's own array, so writes by a caller change this item.
     */
    public final short[] getStats() {
        return this.stats;
    }

    public final int getAttack() {
        return this.isArmor()?this.attackBase + this.stats[10]:this.stats[10];
    }

    public final int getMaxLevel() {
        return this.template.maxLevel;
    }

    public final String getName() {
        return this.template.name;
    }

    public final int getGrade() {
        return this.grade;
    }

    public final int getRepairCost() {
        // Scales with level, with (grade + 1) squared and with the share of durability lost,
        // dividing last. Level 10, grade 1 and 25 of 100 durability give 10*2*2*10*75/100 = 300.
        return this.level * (this.grade + 1) * (this.grade + 1) * 10 * (this.maxDurability - this.durability) / this.maxDurability;
    }

    public final int getBaseValue() {
        // itemType 0 returns a tenth of the price; every other type returns the full price.
        switch(this.template.itemType) {
        case 0:
            return this.template.price / 10;
        case 1:
            return this.template.price;
        case 2:
            return this.template.price;
        default:
            return this.template.price;
        }
    }

    public final int getSellPrice() {
        return this.template.sellPrice;
    }

    public final StaticItemTemplate getTemplate() {
        return this.template;
    }

    public final int getMaxStack() {
        return this.template.maxStack;
    }

    /**
     * Has two modes. With show true (from place) it writes a short header: the name with its grade
     * value, a requirement or state note, and the category with the template level; stat lines
     * then get a " ," prefix. With show false (from showDetails) it writes level, bind state, each
     * positive requirement against the player's stat, class restriction for non-armor items and
     * durability, and finishes with the description. Both modes list the ordered stats and the
     * nonzero stats 0 to 7.
     */
    private void appendDetails(boolean show) {
        PlayerData instance;
        if(show) {
            String highlight = (new StringBuffer()).append(this.template.name).append(" ,").toString();
            GameState.tooltip.addLine(highlight, Item3.gradeColors[this.grade]);
            if(this.isArmor()) {
                if(!this.meetsRequirements(1)) {
                    GameState.tooltip.addLine(" Thieu nang luc,", 16711680);
                    highlight = GameState.categoryNames[this.category];
                    GameState.tooltip.addLine(highlight, 0);
                } else {
                    // For usable armor, zero durability is reported ahead of cooldown, and only
                    // one of the two notes is written.
                    if(this.durability <= 0) {
                        GameState.tooltip.addLine(" Durable 0", 16711680);
                    } else if(!this.meetsRequirements(4)) {
                        GameState.tooltip.addLine((new StringBuffer()).append(" can lam mat").append(this.cooldown).append(" vong,").toString(), 16711680);
                    }

                    highlight = (new StringBuffer()).append(GameState.categoryNames[this.category]).append(" , Muc do thiet bi:").append(this.template.level).toString();
                    GameState.tooltip.addLine(highlight, 0);
                }
            } else if(!this.meetsRequirements(1)) {
                GameState.tooltip.addLine("Khong trang bi,", 16711680);
                highlight = GameState.categoryNames[this.category];
                GameState.tooltip.addLine(highlight, 0);
            } else {
                highlight = (new StringBuffer()).append(GameState.categoryNames[this.category]).append(" , Muc do thiet bi:").append(this.template.level).toString();
                GameState.tooltip.addLine(highlight, 0);
            }
        } else {
            instance = PlayerData.getInstance();
            int level = this.level;
            GameState.tooltip.addLine((new StringBuffer()).append(" Level:").append(level).toString(), (instance.getLevel() >= level?0:16711680));
            // bindState 2 is the value setKind stores.
            if(this.bindState == 2) {
                GameState.tooltip.addLine(" rang buoc", 0);
            }

            if(this.attackReq > 0) {
                level = this.attackReq;
                GameState.tooltip.addLine((new StringBuffer()).append(" Can de tan cong:").append(level).toString(), (instance.getStat(18) >= level?0:16711680));
            }

            if(this.defenseReq > 0) {
                level = this.defenseReq;
                GameState.tooltip.addLine((new StringBuffer()).append(" Quoc phong can:").append(level).toString(), (instance.getStat(19) >= level?0:16711680));
            }

            if(this.durabilityReq > 0) {
                level = this.durabilityReq;
                GameState.tooltip.addLine((new StringBuffer()).append(" De co the chat:").append(level).toString(), (instance.getStat(17) >= level?0:16711680));
            }

            if(!this.isArmor()) {
                int index = this.template.classRestriction;
                GameState.tooltip.addLine(GameState.classRestrictionNames[index], ((index == 2?0:(instance.getClassType() == index?0:16711680))));
            }

            GameState.tooltip.addLine((new StringBuffer()).append(" Do ben:").append(this.durability).append("/").append(this.maxDurability).toString(), (this.durability == 0?16711680:0));
        }

        boolean isArmor;
        byte[] order;
        if(isArmor = this.isArmor()) {
            order = armorStatOrder;
        } else {
            order = weaponStatOrder;
        }

        for(int i = 0; i < order.length; ++i) {
            byte statId = order[i];
            String value;
            int attack;
            int percent;
            switch(statId) {
            case 10:
                if(this.isArmor()) {
                    // Armor attack always prints, as attackBase or as attackBase+bonus when
                    // stats[10] is nonzero. For other items a zero attack is hidden.
                    value = this.stats[10] == 0?(new StringBuffer()).append(this.attackBase).append("").toString():(new StringBuffer()).append(this.attackBase).append("+").append(this.stats[10]).toString();
                } else {
                    attack = this.getAttack();
                    value = attack == 0?null:(new StringBuffer()).append(attack).append("").toString();
                }
                break;
            // For armor, stats 15 and 16 print as the stored value divided by 10 with a cap of
            // 100, so 455 shows 45%. Non-armor items and zero values fall through to the
            // plain-number default.
            case 15:
            case 16:
                if(this.isArmor() && this.stats[statId] != 0) {
                    percent = this.stats[statId] / 10;
                    if(percent > 100) {
                        percent = 100;
                    }

                    value = (new StringBuffer()).append(" Ty le tu dong").append(percent).append("%").toString();
                    break;
                }
            default:
                value = this.stats[statId] == 0?null:((new StringBuffer()).append(this.stats[statId]).append("").toString());
            }

            if(value != null) {
                String prefix = show?" ,":"";
                String line = (new StringBuffer()).append(prefix).append(statLabels[order[i]]).toString();
                line = (new StringBuffer()).append(line).append(value).toString();
                GameState.tooltip.addLine(line, 0);
            }
        }

        // Each nonzero stat 0 to 7 prints divided by 10 with a cap of 100, so 1250 prints 100% and
        // 35 prints 3%. Only positive values get a "+"; negatives keep their own sign. Non-armor
        // labels get an extra suffix.
        for(int statId = 0; statId <= 7; ++statId) {
            if(this.stats[statId] != 0) {
                String line = show?" ,":"";
                line = (new StringBuffer()).append(line).append((isArmor?statLabels[statId]:(new StringBuffer()).append(statLabels[statId]).append(" kh\u00e1ng").toString())).toString();
                if(this.stats[statId] > 0) {
                    line = (new StringBuffer()).append(line).append("+").toString();
                }

                line = (new StringBuffer()).append(line).append(this.stats[statId] / 10 > 100?100:this.stats[statId] / 10).append("%").toString();
                GameState.tooltip.addLine(line, 0);
            }
        }

        if(!show) {
            GameState.tooltip.addLine(this.template.description, 0);
        }

    }

    /**
     * Creates the shared tooltip if needed, positions it, then fills it in the short form.
     */
    public final void place(int x, int y, int width) {
        if(GameState.tooltip == null) {
            GameState.tooltip = new Button2();
        }

        GameState.tooltip.setPosition(x, y, width);
        this.appendDetails(true);
    }

    public final void showDetails(int[] bounds) {
        if(GameState.tooltip == null) {
            GameState.tooltip = new Button2();
        }

        GameState.tooltip.setBounds(bounds, false);
        this.appendDetails(false);
    }

    /**
     * True only when grade is 3 or higher and bindState is 1.
     */
    public final boolean isTopTier() {
        if(this.grade < 3) {
            return false;
        } else {
            return this.bindState == 1;
        }
    }

    /**
     * flags is a bit set checked in order: 1 covers level, the three stat requirements and class;
     * 2 needs durability above zero; 4 needs cooldown at 0. The first failing check returns false,
     * and flags 0 returns true.
     */
    public final boolean meetsRequirements(int flags) {
        boolean result = true;
        PlayerData instance = PlayerData.getInstance();
        if((flags & 1) != 0) {
            result = instance.getLevel() >= this.level && instance.getStat(17) >= this.durabilityReq && instance.getStat(18) >= this.attackReq && instance.getStat(19) >= this.defenseReq && (this.template.classRestriction == instance.getClassType() || this.template.classRestriction == 2)?true:false;
            if(!result) {
                return false;
            }
        }

        if((flags & 2) != 0) {
            result = this.durability > 0;
            if(!result) {
                return false;
            }
        }

        if((flags & 4) != 0) {
            result = this.cooldown == 0;
        }

        return result;
    }

    public final boolean canUse() {
        return this.meetsRequirements(1);
    }

    public final boolean isSpecial() {
        return this.category == 3 && this.template.upgradeId != -1;
    }

    public final boolean isArmor() {
        // Categories 6, 7 and 8 take the armor branches in the constructor, in load and in the
        // tooltip code.
        return this.category >= 6 && this.category <= 8;
    }

    /**
     * Reads, in order: template id, counter, level, a stat count and that many pairs of a byte id
     * and a short value, grade, the three requirements, max and current durability, and, for
     * categories 6 to 8, three more bytes. category must already be set, because it decides the
     * stats allocation.
     */
    protected final void load(DataInputStream dis) throws IOException {
        int index = GameState.readInt(dis);
        this.mainStat = -1;
        this.template = (StaticItemTemplate)ResourceManager.getInstance().getRecord((byte)4, index, false);
        this.counter = GameState.readInt(dis);
        boolean special = false;
        this.level = GameState.readShort(dis);
        switch(this.category) {
        case 0:
        case 1:
        case 2:
        case 3:
            this.stats = new short[17];
            break;
        case 6:
        case 7:
        case 8:
            this.stats = new short[17];
            this.attackBase = (byte)this.template.baseStats[10];
            special = true;
        }

        byte statCount = GameState.readByte(dis);

        for(int i = 0; i < statCount; ++i) {
            index = GameState.readByte(dis);
            short value = GameState.readShort(dis);
            // Pairs with ids outside the array are still read, so later fields stay aligned, but
            // they are skipped.
            if(index < 0 || index >= this.stats.length) {
                continue;
            }

            this.stats[index] = value;
            if(index >= 0 && index <= 7) {
                this.mainStat = (byte)index;
            }
        }

        this.grade = GameState.readByte(dis);
        this.durabilityReq = GameState.readShort(dis);
        this.attackReq = GameState.readShort(dis);
        this.defenseReq = GameState.readShort(dis);
        this.maxDurability = GameState.readShort(dis);
        this.durability = GameState.readShort(dis);
        if(special) {
            this.typeCode = GameState.readByte(dis);
            this.iconIndex = GameState.readByte(dis);
            // range comes from the template, not from the stream.
            this.range = (short)this.template.range;
            this.subType = GameState.readByte(dis);
        }

        switch(this.template.weaponKind) {
        case 1:
        case 5:
        case 6:
        case 8:
            this.twoHanded = false;
            break;
        case 2:
        case 3:
        case 4:
        case 9:
            this.twoHanded = true;
        }

    }

    /**
     * Clears the template's in-use mark. HeroData calls this for items it discards and on release.
     */
    public final void releaseTemplate() {
        this.template.setInUse(false);
    }

    public final void restoreDurability() {
        this.durability = this.maxDurability;
    }

    public final void setKind(byte kind) {
        this.bindState = 2;
    }
}
