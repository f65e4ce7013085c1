/*
 * Models one battle participant on top of Item4: its life, stats, status buffs, carried items,
 * equipped weapons and the projectiles it fires. A unit gets its numbers from init, for
 * template-based units, or from loadPlayer, for the player unit. equipWeapon then copies the
 * weapon's firing data into fields that fireWeapon reads. Each tick, update moves the unit and,
 * during attack animations, calls fireWeapon to spawn Shell objects into the shells array, which
 * updateShells advances and compacts. On a hit, computeDamage gives a number that receiveHit
 * applies through absorbAsHeal, takeDamage and reduceLife, and it may add status buffs via
 * addBuff. applyBuff enforces those buffs and removeBuffAt lifts them, while GameState and the
 * Battle rules supply shared globals such as the main player, player speed and battle phase.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class CombatUnit extends Item4
{
    /**
     * Facing angle of the current shot, copied from directions[index] by fireWeapon and used for
     * the shell's spawn offset and velocity.
     */
    public int currentDirection;
    /**
     * Per-weapon firing angles, indexed by the same weapon index fireWeapon receives.
     */
    public short[] directions;
    /**
     * Per-weapon frame ids, passed to falling shells in attack modes 2 and 9.
     */
    public byte[] frameIds;
    /**
     * Shots still to fire: fireWeapon spends one per call, buff 15 multiplies it, and reduceLife
     * sets it to zero so any hit cancels the rest of a volley.
     */
    public int attackCount;
    public Item2 skill;
    public int coolDown;
    public short spriteId;
    public byte layer;
    /**
     * Live projectiles; allocated on the first shot and set back to null by updateShells once none
     * are left and the unit is out of combat.
     */
    public Shell[] shells;
    /**
     * The canX flags are cleared by applyBuff for the matching status type and set again by
     * removeBuffAt when that buff is removed.
     */
    public boolean canSkill;
    public boolean canBlock;
    public boolean canEvade;
    public boolean turnEnded;
    public boolean canCounter;
    public boolean canMove;
    public boolean isMirrored;
    /**
     * Loop bound when unit types 0 and 3 fire all their weapons in one attack frame.
     */
    public byte weaponCount;
    /**
     * Set from the weapon's stunTime by equipWeapon, and to 10 when an item of the first useItem
     * group is applied.
     */
    public byte stunTimer;
    public short attackRange;
    byte lastIndex;
    public byte weaponMainStat;
    /**
     * Index into slotDamages chosen by selectSlot or equipWeapon; getAttackPower reads it for
     * units that are not type 5.
     */
    private byte activeSlot;
    /**
     * Filled by init: entries 0-3 hold per-slot damage, 4-7 per-slot effect ids, and 8-11 effect
     * values, set only when the matching effect id is zero or more.
     */
    private short[] slotDamages;
    /**
     * Equipment ids per slot, turned into Equipment objects by selectSlot.
     */
    private int[] slotIds;
    /**
     * Stat table of 32 entries; computeDamage uses entry 12 as defence, rollCritical adds entry 9
     * to the crit chance, equipWeapon adds entry 10 to the weapon's attack, and entry 8 feeds the
     * player's attack power.
     */
    public short[] attributes;
    public Equipment[] weapons;
    /**
     * Set by equipWeapon from the weapon's attack: kept within 1..9, except for category 8
     * weapons, which use the raw attack value.
     */
    public byte moveRange;
    /**
     * Chooses the shot pattern in fireWeapon (1 single, 2 thrown, 3 fan, 5 paired, 9 trap); mode 2
     * also switches damage and status duration to the skill's values.
     */
    public byte attackMode;
    public byte maxSkill;
    public int maxLife;
    public short maxEnergy;
    /**
     * Weapon scale from WeaponData shifted left by 7, so it uses the same 1/128 fixed point as
     * positions.
     */
    public int weaponScale;
    /**
     * Per-weapon shot speeds, read by fireWeapon as currentPower.
     */
    public short[] powers;
    public int currentPower;
    /**
     * True while the unit is mid-attack; cleared when attackCount reaches zero, on death, by stun
     * or silence during combat, and by several Battle rule checks.
     */
    public boolean inCombat;
    /**
     * When false, entering state 2 during battle phase 1 and idling in animation 2 both zero
     * horizontal velocity; states 3 and 4 reset it.
     */
    boolean isLocked;
    /**
     * Set by updateAuras when aura A is active; passed to each spawned shell.
     */
    public boolean hasProjectileA;
    public boolean hasProjectileB;
    public boolean hasAttacked;
    public int idleTicks;
    public byte bulletCount;
    public byte priority;
    /**
     * Count of filled slots at the front of shells; updateShells fills gaps left by exploded
     * shells by moving the last entry in, so entries from 0 to shellCount - 1 stay filled.
     */
    public int shellCount;
    // life is kept XOR-ed with GameState.lifeXorKey
    private int encryptedLife;
    public short minDamage;
    public short energy;
    public short auraIdA;
    /**
     * Frame count for aura A, worked out by updateAuras from the aura sprite.
     */
    public byte auraTimeA;
    /**
     * Position saved when a trap (attack mode 9) is thrown.
     */
    public int trapX;
    public int trapY;
    public byte dirFlag;
    /**
     * State 27 lasts until restTicks, counted up by update, reaches this value.
     */
    public byte maxRestTime;
    public byte restTicks;
    public byte idleCounter;
    /**
     * Filled slots at the front of items; removals move the last item into the gap.
     */
    public short itemCount;
    public Item2[] items;
    public short attackSpeed;
    public short defenseBonus;
    public short auraIdB;
    public byte auraTimeB;
    /**
     * Life and energy as widths of the on-screen bars, not as 0-100 percentages.
     */
    public short lifePercent;
    public short energyPercent;
    /**
     * Raw stats read by loadPlayer and used to derive maxLife, baseDamage and baseDefence.
     */
    private short baseAP;
    private short baseDP;
    /**
     * Player attack power without weapon bonuses; getAttackPower returns it when useWeapon is
     * false.
     */
    private int baseDamage;
    private int baseDefence;
    private short baseHP;
    public boolean canRest;
    public byte stance = 0;
    public Equipment equippedWeapon;

    /**
     * Reads the Item4 base data from the stream, then sets every combat field to its default; the
     * other three constructors set the same defaults after their own super call.
     */
    public CombatUnit(DataInputStream stream) throws java.io.IOException
    {
        super(stream);
        skill = null;
        isLocked = false;
        lastIndex = -1;
        restTicks = 0;
        maxRestTime = 0;
        minDamage = 0;
        lifePercent = 0;
        energyPercent = 0;
        canRest = true;
        canMove = true;
        canSkill = true;
        canCounter = true;
        canEvade = true;
        canBlock = true;
        equippedWeapon = null;
        maxSkill = 0;
        maxEnergy = 0;
        energy = 0;
        hasAttacked = false;
        dirFlag = 0;
        currentDirection = 0;
        currentPower = 0;
        shells = null;
        attackCount = 0;
        bulletCount = 0;
        priority = 0;
        layer = 1;
        shellCount = 0;
        attackMode = 1;
        moveRange = 6;
        items = null;
        itemCount = 0;
        inCombat = false;
        coolDown = 0;
        isMirrored = false;
        weaponScale = 0;
        spriteId = 0;
        auraIdA = -1;
        attackRange = 30;
        defenseBonus = 0;
        attackSpeed = 0;
        auraIdB = -1;
        auraTimeB = 0;
        stunTimer = 0;
        trapX = 0;
        trapY = 0;
        idleTicks = 0;
        idleCounter = 0;
    }

    /**
     * Builds the Item4 part from spawn data and a kind, then applies the common combat defaults.
     */
    public CombatUnit(SpawnInfo info, byte kind)
    {
        super(info, kind);
        skill = null;
        isLocked = false;
        lastIndex = -1;
        restTicks = 0;
        maxRestTime = 0;
        minDamage = 0;
        lifePercent = 0;
        energyPercent = 0;
        canRest = true;
        canMove = true;
        canSkill = true;
        canCounter = true;
        canEvade = true;
        canBlock = true;
        equippedWeapon = null;
        maxSkill = 0;
        maxEnergy = 0;
        energy = 0;
        hasAttacked = false;
        dirFlag = 0;
        currentDirection = 0;
        currentPower = 0;
        shells = null;
        attackCount = 0;
        bulletCount = 0;
        priority = 0;
        layer = 1;
        shellCount = 0;
        attackMode = 1;
        moveRange = 6;
        items = null;
        itemCount = 0;
        inCombat = false;
        coolDown = 0;
        isMirrored = false;
        weaponScale = 0;
        spriteId = 0;
        auraIdA = -1;
        attackRange = 30;
        defenseBonus = 0;
        attackSpeed = 0;
        auraIdB = -1;
        auraTimeB = 0;
        stunTimer = 0;
        trapX = 0;
        trapY = 0;
        idleTicks = 0;
        idleCounter = 0;
    }

    /**
     * Passes the fixed kind 6 to Item4's constructor, whatever kind is given, then applies the
     * common defaults.
     */
    public CombatUnit(byte kind)
    {
        super((byte) 6);
        skill = null;
        isLocked = false;
        lastIndex = -1;
        restTicks = 0;
        maxRestTime = 0;
        minDamage = 0;
        lifePercent = 0;
        energyPercent = 0;
        canRest = true;
        canMove = true;
        canSkill = true;
        canCounter = true;
        canEvade = true;
        canBlock = true;
        equippedWeapon = null;
        maxSkill = 0;
        maxEnergy = 0;
        energy = 0;
        hasAttacked = false;
        dirFlag = 0;
        currentDirection = 0;
        currentPower = 0;
        shells = null;
        attackCount = 0;
        bulletCount = 0;
        priority = 0;
        layer = 1;
        shellCount = 0;
        attackMode = 1;
        moveRange = 6;
        items = null;
        itemCount = 0;
        inCombat = false;
        coolDown = 0;
        isMirrored = false;
        weaponScale = 0;
        spriteId = 0;
        auraIdA = -1;
        attackRange = 30;
        defenseBonus = 0;
        attackSpeed = 0;
        auraIdB = -1;
        auraTimeB = 0;
        stunTimer = 0;
        trapX = 0;
        trapY = 0;
        idleTicks = 0;
        idleCounter = 0;
    }

    /**
     * Relies on Item4's no-argument constructor and only sets the common combat defaults.
     */
    public CombatUnit()
    {
        skill = null;
        isLocked = false;
        lastIndex = -1;
        restTicks = 0;
        maxRestTime = 0;
        minDamage = 0;
        lifePercent = 0;
        energyPercent = 0;
        canRest = true;
        canMove = true;
        canSkill = true;
        canCounter = true;
        canEvade = true;
        canBlock = true;
        equippedWeapon = null;
        maxSkill = 0;
        maxEnergy = 0;
        energy = 0;
        hasAttacked = false;
        dirFlag = 0;
        currentDirection = 0;
        currentPower = 0;
        shells = null;
        attackCount = 0;
        bulletCount = 0;
        priority = 0;
        layer = 1;
        shellCount = 0;
        attackMode = 1;
        moveRange = 6;
        items = null;
        itemCount = 0;
        inCombat = false;
        coolDown = 0;
        isMirrored = false;
        weaponScale = 0;
        spriteId = 0;
        auraIdA = -1;
        attackRange = 30;
        defenseBonus = 0;
        attackSpeed = 0;
        auraIdB = -1;
        auraTimeB = 0;
        stunTimer = 0;
        trapX = 0;
        trapY = 0;
        idleTicks = 0;
        idleCounter = 0;
    }

    /**
     * Appends a row of [type, count, power, duration] to the inherited buffs table. Types 0-7 are
     * status ailments and at most one is held at a time, because any existing ailment is cleared
     * first. Types 15-18 and 20-23 replace an earlier buff of the same type. Any other type, and
     * any zero duration, adds nothing.
     */
    public final void addBuff(byte type, int count, int power, int duration)
    {
        if (duration == 0)
        {
            return;
        }
        // The log line indexes statusNames with the type, which is why it is limited to types 0-7.
        if (type >= 0 && type <= 7 && GameState.isFlagSet(GameState.statusMessages))
        {
            GameState.log(new StringBuffer().append(name).append("trong").append(GameState.statusNames[type]).append(" Tinh trang").toString());
        }
        switch (type)
        {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            {
                // Removing the old ailment first means a new poison replaces a stun, for example,
                // rather than stacking with it.
                clearStatusAilments();
                Effects.showStatus(type, this, 0, 0, null, 0);
                buffs[buffCount][0] = type;
                buffs[buffCount][1] = count;
                buffs[buffCount][2] = power;
                buffs[buffCount][3] = duration;
                buffCount++;
                return;
            }
            // Type 3 also interrupts the unit unless it is dead (state 8): animation 5 plays and
            // any attack state (7 or 18-26) drops to state 3.
            case 3:
            {
                clearStatusAilments();
                Effects.showStatus(type, this, 0, 0, null, 0);
                buffs[buffCount][0] = type;
                buffs[buffCount][1] = count;
                buffs[buffCount][2] = power;
                buffs[buffCount][3] = duration;
                buffCount++;
                if (state != 8)
                {
                    setAnimation(5);
                    if (state == 7 || state >= 18 && state <= 26)
                    {
                        setState((byte) 3);
                        setAnimation(5);
                    }
                    return;
                }
                break;
            }
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            {
                // The status icon and the table entry of the same type are both removed before the
                // new one is added, so refreshing a buff resets its values.
                Effects.removeStatus(this, type);
                removeBuffs(type);
                Effects.showStatus(type, this, 0, 0, null, 0);
                buffs[buffCount][0] = type;
                buffs[buffCount][1] = count;
                buffs[buffCount][2] = power;
                buffs[buffCount][3] = duration;
                buffCount++;
                break;
            }
            default:
                break;
        }
    }

    /**
     * For each aura id that is not -1, selects its animation on the shared aura sprite and stores
     * half its frame count plus one as the aura time; a 10-frame aura, for example, gives 6. An id
     * of -1 clears the matching projectile flag.
     */
    public final void updateAuras()
    {
        if (auraIdA != -1)
        {
            hasProjectileA = true;
            GameState.auraSprite.selectAnimation(auraIdA);
            auraTimeA = (byte) ((GameState.auraSprite.getFrameCount() >> 1) + 1);
        }
        else
        {
            hasProjectileA = false;
        }
        if (auraIdB != -1)
        {
            hasProjectileB = true;
            GameState.auraSprite.selectAnimation(auraIdB);
            auraTimeB = (byte) ((GameState.auraSprite.getFrameCount() >> 1) + 1);
            return;
        }
        hasProjectileB = false;
    }

    /**
     * Fires one volley for weapon index. Buff 15 is applied first so it can multiply attackCount
     * before the shot is taken. The attack mode then decides how many Shells are spawned and how,
     * and each one is stored at shells[shellCount]. After that, the weapon's proc chances are
     * rolled once, and one pending attack is used up.
     */
    private void fireWeapon(int index)
    {
        applyBuff((byte) 15);
        // Buffs 22, 23 and 16 override both aura ids with 2, 1 and 0, checked in that order, so 22
        // wins when more than one is present.
        if (hasBuff((byte) 22))
        {
            auraIdA = 2;
            auraIdB = 2;
        }
        else if (hasBuff((byte) 23))
        {
            auraIdA = 1;
            auraIdB = 1;
        }
        else if (hasBuff((byte) 16))
        {
            auraIdA = 0;
            auraIdB = 0;
        }
        if (attackCount > 0)
        {
            // Up to 120 shells fit; shellCount is not checked against that limit here.
            if (shells == null)
            {
                shells = new Shell[120];
            }
            // getPoint gives an offset into tempPoint; posX and posY are 1/128 fixed point, so
            // shifting right by 7 gives the pixel origin of the shot.
            getPoint(0, 1, GameState.tempPoint);
            int originX = GameState.tempPoint[0] + (posX >> 7);
            int originY = GameState.tempPoint[1] + (posY >> 7);
            // Direction and speed are per weapon, so units with several weapons can shoot each one
            // differently.
            currentDirection = directions[index];
            currentPower = powers[index];
            switch (attackMode)
            {
                case 1:
                {
                    updateAuras();
                    // The shell starts 20 units out along the facing direction; its speed is
                    // currentPower scaled by cos and sin, shifted right by 10.
                    Shell shell = Shell.spawnShell(this, spriteId, (originX << 7) + (20 * GameState.cos(currentDirection) >> 7), (originY << 7) + (20 * GameState.sin(currentDirection) >> 7),
                            currentPower * GameState.cos(currentDirection) >> 10, currentPower * GameState.sin(currentDirection) >> 10, currentDirection, hasProjectileA, auraIdA, auraTimeA, 0, false, true, index);
                    shells[shellCount] = shell;
                    shell.setMode((byte) 0);
                    shell.layer = layer;
                    shell.priority = priority;
                    shell.mirrored = isMirrored;
                    shellCount++;
                    break;
                }
                case 2:
                {
                    // Thrown shots use the shared thrown sprite and carry the unit's skill and
                    // per-weapon frame id; they are never mirrored and do not use auras.
                    Shell shell = Shell.spawnFallingShell(this, GameState.thrownSprite, (originX << 7) + (20 * GameState.cos(currentDirection) >> 7), (originY << 7) + (20 * GameState.sin(currentDirection) >> 7),
                            currentPower * GameState.cos(currentDirection) >> 10, currentPower * GameState.sin(currentDirection) >> 10, currentDirection, false, 10, skill, true, frameIds[index]);
                    shells[shellCount] = shell;
                    shell.setMode((byte) 0);
                    shell.layer = layer;
                    shell.priority = priority;
                    shell.mirrored = false;
                    shellCount++;
                    break;
                }
                case 3:
                {
                    int speedStep = 0;
                    // Bullets fan across 768 angle units from direction - 3, with each step scaled
                    // by bulletCount - 1. For example 4 bullets step 256 units apart, and their
                    // speeds rise from 7/8 of currentPower by a quarter of the power spread over all
                    // of them.
                    int angleStep = 384;
                    if (bulletCount > 1)
                    {
                        speedStep = (currentPower >> 2) / (bulletCount - 1);
                        angleStep = 768 / (bulletCount - 1);
                    }
                    // The first bullet starts at 7/8 of currentPower; with power 256 and 4 bullets
                    // it is 224, then 245, 266 and 287 after steps of 21. Only velocity follows
                    // the fanned angle, and every bullet spawns at the same point along
                    // currentDirection.
                    int speed = currentPower - (currentPower >> 3);
                    // angles are fixed-point (<< 7), 46080 is one full turn
                    int angle;
                    // One degree is 128 units here, so currentDirection 1 gives (1 - 3) << 7 =
                    // -256, which wraps to 45824.
                    if ((angle = currentDirection - 3 << 7) < 0)
                    {
                        angle += 46080;
                    }
                    updateAuras();
                    for (int n = 0; n < bulletCount; n++)
                    {
                        Shell shell = Shell.spawnShell(this, spriteId, (originX << 7) + (20 * GameState.cos(currentDirection) >> 7), (originY << 7) + (20 * GameState.sin(currentDirection) >> 7),
                                speed * GameState.cos(angle >> 7) >> 10, speed * GameState.sin(angle >> 7) >> 10, currentDirection, hasProjectileA, auraIdA, auraTimeA, 0, false, true,
                                index);
                        shells[shellCount] = shell;
                        shell.setMode((byte) 0);
                        shell.layer = layer;
                        shell.priority = priority;
                        shell.mirrored = isMirrored;
                        shellCount++;
                        speed += speedStep;
                        // Keeps the angle inside one turn so the >> 7 lookup into cos and sin
                        // stays in the table's range.
                        if ((angle += angleStep) >= 46080)
                        {
                            angle -= 46080;
                        }
                    }
                    break;
                }
                case 5:
                {
                    updateAuras();
                    // Two shells are spawned with the same position and velocity; they differ only
                    // in the boolean after the mode value 2.
                    Shell shell = Shell.spawnShell(this, spriteId, (originX << 7) + (20 * GameState.cos(currentDirection) >> 7), (originY << 7) + (20 * GameState.sin(currentDirection) >> 7),
                            currentPower * GameState.cos(currentDirection) >> 10, currentPower * GameState.sin(currentDirection) >> 10, currentDirection, hasProjectileA, auraIdA, auraTimeA, 2, true, true, index);
                    shells[shellCount] = shell;
                    shell.setMode((byte) 0);
                    shell.layer = layer;
                    shell.priority = priority;
                    shell.mirrored = isMirrored;
                    shellCount++;
                    Shell secondShell = Shell.spawnShell(this, spriteId, (originX << 7) + (20 * GameState.cos(currentDirection) >> 7), (originY << 7) + (20 * GameState.sin(currentDirection) >> 7),
                            currentPower * GameState.cos(currentDirection) >> 10, currentPower * GameState.sin(currentDirection) >> 10, currentDirection, hasProjectileA, auraIdA, auraTimeA, 2, false, true, index);
                    shells[shellCount] = secondShell;
                    secondShell.setMode((byte) 0);
                    secondShell.layer = layer;
                    secondShell.priority = priority;
                    secondShell.mirrored = isMirrored;
                    shellCount++;
                    break;
                }
                case 9:
                {
                    // The trap's spawn point is saved in trapX and trapY and marked with effect 9;
                    // the shell starts 25 units out instead of 20.
                    trapX = posX;
                    trapY = posY;
                    Effects.spawn((byte) 9, null, (byte) 0, posX, posY, null, 0, 1, (byte) 1);
                    Shell shell = Shell.spawnFallingShell(this, GameState.trapSprite, (originX << 7) + (25 * GameState.cos(currentDirection) >> 7), (originY << 7) + (25 * GameState.sin(currentDirection) >> 7),
                            currentPower * GameState.cos(currentDirection) >> 10, currentPower * GameState.sin(currentDirection) >> 10, currentDirection, false, 10, skill, true, frameIds[index]);
                    shells[shellCount] = shell;
                    shell.setMode((byte) 0);
                    shell.layer = layer;
                    shell.mirrored = false;
                    shellCount++;
                    break;
                }
                default:
                    break;
            }
            // The triggered flag limits proc rolls to once per weapon instance until something
            // else resets it.
            if (equippedWeapon != null && !equippedWeapon.triggered)
            {
                equippedWeapon.triggered = true;
                int rollRange = 0;
                int rawFirstChance;
                int firstChance;
                int rawTotalChance;
                int totalChance;
                // each chance is capped at 1000 per mille
                if ((totalChance = (rawTotalChance = (firstChance = (rawFirstChance = equippedWeapon.getStatValue(15)) > 1000 ? 1000 : rawFirstChance) + equippedWeapon.getStatValue(16)) > firstChance + 1000 ? firstChance + 1000 : rawTotalChance) > 0)
                {
                    // Each chance that is present widens the roll range by 1000, so both chances
                    // are rolled against the same single number.
                    if (firstChance > 0)
                    {
                        rollRange = 1000;
                    }
                    if (totalChance - firstChance > 0)
                    {
                        rollRange += 1000;
                    }
                    int roll;
                    if ((roll = GameState.randomRange(0, rollRange)) < firstChance)
                    {
                        getCenter(GameState.tempPoint);
                        GameState.addEffect(new ProcEffect(GameState.effectSprite, (byte) 0, (byte) 1, this, GameState.tempPoint[0], GameState.tempPoint[1], 1));
                    }
                    else if (roll < totalChance)
                    {
                        getCenter(GameState.tempPoint);
                        GameState.addEffect(new ProcEffect(GameState.effectSprite, (byte) 1, (byte) 1, this, GameState.tempPoint[0], GameState.tempPoint[1], 1));
                    }
                }
            }
            // Spent only when a volley was fired; the check below also clears inCombat when the
            // call began with no attacks left.
            attackCount--;
        }
        if (attackCount == 0)
        {
            inCombat = false;
        }
    }

    /**
     * Adds amount to the masked life and caps it at maxLife; it does not hold life above zero, so
     * a negative amount can lower it.
     */
    public final void heal(int amount)
    {
        setLife(getLife() + amount);
        if (getLife() > maxLife)
        {
            setLife(maxLife);
        }
        updateLifeBar();
    }

    /**
     * Applies an incoming hit. A critical hit adds a quarter first, so 100 becomes 125. The effect
     * code then selects plain damage (-1), damage plus a chance of status 0-7, a cleanse (11), a
     * heal by the damage amount (12) or a pull to the attacker (14). Any path that leaves life at
     * or below zero ends in the death state 8.
     */
    public final void receiveHit(int damage, short effect, int chance, CombatUnit attacker, boolean critical)
    {
        new StringBuffer().append(" Ke tan cong:").append(attacker.name).toString();
        hasAttacked = true;
        if (critical)
        {
            damage += damage >> 2;
        }
        switch (effect)
        {
            case -1:
                // An active buff 18 turns the damage into healing; only when it does not are the
                // damage and the interruption applied.
                if (!absorbAsHeal(damage))
                {
                    takeDamage(damage, critical);
                    // Plain hits knock the unit out of attack states 7 and 18-26 back to state 3.
                    switch (state)
                    {
                        case 7:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                            setState((byte) 3);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 0:
            {
                if (!absorbAsHeal(damage))
                {
                    takeDamage(damage, critical);
                }
                // chance is per mille: with chance 250, rolls below 250 add the ailment, so about
                // a quarter of hits do.
                if (GameState.randomRange(0, 1000) < chance)
                {
                    // Power comes from the target itself, which matters only for poison (maxLife /
                    // 8); duration comes from the attacker's skill or from the global table.
                    addBuff((byte) 0, 1, getStatusPower(this, effect), getStatusDuration(attacker, effect));
                }
                break;
            }
            case 1:
            {
                if (!absorbAsHeal(damage))
                {
                    takeDamage(damage, critical);
                }
                if (GameState.randomRange(0, 1000) < chance)
                {
                    addBuff((byte) 1, 1, getStatusPower(this, effect), getStatusDuration(attacker, effect));
                }
                break;
            }
            case 2:
            {
                if (!absorbAsHeal(damage))
                {
                    takeDamage(damage, critical);
                }
                if (GameState.randomRange(0, 1000) < chance)
                {
                    addBuff((byte) 2, 1, getStatusPower(this, effect), getStatusDuration(attacker, effect));
                }
                break;
            }
            case 3:
            {
                if (!absorbAsHeal(damage))
                {
                    takeDamage(damage, critical);
                }
                if (GameState.randomRange(0, 1000) < chance)
                {
                    addBuff((byte) 3, 1, getStatusPower(this, effect), getStatusDuration(attacker, effect));
                }
                break;
            }
            case 4:
            {
                if (!absorbAsHeal(damage))
                {
                    takeDamage(damage, critical);
                }
                if (GameState.randomRange(0, 1000) < chance)
                {
                    addBuff((byte) 4, 1, getStatusPower(this, effect), getStatusDuration(attacker, effect));
                    // Status 4 is applied at once as well, so canCounter is cleared on the hit
                    // that inflicts it.
                    applyBuff((byte) 4);
                }
                break;
            }
            case 5:
            {
                if (!absorbAsHeal(damage))
                {
                    takeDamage(damage, critical);
                }
                if (GameState.randomRange(0, 1000) < chance)
                {
                    addBuff((byte) 5, 1, getStatusPower(this, effect), getStatusDuration(attacker, effect));
                }
                break;
            }
            case 6:
            {
                if (!absorbAsHeal(damage))
                {
                    takeDamage(damage, critical);
                }
                if (GameState.randomRange(0, 1000) < chance)
                {
                    addBuff((byte) 6, 1, getStatusPower(this, effect), getStatusDuration(attacker, effect));
                }
                break;
            }
            case 7:
            {
                if (!absorbAsHeal(damage))
                {
                    takeDamage(damage, critical);
                }
                if (GameState.randomRange(0, 1000) < chance)
                {
                    addBuff((byte) 7, 1, getStatusPower(this, effect), getStatusDuration(attacker, effect));
                }
                break;
            }
            case 11:
            {
                clearStatusAilments();
                Effects.spawn((byte) 9, this, (byte) 2, 0, 0, null, 0, 1, (byte) 0);
                break;
            }
            case 12:
            {
                heal(damage);
                Effects.spawn((byte) 23, this, (byte) 0, 0, 0, new StringBuffer().append("+").append(damage).toString(), damage, 1,
                        (byte) 1);
                Effects.spawn((byte) 8, this, (byte) 0, 0, 0, null, 0, 1, (byte) 0);
                break;
            }
            case 14:
                // Units of type 3 are not moved; others show effect 9 at both ends of the
                // teleport.
                if (unitType != 3)
                {
                    Effects.spawn((byte) 9, null, (byte) 0, posX, posY, null, 0, 1, (byte) 1);
                    teleport(attacker.posX, attacker.posY, true);
                    Effects.spawn((byte) 9, null, (byte) 0, posX, posY, null, 0, 1, (byte) 1);
                }
                break;
            default:
                break;
        }
        if (getLife() <= 0)
        {
            setState((byte) 8);
        }
    }

    /**
     * Enforces every buff of the given type present: poison deals its stored power as damage,
     * types 1-4, 6, 7 and 21 clear their ability flags, type 5 slows the main player, and type 15
     * multiplies attackCount and is then removed. Types not listed do nothing here.
     */
    public final void applyBuff(byte type)
    {
        for (int i = 0; i < buffCount; i++)
        {
            if (type == buffs[i][0])
            {
                switch (type)
                {
                    case 0:
                    {
                        int damage;
                        // Poison never kills: with life 30 and power 50 the damage is cut to 29,
                        // leaving 1.
                        if ((damage = buffs[i][2]) >= getLife())
                        {
                            damage = getLife() - 1;
                        }
                        takeDamage(damage, false);
                        break;
                    }
                    case 1:
                        canMove = false;
                        break;
                    case 2:
                        canSkill = false;
                        break;
                    case 3:
                        canMove = false;
                        canSkill = false;
                        break;
                    case 4:
                        canCounter = false;
                        break;
                    case 5:
                        if (this == GameState.mainPlayer)
                        {
                            // playerSpeed is a global, so this has an effect only when the slowed
                            // unit is the main player; removeBuffAt puts it back to 176.
                            GameState.playerSpeed = 88;
                        }
                        break;
                    case 6:
                        canEvade = false;
                        break;
                    case 7:
                        canBlock = false;
                        break;
                    case 15:
                        // For example, attackCount 1 with a buff power of 3 becomes 3, so three
                        // volleys are fired; the buff is then removed so it multiplies only once.
                        attackCount *= buffs[i][2];
                        removeBuffs(15);
                        break;
                    case 21:
                        canRest = false;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Removes from index 0 until the table is empty; each removal moves the last row into slot 0,
     * so every buff is reached, and its status icon is removed too.
     */
    public final void clearBuffs()
    {
        while (buffCount > 0)
        {
            Effects.removeStatus(this, (byte) buffs[0][0]);
            removeBuffAt(0);
        }
    }

    /**
     * Removes every buff of types 0-7 and its icon; i is stepped back because removeBuffAt moves
     * the last row into the freed slot, and that row must also be checked.
     */
    private void clearStatusAilments()
    {
        for (int i = 0; i < buffCount; i++)
        {
            if (buffs[i][0] >= 0 && buffs[i][0] <= 7)
            {
                Effects.removeStatus(this, (byte) buffs[i][0]);
                removeBuffAt(i);
                i--;
            }
        }
    }

    /**
     * Records the slot so getAttackPower and later equipWeapon calls use that slot's damage, and
     * builds a new Equipment from the slot's stored id, tagged with the slot number.
     */
    public final Equipment selectSlot(int slot)
    {
        activeSlot = (byte) slot;
        Inventory2.getInstance();
        Equipment equipment;
        (equipment = Inventory2.createEquipment(slotIds[slot])).slot = (byte) slot;
        return equipment;
    }

    /**
     * Removes row index, which must be below buffCount, in O(1). buffCount is decremented first so
     * it points at the last row, and that row is then copied over index. Before the copy, the
     * ability flag or player speed tied to the removed type is restored.
     */
    public final void removeBuffAt(int index)
    {
        buffCount--;
        switch (buffs[index][0])
        {
            case 1:
                canMove = true;
                break;
            case 2:
                canSkill = true;
                break;
            case 3:
                canMove = true;
                canSkill = true;
                break;
            case 4:
                canCounter = true;
                break;
            case 5:
                // Removing slow resets the global player speed when this unit is the player.
                if (this == GameState.mainPlayer)
                {
                    GameState.playerSpeed = 176;
                }
                break;
            case 6:
                canEvade = true;
                break;
            case 7:
                canBlock = true;
                break;
            case 21:
                canRest = true;
                break;
            default:
                break;
        }
        new StringBuffer().append(" Huy bo Buff:").append(buffs[index][0]).toString();
        buffs[index][0] = buffs[buffCount][0];
        buffs[index][1] = buffs[buffCount][1];
        buffs[index][2] = buffs[buffCount][2];
        buffs[index][3] = buffs[buffCount][3];
    }

    /**
     * Removes items[index] by moving the last item into its place; items of units other than the
     * main player are disposed of.
     */
    public final void removeItemAt(int index)
    {
        if (this != GameState.mainPlayer)
        {
            items[index].dispose();
        }
        itemCount--;
        items[index] = items[itemCount];
        items[itemCount] = null;
    }

    /**
     * Removes every buff of the type; the i-- re-examines the row that removeBuffAt moved in.
     */
    private void removeBuffs(int type)
    {
        for (int i = 0; i < buffCount; i++)
        {
            if (buffs[i][0] == type)
            {
                removeBuffAt(i);
                i--;
            }
        }
    }

    /**
     * Removes only the first item whose typeId matches, disposing of it unless the owner is the
     * main player, and fills the gap with the last item.
     */
    private void removeItemOfType(short type)
    {
        for (int i = 0; i < itemCount; i++)
        {
            if (items[i].typeId == type)
            {
                if (this != GameState.mainPlayer)
                {
                    items[i].dispose();
                }
                items[i] = items[itemCount - 1];
                items[itemCount - 1] = null;
                itemCount--;
                return;
            }
        }
    }

    /**
     * Walks the whole array rather than shellCount entries and skips null slots.
     */
    public final void drawShells(Graphics graphics, int offsetX, int offsetY)
    {
        if (shells != null)
        {
            for (int i = 0; i < shells.length; i++)
            {
                if (shells[i] != null)
                {
                    shells[i].render(graphics, offsetX, offsetY);
                }
            }
            return;
        }
    }

    public final int[] getBuff(byte type)
    {
        for (int i = 0; i < buffCount; i++)
        {
            if (23 == buffs[i][0])
            {
                return buffs[i];
            }
        }
        return null;
    }

    /**
     * Skill attacks (mode 2) use the skill's bonus as the duration; other attacks look the effect
     * up in GameState.statusDurations.
     */
    private static int getStatusDuration(CombatUnit attacker, short effect)
    {
        if (attacker.attackMode == 2)
        {
            return attacker.skill.bonus;
        }
        return GameState.statusDurations[effect];
    }

    /**
     * Gives a per mille status chance for receiveHit: 0 against unit type 3, 1000 when forced, and
     * otherwise the attacker's weapon stat at its mainStat index, or 0 with no weapon.
     */
    public static int getEffectChance(CombatUnit attacker, CombatUnit target, boolean forced)
    {
        if (target.unitType == 3)
        {
            return 0;
        }
        if (forced)
        {
            return 1000;
        }
        if (attacker.equippedWeapon != null)
        {
            return attacker.equippedWeapon.getStatValue(attacker.equippedWeapon.mainStat);
        }
        return 0;
    }

    /**
     * Damage for one shell hit. Skill attacks scale attack power by itemDamageScale / 128; other
     * attacks first re-equip the weapon that fired the shell. Defence is entry 12, raised by buff
     * 17 and lowered by buff 5, and the power/defence ratio is clamped. For example, power 100 and
     * defence 80 give ratio 160; at level 10 with multiplier 128 that is ((15 * 160) << 2) * 128
     * >> 14 = 75, with a spread of 4 giving 71..79.
     */
    public static int computeDamage(CombatUnit attacker, CombatUnit target, Shell shell, int multiplier)
    {
        int power;
        if (attacker.attackMode == 2)
        {
            power = attacker.getAttackPower(false) * GameState.itemDamageScale[attacker.skill.typeId] >> 7;
        }
        else
        {
            new StringBuffer().append(" Bullet rang buoc tay Index:").append(shell.playerSlot).toString();
            // shell.playerSlot names the weapon that fired the shell; re-equipping it makes
            // getAttackPower and the weapon modifier match that weapon rather than the last one
            // equipped.
            if (attacker.equippedWeapon != attacker.weapons[shell.playerSlot])
            {
                attacker.equipWeapon(attacker.weapons[shell.playerSlot], true);
            }
            power = attacker.getAttackPower(true);
        }
        int defence = target.attributes[12];
        if (target.hasBuff((byte) 17))
        {
            defence += defence >> 1;
        }
        if (target.hasBuff((byte) 5))
        {
            defence -= defence >> 1;
        }
        // attack/defence ratio in 1/128 steps, kept between 0.25 and 4
        int ratio;
        // power << 7 over defence makes 128 a 1:1 ratio, so 512 is four times defence and 32 is a
        // quarter of it.
        if ((ratio = (power << 7) / defence) > 512)
        {
            ratio = 512;
        }
        else if (ratio < 32)
        {
            ratio = 32;
        }
        int damage = ((attacker.level + 5) * ratio << 2) * multiplier >> 14;
        int spread = damage >> 4;
        int result = damage + GameState.randomRange(-spread, spread);
        if (attacker.attackMode != 2 && attacker.equippedWeapon != null)
        {
            result = attacker.equippedWeapon.modifyDamage(result);
        }
        // Buff 16 on the attacker and a type 5 attacker hitting a non-type-5 target each add half.
        if (attacker.hasBuff((byte) 16))
        {
            result += result >> 1;
        }
        if (attacker.unitType == 5 && target.unitType != 5)
        {
            result += result >> 1;
        }
        if (attacker == target)
        {
            // Units that hit themselves take a quarter of the damage.
            result >>= 2;
        }
        // Shells with a modifier deal double damage when strong and half otherwise.
        if (shell.hasModifier)
        {
            if (shell.isStrong)
            {
                result <<= 1;
            }
            else
            {
                result >>= 1;
            }
        }
        if (result < 10)
        {
            // Any result below 10 is replaced by a small random value from 2 to 9, so every hit
            // deals some damage.
            result = (GameState.nextRandom() & 7) + 2;
        }
        return result;
    }

    /**
     * Only effect 0 (poison) has a power: an eighth of the unit's maxLife, so maxLife 240 gives 30
     * per tick.
     */
    private static int getStatusPower(CombatUnit unit, short effect)
    {
        if (effect == 0)
        {
            return unit.maxLife >> 3;
        }
        return 0;
    }

    /**
     * nextRandom & 0x7f gives 0..127, and the test uses <=, so the base chance of 10 succeeds on
     * 11 of 128 values; each point in entry 9 adds one more.
     */
    public static boolean rollCritical(CombatUnit unit)
    {
        int chance = 10 + unit.attributes[9];
        if ((GameState.nextRandom() & 0x7f) <= chance)
        {
            return true;
        }
        return false;
    }

    /**
     * Life is stored masked; reading and writing go through this XOR with the global key.
     */
    public final int getLife()
    {
        return encryptedLife ^ GameState.lifeXorKey;
    }

    /**
     * Type 5 units add weapon getCrit to entry 8 when useWeapon is true (entry 8 alone with no
     * weapon) and return baseDamage otherwise; all other unit types return the damage of the
     * active slot.
     */
    private int getAttackPower(boolean useWeapon)
    {
        if (unitType == 5)
        {
            if (useWeapon)
            {
                if (equippedWeapon == null)
                {
                    return attributes[8];
                }
                new StringBuffer().append("weapon.getDamage():").append(equippedWeapon.getCrit())
                        .append("   equipAndSkillData[s.ATTRIBUTE_TYPE_DAMAGE]:").append(attributes[8]).toString();
                return equippedWeapon.getCrit() + attributes[8];
            }
            return baseDamage;
        }
        if (unitType == 6)
        {
            return slotDamages[activeSlot];
        }
        return slotDamages[activeSlot];
    }

    /**
     * Sets a template unit's stats for a level. Each growth value is scaled by level / 128, so
     * baseLife 100 with lifeGrowth 256 at level 10 gives 100 + 20 = 120 life. Resistances go in
     * attributes 20-27 and defence in 12, and the four slots get their ids, damage and effect
     * data.
     */
    public final void init(UnitTemplate template, short newLevel)
    {
        typeId = template.getTypeId();
        name = template.name;
        this.level = newLevel;
        setLife(template.baseLife + (template.lifeGrowth * this.level >> 7));
        // maxLife starts equal to the new life, so the unit begins at full health.
        maxLife = getLife();
        attributes = new short[32];
        attributes[20] = (short) (template.poisonResist * this.level >> 7);
        attributes[21] = (short) (template.rootResist * this.level >> 7);
        attributes[22] = (short) (template.silenceResist * this.level >> 7);
        attributes[23] = (short) (template.stunResist * this.level >> 7);
        attributes[24] = (short) (template.disarmResist * this.level >> 7);
        attributes[25] = (short) (template.slowResist * this.level >> 7);
        attributes[26] = (short) (template.evadeBreakResist * this.level >> 7);
        attributes[27] = (short) (template.blockBreakResist * this.level >> 7);
        attributes[12] = (short) (template.baseDefence + (template.defenceGrowth * this.level >> 7));
        slotIds = new int[4];
        slotIds[0] = template.slot0Id;
        slotIds[1] = template.slot1Id;
        slotIds[2] = template.slot2Id;
        slotIds[3] = template.slot3Id;
        slotDamages = new short[12];
        slotDamages[0] = (short) (template.baseDamage + (template.slot0DamageGrowth * this.level >> 7));
        slotDamages[1] = (short) (template.baseDamage + (template.slot1DamageGrowth * this.level >> 7));
        slotDamages[2] = (short) (template.baseDamage + (template.slot2DamageGrowth * this.level >> 7));
        slotDamages[3] = (short) (template.baseDamage + (template.slot3DamageGrowth * this.level >> 7));
        slotDamages[4] = (short) template.slot0Effect;
        if (template.slot0Effect >= 0)
        {
            slotDamages[8] = (short) (template.slot0EffectBase + (template.slot0EffectGrowth * this.level >> 7));
        }
        slotDamages[5] = (short) template.slot1Effect;
        if (template.slot1Effect >= 0)
        {
            slotDamages[9] = (short) (template.slot1EffectBase + (template.slot1EffectGrowth * this.level >> 7));
        }
        slotDamages[6] = (short) template.slot2Effect;
        if (template.slot2Effect >= 0)
        {
            slotDamages[10] = (short) (template.slot2EffectBase + (template.slot2EffectGrowth * this.level >> 7));
        }
        slotDamages[7] = (short) template.slot3Effect;
        if (template.slot3Effect >= 0)
        {
            slotDamages[11] = (short) (template.slot3EffectBase + (template.slot3EffectGrowth * this.level >> 7));
        }
    }

    /**
     * Reads the player's save data: 32 attribute shorts, life, base HP/AP/DP and level. It then
     * derives skill, energy, maxLife, damage and defence, adding the last two to attributes 8 and
     * 12. An I/O error is printed and leaves the unit only partly loaded.
     */
    public final void loadPlayer(DataInputStream stream)
    {
        try
        {
            unitType = 5;
            attributes = new short[32];
            for (int i = 0; i < 32; i++)
            {
                attributes[i] = GameState.readShort(stream);
                new StringBuffer().append("i = ").append(i).append("  equipAndSkillData[i] = ").append(attributes[i])
                        .toString();
            }
            // The read value goes through setLife, which masks it, so it ends up as the plain life
            // value.
            encryptedLife = GameState.readInt(stream);
            setLife(encryptedLife);
            baseHP = GameState.readShort(stream);
            baseAP = GameState.readShort(stream);
            baseDP = GameState.readShort(stream);
            level = GameState.readShort(stream);
            maxSkill = (byte) (attributes[14] + 3);
            maxEnergy = (short) (attributes[13] + 500);
            energy = maxEnergy;
            // For example, attributes 11 and 17 at 0, baseHP 10 and level 5 give 192 + 20 + 40 =
            // 252.
            maxLife = attributes[11] + 192 + (baseHP + attributes[17] << 1) + 8 * level;
            // baseAP 20 at level 10 gives 48 + 40 + 20 = 108, which the cap below turns into 80 +
            // (28 >> 2) = 87.
            baseDamage = 48 + (baseAP + attributes[18] << 1) + 2 * level;
            // growth above 80 is quartered
            if (baseDamage > 80)
            {
                baseDamage = 80 + (baseDamage - 80 >> 2);
            }
            attributes[8] += baseDamage;
            new StringBuffer().append("unitBaseDamage:").append(baseDamage)
                    .append("   equipAndSkillData[s.ATTRIBUTE_TYPE_DAMAGE]:").append(attributes[8]).toString();
            // Defence follows the same formula and cap as damage, using baseDP and attribute 19.
            baseDefence = 48 + (baseDP + attributes[19] << 1) + 2 * level;
            if (baseDefence > 80)
            {
                baseDefence = 80 + (baseDefence - 80 >> 2);
            }
            attributes[12] += baseDefence;
            new StringBuffer().append("unitBaseDefence:").append(baseDefence)
                    .append("   equipAndSkillData[s.ATTRIBUTE_TYPE_DEFENCE]").append(attributes[12]).toString();
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    // a buff of type 18 turns incoming damage into healing for a limited number of hits
    private boolean absorbAsHeal(int amount)
    {
        // Only the first buff 18 is used, and its power slot counts the remaining absorbed hits;
        // the buff and its icon are removed when the count reaches zero.
        for (int i = 0; i < buffCount; i++)
        {
            if (buffs[i][0] == 18)
            {
                heal(amount);
                Effects.spawn((byte) 23, this, (byte) 0, 0, 0, new StringBuffer().append("+").append(amount).toString(), amount, 1,
                        (byte) 1);
                Effects.spawn((byte) 10, this, (byte) 1, 0, 0, null, 0, 1, (byte) 0);
                buffs[i][2]--;
                if (buffs[i][2] == 0)
                {
                    removeBuffAt(i);
                    Effects.removeStatus(this, (byte) 18);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan of the buff table; true when any row has the type.
     */
    public final boolean hasBuff(byte type)
    {
        for (int i = 0; i < buffCount; i++)
        {
            if (type == buffs[i][0])
            {
                return true;
            }
        }
        return false;
    }

    /**
     * With apply false, only the weapon id is recorded in GameState.selectedWeaponId. With apply
     * true, the weapon becomes equippedWeapon and its WeaponData is copied into the fields
     * fireWeapon uses. Player units (type 5) also show the weapon on sprite part 4, and types 0
     * and 3 switch activeSlot to the weapon's slot.
     */
    public final void equipWeapon(Equipment weapon, boolean apply)
    {
        if (unitType == 5)
        {
            GameState.tempPoint[0] = weapon.typeCode;
            GameState.tempPoint[1] = weapon.iconIndex;
            setSpritePart(4, GameState.tempPoint);
        }
        if (unitType == 3 || unitType == 0)
        {
            activeSlot = weapon.slot;
        }
        if (apply)
        {
            equippedWeapon = weapon;
            WeaponData data = equippedWeapon.getWeaponData();
            weaponScale = data.scale << 7;
            attackMode = data.attackMode;
            int reach = equippedWeapon.getAttack() + attributes[10];
            int range;
            switch (equippedWeapon.category)
            {
                case 8:
                    range = equippedWeapon.getAttack();
                    break;
                default:
                    // For example, attack 7 plus a bonus of 4 gives 11, which is clamped to 9; the
                    // lower limit is 1.
                    range = reach > 9 ? 9 : reach < 1 ? 1 : reach;
                    break;
            }
            moveRange = (byte) range;
            bulletCount = data.bulletCount;
            priority = data.priority;
            layer = data.layer;
            isMirrored = data.mirrored;
            spriteId = data.spriteId;
            auraIdA = data.auraId;
            attackRange = (short) data.attackRange;
            defenseBonus = data.defenseBonus;
            attackSpeed = data.attackSpeed;
            auraIdB = (short) data.secondAuraId;
            stunTimer = (byte) data.stunTime;
            weaponMainStat = equippedWeapon.mainStat;
            return;
        }
        GameState.selectedWeaponId = weapon.id;
    }

    /**
     * With apply false this only previews: it records the item id and returns false for the first
     * item group and true otherwise. With apply true it stores the item, taking it from the
     * inventory when used by the main player. The first group sets stunTimer to 10, removes items
     * of types 15, 16, 23 and 24, swaps sprite part 4 and returns false. Types 15, 16, 23 and 24
     * replace an item of the same type, 17, 18 and 20-22 stack, and any other type is not stored.
     */
    public final boolean useItem(Item2 item, boolean apply)
    {
        boolean result = true;
        if (apply)
        {
            // The items array is created only here, with room for 10.
            if (items == null)
            {
                items = new Item2[10];
            }
            if (this == GameState.mainPlayer)
            {
                Inventory2.getInstance().consumeItem(item);
            }
            switch (item.typeId)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 19:
                    stunTimer = 10;
                    removeItemOfType((short) 16);
                    removeItemOfType((short) 15);
                    removeItemOfType((short) 23);
                    removeItemOfType((short) 24);
                    items[itemCount] = item;
                    itemCount++;
                    result = false;
                    GameState.tempPoint[0] = 108;
                    GameState.tempPoint[1] = 15;
                    setSpritePart(4, GameState.tempPoint);
                    return result;
                case 15:
                case 16:
                case 23:
                case 24:
                    removeItemOfType(item.typeId);
                    break;
                case 17:
                case 18:
                case 20:
                case 21:
                case 22:
                    break;
                default:
                    return result;
            }
            items[itemCount] = item;
            itemCount++;
        }
        else
        {
            GameState.selectedItemId = item.id;
            switch (item.typeId)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 19:
                    result = false;
                    GameState.tempPoint[0] = 108;
                    GameState.tempPoint[1] = 15;
                    setSpritePart(4, GameState.tempPoint);
                    break;
                case 15:
                case 16:
                    result = true;
                    break;
                case 17:
                case 18:
                case 20:
                case 22:
                    result = true;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Masks value with the current global key so getLife can decode it.
     */
    public final void setLife(int value)
    {
        encryptedLife = value ^ GameState.lifeXorKey;
    }

    /**
     * Masks with the given key instead of the global one; getLife decodes with
     * GameState.lifeXorKey, so the two match only when the keys are equal.
     */
    public final void setLifeRaw(int value, int key)
    {
        encryptedLife = value ^ key;
    }

    /**
     * Changes the unit's state. The animation follows the new state unless animation 5, 6 or 8 is
     * playing; state 8 maps to animation 6 and state 27 keeps the current animation. The rest runs
     * only when the state really changes: it clears falling and then applies per-state velocity
     * and flag resets.
     */
    public final void setState(byte newState)
    {
        int animation;
        if ((animation = getAnimation()) != 5 && animation != 8 && animation != 6)
        {
            if (newState == 8)
            {
                setAnimation(6);
            }
            else if (newState != 27)
            {
                setAnimation(newState);
            }
        }
        if (this.state != newState)
        {
            this.state = newState;
            falling = false;
            switch (this.state)
            {
                case 0:
                    velX = 0;
                    velY = 0;
                    return;
                case 1:
                    velY = 0;
                    return;
                case 2:
                {
                    // State 2 is the only state that turns falling on, so update adds gravity only
                    // while the unit is in this state.
                    idleTicks = 0;
                    falling = true;
                    if (Battle.getInstance().rules.playerMode == 4 || Battle.getInstance().rules.enemyMode == 4)
                    {
                        inCombat = false;
                    }
                    // Sets followPlayer when the main player enters state 2 while the camera
                    // targets it.
                    if (GameState.camera != null && GameState.camera.target == GameState.mainPlayer && this == GameState.mainPlayer)
                    {
                        GameState.followPlayer = true;
                    }
                    if (GameState.battlePhase == 1 && !isLocked)
                    {
                        velX = 0;
                        return;
                    }
                    break;
                }
                case 3:
                    velX = 0;
                    velY = 0;
                    isLocked = false;
                    return;
                case 4:
                    velY = 0;
                    isLocked = false;
                    return;
                case 5:
                    if (Battle.getInstance().rules.playerMode != 4 && Battle.getInstance().rules.enemyMode != 4)
                    {
                        break;
                    }
                    inCombat = false;
                    return;
                case 6:
                    return;
                case 8:
                    velX = 0;
                    // Entering state 8 drops life to exactly zero through reduceLife, which also
                    // updates the life bar and cancels attacks.
                    reduceLife(getLife());
                    inCombat = false;
                    clearStatusAilments();
                    if (getAnimation() != 8 && getAnimation() != 5)
                    {
                        setAnimation(6);
                        return;
                    }
                    break;
                case 9:
                    return;
                case 10:
                    return;
                case 11:
                    return;
                case 12:
                    return;
                case 13:
                    return;
                case 14:
                    return;
                case 15:
                    return;
                case 16:
                    return;
                case 17:
                    return;
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                    return;
                case 27:
                    restTicks = 0;
                    // State 27 pushes the unit 512 units in the direction given by facing and
                    // resets the rest timer, which update counts up to maxRestTime.
                    if (facing == 1)
                    {
                        velX = 512;
                        return;
                    }
                    velX = -512;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Subtracts the damage and shows the amount as a floating "-n" number, using effect 22 for
     * critical hits and 21 otherwise.
     */
    private void takeDamage(int amount, boolean critical)
    {
        reduceLife(amount);
        if (inCombat)
        {
            new StringBuffer().append(name).append(" Trong vi tri so 1 van co the tan cong sau khi bi danh").toString();
        }
        if (critical)
        {
            Effects.spawn((byte) 22, this, (byte) 0, 0, 0, new StringBuffer().append("-").append(amount).toString(), amount, 1, (byte) 1);
            return;
        }
        Effects.spawn((byte) 21, this, (byte) 0, 0, 0, new StringBuffer().append("-").append(amount).toString(), amount, 1, (byte) 1);
    }

    /**
     * Caps the loss at the current life so life never goes negative. It cancels pending attacks,
     * plays animation 5 and drops attack states to 3 unless the unit is already dead, then
     * refreshes the bar.
     */
    private void reduceLife(int amount)
    {
        if (Battle.getInstance().rules.playerMode == 4 || Battle.getInstance().rules.enemyMode == 4)
        {
            inCombat = false;
        }
        if (amount > getLife())
        {
            amount = getLife();
        }
        attackCount = 0;
        setLife(getLife() - amount);
        if (state != 8)
        {
            setAnimation(5);
            if (state == 7 || state >= 18 && state <= 26)
            {
                setState((byte) 3);
            }
        }
        updateLifeBar();
    }

    /**
     * Scales life to the bar width: life 60 of 120 with width 40 gives 20. maxLife must be set
     * before this is called.
     */
    public final void updateLifeBar()
    {
        lifePercent = (short) (getLife() * GameState.lifeBarWidth / maxLife);
    }

    /**
     * Scales energy the same way to the energy bar width.
     */
    public final void updateEnergyBar()
    {
        energyPercent = (short) (energy * GameState.energyBarWidth / maxEnergy);
    }

    /**
     * Per-tick step. It saves the last position, turns the unit toward its horizontal velocity
     * unless it is in state 27, then moves it by its velocity. Battle phase 0 is free movement,
     * switching between standing, walking and falling states. Phase 1 is battle, where the current
     * animation decides whether the unit attacks, recovers or finishes dying, and state 27 counts
     * down its rest time.
     */
    public final void update()
    {
        lastX = posX;
        lastY = posY;
        if (state != 27)
        {
            if (velX > 0)
            {
                setFacing((byte) 1);
            }
            else if (velX < 0)
            {
                setFacing((byte) 0);
            }
        }
        switch (GameState.battlePhase)
        {
            case 0:
                posX += velX;
                posY += velY;
                lastDeltaX = velX;
                lastDeltaY = velY;
                if (velX != 0)
                {
                    if (state == 0)
                    {
                        setState((byte) 1);
                    }
                    if (velX > 0)
                    {
                        setFacing((byte) 1);
                    }
                    else if (velX < 0)
                    {
                        setFacing((byte) 0);
                    }
                }
                else if (state == 1)
                {
                    setState((byte) 0);
                }
                if (velY != 0 && state != 2)
                {
                    setState((byte) 2);
                }
                if (falling)
                {
                    // Gravity adds to velY each falling tick, up to 2048 (16 pixels) per tick.
                    velY += GameState.gravity;
                    if (velY > 2048)
                    {
                        velY = 2048;
                    }
                }
                animate();
                return;
            case 1:
                posX += velX;
                posY += velY;
                lastDeltaX = velX;
                lastDeltaY = velY;
                // Stun (3) or silence (2) stops an attack in progress.
                if (hasBuff((byte) 3) || hasBuff((byte) 2))
                {
                    inCombat = false;
                }
                if (falling)
                {
                    velY += GameState.gravity;
                    if (velY > 2048)
                    {
                        velY = 2048;
                    }
                }
                // A stunned unit skips all animation handling, so its frames freeze, unless it is
                // dead.
                if (!hasBuff((byte) 3) || state == 8)
                {
                    switch (getAnimation())
                    {
                        case 2:
                            idleTicks++;
                            if (!isLocked)
                            {
                                velX = 0;
                            }
                            animate();
                            break;
                        case 3:
                            animate();
                            break;
                        case 4:
                            if (velX == 0)
                            {
                                setState((byte) 3);
                            }
                            animate();
                            break;
                        case 5:
                            // When animation 5 ends, the unit goes back to the animation of its
                            // state; dead units go to 6 and units in state 27 to 3.
                            switch (state)
                            {
                                case 0:
                                    if (isAnimationFinished())
                                    {
                                        setAnimation(state);
                                    }
                                    break;
                                case 2:
                                    if (isAnimationFinished())
                                    {
                                        setAnimation(state);
                                    }
                                    break;
                                case 8:
                                    if (isAnimationFinished())
                                    {
                                        setAnimation(6);
                                    }
                                    break;
                                case 27:
                                    if (isAnimationFinished())
                                    {
                                        setAnimation(3);
                                    }
                                    break;
                                default:
                                    if (isAnimationFinished())
                                    {
                                        setAnimation(state);
                                    }
                                    break;
                            }
                            break;
                        case 6:
                            if (isAnimationFinished())
                            {
                                // Once animation 6 ends, player units return to their state's
                                // animation and other units have canRest cleared.
                                if (unitType == 5)
                                {
                                    setAnimation(state);
                                    break;
                                }
                                canRest = false;
                            }
                            break;
                        case 7:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                            // animationFinished holds the result of the previous tick, so the end
                            // of the attack is handled one tick after the last frame. The unit
                            // then returns to state 3, or restarts the attack animation while
                            // inCombat is still true.
                            if (this.animationFinished)
                            {
                                if (!inCombat)
                                {
                                    setState((byte) 3);
                                }
                                else
                                {
                                    setAnimation(getAnimation(), 0);
                                }
                            }
                            else
                            {
                                this.animationFinished = false;
                                switch (unitType)
                                {
                                    case 0:
                                    case 3:
                                        // Types 0 and 3 equip and fire every weapon on each tick
                                        // when the action frame is positive, each volley using one
                                        // of attackCount.
                                        if (getActionFrame() > 0 && inCombat)
                                        {
                                            for (int i = 0; i < weaponCount; i++)
                                            {
                                                equipWeapon(weapons[i], true);
                                                fireWeapon(i);
                                            }
                                        }
                                        break;
                                    case 5:
                                    {
                                        // The player fires weapon 0 on frame 4. When turnEnded is
                                        // set, the equipped weapon is used up in the inventory
                                        // once and the flag is cleared.
                                        if (frameIndex == 4)
                                        {
                                            if (weapons != null)
                                            {
                                                if (weapons[0] != null)
                                                {
                                                    equipWeapon(weapons[0], true);
                                                }
                                                if (this == GameState.mainPlayer && GameState.mainPlayer.turnEnded)
                                                {
                                                    GameState.mainPlayer.turnEnded = false;
                                                    Inventory2.getInstance().consumeEquipment(equippedWeapon);
                                                }
                                            }
                                            fireWeapon(0);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            this.animationFinished = isAnimationFinished();
                            break;
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                            animate();
                            break;
                        default:
                            animate();
                            break;
                    }
                }
                // restTicks starts at 0 when state 27 is entered, so the unit rests for
                // maxRestTime ticks before returning to state 3.
                if (state == 27)
                {
                    restTicks++;
                    if (restTicks >= maxRestTime)
                    {
                        setState((byte) 3);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * First releases the shells array when it holds no live entries and the unit is not attacking.
     * Otherwise each shell is updated, and an exploded one is replaced by the last entry; i is
     * stepped back so the moved shell is updated in the same pass.
     */
    public final void updateShells()
    {
        if (shells != null)
        {
            int anyActive = 0;
            for (int i = 0; i < shellCount; i++)
            {
                if (shells[i] != null)
                {
                    anyActive = 1;
                    break;
                }
            }
            if (anyActive == 0 && !inCombat)
            {
                shells = null;
            }
        }
        if (shells != null)
        {
            for (int i = 0; i < shellCount; i++)
            {
                if (shells[i] != null)
                {
                    shells[i].update();
                    if (shells[i].exploded)
                    {
                        shells[i] = shells[shellCount - 1];
                        shells[shellCount - 1] = null;
                        shellCount--;
                        i--;
                    }
                }
            }
            return;
        }
    }

    /**
     * Takes 18 energy per call with a floor of 0 and returns false only once energy is already
     * empty, so 500 energy allows 28 successful calls.
     */
    public final boolean drainEnergy()
    {
        if (energy > 0)
        {
            energy -= 18;
            if (energy < 0)
            {
                energy = 0;
            }
            updateEnergyBar();
            return true;
        }
        return false;
    }
}
