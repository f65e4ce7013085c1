/*
 * Simulates one projectile on a tile map, with positions and velocities in 1/128-pixel fixed
 * point. A factory places it at the firing unit's muzzle and copies that unit's shell settings.
 * Each tick, update() runs eight sub-steps. In each sub-step it tests enemy shields, then unit hit
 * boxes, then the map, acts on the resulting code and calls move(). On the last sub-step, move()
 * adds gravity and wind and runs type-specific behaviour: splitting, lock-on, carrying the owner,
 * or chasing shells. A hit switches state to step, after which update() applies scorching, blast
 * damage or landing, and move() sets exploded once the animation ends.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Behaviour is chosen by shellType and mode. Several methods share GameState.buffer as scratch
 * space, so a value read from it is only valid until the next getBox, getPoint or getBodyBox call.
 */
public final class Shell extends Entity  {
	
	/**
	 * Flight direction in degrees. setState uses it to pick the rotation animation, and the type 9
	 * chase logic steers by it.
	 */
	private int angle;
	/**
	 * Offset added to the origin in move() to give the tested and drawn position; move() itself
	 * never writes these.
	 */
	public int offsetY;
	public int offsetX;
	/**
	 * Path point before the offset, in 1/128 pixels. move() advances it by one eighth of the
	 * velocity per sub-step.
	 */
	public int originY;
	public int originX;

	/**
	 * Stays false until the shell has once been outside its owner's hit box. Until then
	 * checkPlayerHit ignores the owner, so a shell does not hit the unit that fired it.
	 */
	private boolean ownerDeparted;
	/**
	 * When false, applyBlastDamage skips every unit on the owner's warTeam.
	 */
	private boolean friendlyFireAllowed;
	/**
	 * When false, contact tests skip units on the owner's warTeam; the type 5 item shells with
	 * typeId 9 to 12 ignore this flag.
	 */
	private boolean friendlyFire;
	/**
	 * Set when the shell touches an enemy shield; once set, shields are not tested again for this
	 * shell.
	 */
	public boolean hitTarget;
	/**
	 * Set when a type 3 or type 9 shell has picked a target. It also changes how checkMapCollision
	 * treats tile 9.
	 */
	private boolean locked;
	/**
	 * False only for the first map test of a type 6 shell. checkMapCollision reads it as
	 * canDeflect and then sets it, so the first collision returns the owner to its anchor while
	 * later ones step back one sub-step.
	 */
	private boolean stuck;
	/**
	 * Ticks counted by move(). Types 2 and 4 reset it on each rising tick, so it measures time
	 * since the shell started falling.
	 */
	private int airTime;
	private int serial;
	/**
	 * Half-width of the square search box for lock-on, in 1/128 pixels; it comes from the
	 * creator's weaponScale, and type 9 overrides it with 12800 (100 pixels).
	 */
	private int sightRange;
	/**
	 * Type codes used below: 2 and 4 split after falling, 3 locks onto a unit, 5 is an item shell,
	 * 6 carries its owner, 7 bounces and is drawn as a circle, 8 starts a barrage on impact, 9
	 * chases enemy shells.
	 */
	public byte shellType = 1;
	/**
	 * Set when the shell is finished: it left the map, hit a shield of kind 0, split into
	 * sub-shells, or played out its explosion animation.
	 */
	public boolean exploded = false;
	private CombatUnit owner;

	/** State entered when the shell hits something. */
	public int step;
	/**
	 * Passed to GameState.hitShield when the shell strikes a shield. Sub-shells get 1.
	 */
	private byte power;
	/**
	 * From the creator's attackRange. It is the half-width, in pixels, of sub-shell scatter and
	 * the pixel width of a type 8 barrage.
	 */
	private int range;
	public int delay;
	/**
	 * Index into owner.weapons for knockback and re-equipping; falling item shells use -1, so
	 * knockback lookup is skipped for them.
	 */
	public byte playerSlot;
	/**
	 * Weapon stat code passed to receiveHit. -1 means a hit with no effect chance, 0 to 7 carry an
	 * effect chance, and any other value deals no damage.
	 */
	private byte weaponType;
	/**
	 * Alternates between the even and odd trail frames as render draws each trail point.
	 */
	private boolean trailToggle;
	private byte trailLength = 0;
	/**
	 * Passed straight to trailSprite.drawFrame for every trail point.
	 */
	private short trailSize;
	/**
	 * Ring of the last trailLength positions; trailIndex is the next slot to overwrite, so
	 * trailIndex - 1 holds the newest point.
	 */
	private int[][] trail;
	private int trailIndex;
	private boolean hasTrail = false;
	/** 1 and 2 add extra motion each tick; 3 and 4 ignore gravity and wind. */
	public int mode;
	
	/**
	 * Number of sub-shells created by spawnSubShells; type 8 also passes it to the barrage
	 * launcher.
	 */
	public int subCount;
	/**
	 * Set by buff 22 on the creator. A homing shell that enters an enemy shield only marks
	 * hitTarget and flies on, instead of being stopped or reflected.
	 */
	public boolean homing;
	/**
	 * Required before type 2 and 4 shells split and before type 3 shells search for a target.
	 */
	public boolean armed;
	/**
	 * When true, shield tests are skipped entirely.
	 */
	public boolean inert;
	/**
	 * Type 9 chase speed in pixels per tick. It starts at the flight speed but at least 20, and
	 * grows by 1 per tick up to 30.
	 */
	private int curSpeed;
	/**
	 * Unit chosen by type 3 lock-on, or enemy shell chosen by type 9; cleared when a type 9 target
	 * stops flying.
	 */
	private Entity target;
	public boolean active;
	/** Each tick is split into 1 << SHIFT sub-steps. */
	private static int SHIFT = 3;
	public Item2 weapon;
	/** 0 flying, 1 hit, 2 explode, 3 reflect, 4 bounce horizontally. */
	private byte actionResult;

	/**
	 * Builds a falling item shell. After copying position, velocity and trail, it picks the
	 * explosion state from weapon.typeId: ids 0 to 7 map to states 10 to 17, ids 9 to 14 map to
	 * 18, and any other id keeps the creator's stunTimer. For example, typeId 3 gives step 13.
	 */
	private Shell(CombatUnit creater, Icon weaponIcon, int originX,
			int originY, int speedX, int speedY, int angle, boolean hasTrail,
			int trailLength, Item2 weapon) {
		super(weaponIcon, 0);
		this.trailSize = 0;
		trail = null;
		trailIndex = 0;
		armed = false;
		locked = false;
		airTime = 0;
		subCount = 0;
		sightRange = 0;
		power = 0;
		weaponType = 0;
		owner = null;
		homing = false;
		hitTarget = false;
		target = null;
		curSpeed = 0;
		inert = false;
		this.angle = 0;
		step = 1;
		this.originX = 0;
		this.originY = 0;
		active = true;
		mode = 0;
		offsetX = 0;
		offsetY = 0;
		delay = 0;
		stuck = false;
		friendlyFire = true;
		friendlyFireAllowed = true;
		ownerDeparted = false;
		trailToggle = true;
		frame = 0;
		actionResult = 0;
		// Only the generic shell icon gets a layer, frame 85 of the shell sheet; other icons are
		// used as given.
		if (weaponIcon == GameState.shellIcon) {
			setLayer(0, GameState.shellSheet, 85);
		}
		owner = creater;
		this.originX = originX;
		this.originY = originY;
		posX = this.originX;
		posY = this.originY;
		// Until move() records the first sub-step, lastX and lastY hold the owner's position
		// rather than the shell's.
		lastX = owner.posX;
		lastY = owner.posY;
		velX = speedX;
		velY = speedY;
		this.angle = angle;
		this.hasTrail = hasTrail;
		this.trailLength = (byte) trailLength;
		step = creater.stunTimer;
		if (hasTrail) {
			startTrail();
		}
		this.weapon = weapon;
		switch (weapon.typeId) {
		case 0:
			step = 10;
			break;
		case 1:
			step = 11;
			break;
		case 2:
			step = 12;
			break;
		case 3:
			step = 13;
			break;
		case 4:
			step = 14;
			break;
		case 5:
			step = 15;
			break;
		case 6:
			step = 16;
			break;
		case 7:
			step = 17;
			break;
		case 9:
			step = 18;
			break;
		case 10:
			step = 18;
			break;
		case 11:
			step = 18;
			break;
		case 12:
			step = 18;
			break;
		case 13:
			step = 18;
			break;
		case 14:
			step = 18;
			break;
		default:
			break;
		}
		// State 0 is flight; calling setState here aligns the rotation frame with the starting
		// velocity.
		setState((byte) 0);
	}

	/**
	 * Builds a regular shell from a sheet frame id. Mode and active come from the caller, and
	 * sightRange comes from the creator's weaponScale.
	 */
	private Shell(CombatUnit creater, int weaponIconID,
			int originX, int originY, int speedX, int speedY, int angle,
			boolean hasTrail, int trailSize, int trailLength, int mode,
			boolean active) {
		this.trailSize = 0;
		trail = null;
		trailIndex = 0;
		armed = false;
		locked = false;
		airTime = 0;
		subCount = 0;
		sightRange = 0;
		power = 0;
		weaponType = 0;
		owner = null;
		homing = false;
		hitTarget = false;
		target = null;
		curSpeed = 0;
		inert = false;
		this.angle = 0;
		step = 1;
		this.originX = 0;
		this.originY = 0;
		this.active = true;
		this.mode = 0;
		offsetX = 0;
		offsetY = 0;
		delay = 0;
		stuck = false;
		friendlyFire = true;
		friendlyFireAllowed = true;
		ownerDeparted = false;
		trailToggle = true;
		frame = 0;
		actionResult = 0;
		// Frame type 0 means the shell is drawn from three consecutive sheet frames stacked as
		// layers; otherwise a single frame is layered on the shared shell icon.
		if (GameState.shellSheet.getFrameType(weaponIconID) == 0) {
			setIcon(GameState.layeredShellIcon, 0);
			setLayer(0, GameState.shellSheet, weaponIconID);
			setLayer(1, GameState.shellSheet, weaponIconID + 1);
			setLayer(2, GameState.shellSheet, weaponIconID + 2);
		} else {
			loadIcon(GameState.shellIcon, 0, true);
			setLayer(0, GameState.shellSheet, weaponIconID);
		}
		this.owner = creater;
		sightRange = creater.weaponScale;
		this.originX = originX;
		this.originY = originY;
		posX = this.originX;
		posY = this.originY;
		lastX = this.owner.posX;
		lastY = this.owner.posY;
		velX = speedX;
		velY = speedY;
		this.angle = angle;
		this.hasTrail = hasTrail;
		this.trailLength = (byte) trailLength;
		this.mode = mode;
		this.active = active;
		// Must be set before startTrail so the trail is drawn with the requested size.
		this.trailSize = (short) trailSize;
		if (hasTrail) {
			startTrail();
		}
		setState((byte) 0);
	}

	/**
	 * Sets only the same field defaults as the other constructors; no owner, icon, position or
	 * trail is attached.
	 */
	public Shell() {
		trailSize = 0;
		trail = null;
		trailIndex = 0;
		armed = false;
		locked = false;
		airTime = 0;
		subCount = 0;
		sightRange = 0;
		power = 0;
		weaponType = 0;
		owner = null;
		homing = false;
		hitTarget = false;
		target = null;
		curSpeed = 0;
		inert = false;
		angle = 0;
		step = 1;
		originX = 0;
		originY = 0;
		active = true;
		mode = 0;
		offsetX = 0;
		offsetY = 0;
		delay = 0;
		stuck = false;
		friendlyFire = true;
		friendlyFireAllowed = true;
		ownerDeparted = false;
		trailToggle = true;
		frame = 0;
		actionResult = 0;
	}
	
	/**
	 * Returns true only when both vectors lie in the same quadrant and the first has a larger
	 * squared-sine share than the second (quadrants 1 and 3), or a smaller one (quadrants 2 and
	 * 4). Each share is y² divided by the squared length shifted right by 7, so it runs from 0 to
	 * about 128. Example: (128,1280) against (1280,128) gives 126 against 1 in quadrant 1, so the
	 * result is true.
	 */
	private static boolean isOutsideAngle(int x1, int y1, int x2, int y2) {
		int quadrant1 = 0;
		int quadrant2 = 0;

		if (x1 > 0 && y1 > 0) {
			quadrant1 = 1;
		} else if (x1 <= 0 && y1 > 0) {
			quadrant1 = 2;
		} else if (x1 <= 0 && y1 <= 0) {
			quadrant1 = 3;
		} else if (x1 > 0 && y1 <= 0) {
			quadrant1 = 4;
		}

		if (x2 > 0 && y2 > 0) {
			quadrant2 = 1;
		} else if (x2 <= 0 && y2 > 0) {
			quadrant2 = 2;
		} else if (x2 <= 0 && y2 <= 0) {
			quadrant2 = 3;
		} else if (x2 > 0 && y2 <= 0) {
			quadrant2 = 4;
		}

		// Vectors in different quadrants are handled by the caller's quadrant logic, so this test
		// answers false for them.
		if (quadrant1 != quadrant2) {
			return false;
		}
		int targetDistToPlayer = (x1 * x1 + y1 * y1) >> 7;
		int curShiftDistToPlayer = (x2 * x2 + y2 * y2) >> 7;
		switch (quadrant1) {
		case 1:
			if ((y1 * y1) / targetDistToPlayer <= (y2 * y2)
					/ curShiftDistToPlayer) {
				return false;
			}
			return true;
		case 2:
			if ((y1 * y1) / targetDistToPlayer >= (y2 * y2)
					/ curShiftDistToPlayer) {
				return false;
			}
			return true;
		case 3:
			if ((y1 * y1) / targetDistToPlayer <= (y2 * y2)
					/ curShiftDistToPlayer) {
				return false;
			}
			return true;
		case 4:
			if ((y1 * y1) / targetDistToPlayer >= (y2 * y2)
					/ curShiftDistToPlayer) {
				return false;
			}
			return true;
		}
		return false;

	}

	/**
	 * Creates a regular shell and gives it a new serial from the global counter. When fired is
	 * true, unit types 0, 3 and 7 start at the unit's point 0 in frame 1. Types 5 and 6 also push
	 * the start 20 pixels along the angle. Other unit types keep the given origin. It then
	 * overwrites step and copies power, range, weapon stat and slot from the creator.
	 */
	public static Shell spawnShell(CombatUnit creater, int weaponIconID,
			int originX, int originY, int speedX, int speedY, int angle,
			boolean hasTrail, int trailSize, int trailLength, int mode,
			boolean active, boolean fired, int playerSlot) {
		GameState.shellCounter++;
		new StringBuffer().append(creater.name)
				.append(" trong")
				.append(originX >> 7)
				.append(",")
				.append(originY >> 7)
				.append("Tao vo")
				.append(GameState.shellCounter).toString();
		// start from the creator's muzzle
		if (fired) {
			switch (creater.unitType) {
			case 0:
			case 3:
			case 7:
				// getPoint fills buffer[0..1] with a pixel offset from the unit's position. The
				// sum is shifted left by 7 to return to 1/128 units.
				creater.getPoint(0, 1, GameState.buffer);
				int tempSiteX = creater.posX >> 7;
				int tempSiteY = creater.posY >> 7;
				tempSiteX = GameState.buffer[0] + tempSiteX;
				tempSiteY = GameState.buffer[1] + tempSiteY;
				originX = tempSiteX << 7;
				originY = tempSiteY << 7;
				break;
			case 5:
			case 6:
				creater.getPoint(0, 1, GameState.buffer);
				tempSiteX = creater.posX >> 7;
				tempSiteY = creater.posY >> 7;
				tempSiteX = GameState.buffer[0] + tempSiteX;
				tempSiteY = GameState.buffer[1] + tempSiteY;

				// cos and sin are scaled so that a shift right by 14 gives a unit factor, which
				// the bounce code relies on. On that scale, 20 * cos >> 7 is 20 pixels in 1/128
				// units.
				tempSiteX = (tempSiteX << 7) + ((20 * GameState.cos(angle)) >> 7);
				tempSiteY = (tempSiteY << 7) + ((20 * GameState.sin(angle)) >> 7);

				originX = tempSiteX;
				originY = tempSiteY;
				break;
			}
		}
		Shell shell = new Shell(creater, weaponIconID, originX, originY,
				speedX, speedY, angle, hasTrail, trailSize, trailLength, mode,
				active);
		shell.serial = GameState.shellCounter;
		// copy the creator's shell settings
		shell.step = creater.stunTimer;
		shell.power = creater.power;
		shell.range = creater.attackRange;
		shell.weaponType = creater.weaponMainStat;
		shell.playerSlot = (byte) playerSlot;
		// Buff 22 makes the shell pass through enemy shields; see the shield test in update().
		if (creater.hasBuff((byte) 22)) {
			shell.homing = true;
		}
		return shell;
	}

	/**
	 * Creates a type 5 item shell. On firing, the muzzle is moved only for unit types 5 (with the
	 * 20-pixel push along the angle) and 0. Its slot is -1, so blast knockback never reads a
	 * weapon slot for it.
	 */
	public static Shell spawnFallingShell(CombatUnit creater,
			Icon weaponIcon, int originX, int originY, int speedX,
			int speedY, int angle, boolean hasTrail, int trailLength,
			Item2 weapon, boolean fired, int playerSlot) {
		GameState.shellCounter++;
		int tempSiteX = 0;
		int tempSiteY = 0;
		if (fired) {
			if (creater.unitType == 5) {
				creater.getPoint(0, 1, GameState.buffer);
				tempSiteX = creater.posX >> 7;
				tempSiteY = creater.posY >> 7;
				tempSiteX = GameState.buffer[0] + tempSiteX;
				tempSiteY = GameState.buffer[1] + tempSiteY;
				originX = (tempSiteX << 7)
						+ ((20 * GameState.cos(angle)) >> 7);
				originY = (tempSiteY << 7)
						+ ((20 * GameState.sin(angle)) >> 7);
			} else if (creater.unitType == 0) {
				creater.getPoint(0, 1,
						GameState.buffer);

				tempSiteX = creater.posX >> 7;
				tempSiteY = creater.posY >> 7;
				tempSiteX = GameState.buffer[0] + tempSiteX;
				tempSiteY = GameState.buffer[1] + tempSiteY;
				originX = tempSiteX << 7;
				originY = tempSiteY << 7;
			}
		}
		new StringBuffer().append(creater.name)
				.append(" trong").append(originX >> 7).append(",")
				.append(originY >> 7).append(" Tao dan dao cu")
				.append(GameState.shellCounter).toString();

		Shell shell = new Shell(creater, weaponIcon, originX, originY,
				speedX, speedY, angle, hasTrail, trailLength, weapon);
		shell.serial = GameState.shellCounter;
		shell.shellType = 5;
		shell.playerSlot = -1;
		return shell;
	}

	/** Removes the map tiles inside the blast circle. */
	private void scorchTerrain() {
		// Blast radius in pixels is the absolute x of frame box 0. Tiles are 16 pixels (shift by
		// 4), and the scan covers every tile row and column overlapping the square around the
		// centre.
		getBox(0, GameState.buffer);
		int force = GameState.abs(GameState.buffer[0]);
		int pixels = force;
		int startX = (posX >> 7) - pixels;
		int startY = (posY >> 7) - pixels;
		int endX = (posX >> 7) + pixels;
		int endY = (posY >> 7) + pixels;
		int playerLeftNode = startX >> 4;
		int playerTopNode = startY >> 4;
		int nodeWidth = (endX >> 4) - playerLeftNode + 1;
		int nodeHeight = (endY >> 4) - playerTopNode + 1;
		int leftNode = 0;
		int rightNode = 0;
		boolean hasLeftNode = false;
		boolean hasRightNode = false;
		// For each row, j scans inward from both ends at once, up to the middle, for the first
		// tile whose centre lies inside the circle. When both ends are found, every tile between
		// them in that row is broken. Example: radius 20 at pixel (100,100) covers tiles 5 to 7.
		// In tile row 6, tile 5's centre (88,104) is inside (160 <= 400) but tile 7's (120,104) is
		// not (416), so the right scan moves to tile 6 and tiles 5 and 6 break.
		for (int i = 0; i < nodeHeight; i++) {
			for (int j = 0; j <= nodeWidth >> 1; j++) {
				// Rows above the map, or beyond its last row, end that row's scan; the inner
				// bounds check below still guards every tile write.
				if (playerTopNode + i < 0
						|| playerTopNode + i > GameState.map.rows) {
					break;
				}
				if (!hasLeftNode) {
					leftNode = playerLeftNode + j;
					if (leftNode >= 0 && leftNode < GameState.map.cols) {
						int nodeX = (leftNode << 4) + 8 - (posX >> 7);
						int nodeY = (((playerTopNode + i) << 4) + 8) - (posY >> 7);
						if (((nodeX * nodeX) + (nodeY * nodeY)) <= (force * force)) {
							hasLeftNode = true;
						}
					}
				}
				if (!hasRightNode) {
					rightNode = (playerLeftNode + nodeWidth) - j - 1;
					if (rightNode >= 0 && rightNode < GameState.map.cols) {
						int nodeX = ((rightNode << 4) + 8) - (posX >> 7);
						int nodeY = (((playerTopNode + i) << 4) + 8) - (posY >> 7);
						if (((nodeX * nodeX) + (nodeY * nodeY)) <= (force * force)) {
							hasRightNode = true;
						}
					}
				}
				if (hasLeftNode && hasRightNode) {
					// The row loop ends once a span is broken, and both flags are reset for the
					// next row.
					for (int k = 0; k < (rightNode - leftNode) + 1; k++) {
						if ((playerTopNode + i) >= 0
								&& playerTopNode + i < GameState.map.rows) {
							if ((leftNode + k) >= 0
									&& leftNode + k < GameState.map.cols) {
								int mapRow = playerTopNode + i;
								int mapCol = leftNode + k;
								GameState.map.breakTile(mapRow, mapCol);
								new StringBuffer().append(" Gach")
										.append(mapRow).append(",").append(mapCol)
										.append(" Thay doi")
										.append(GameState.map.tiles[mapRow][mapCol])
										.toString();
							}
						}
					}
					hasLeftNode = false;
					hasRightNode = false;
					break;
				}
			}
		}
	}

	/**
	 * explosionRadius is in 1/128 pixels. Units in all three teams are tested by circle against
	 * body box. Each hit unit except type 3 is turned to face away from the blast, takes damage
	 * scaled by distance, and may be knocked back. Dead units (state 8) are skipped.
	 */
	private void applyBlastDamage(int explosionRadius) {
		int playerNum = 0;
		Entity[] players = null;
		for (int k = 0; k < 3; k++) {
			switch (k) {
			case 0:
				playerNum = GameState.team1Count;
				players = GameState.team1;
				break;
			case 1:
				playerNum = GameState.team2Count;
				players = GameState.team2;
				break;
			case 2:
				playerNum = GameState.team3Count;
				players = GameState.team3;
				break;
			default:
				break;
			}
			for (int i = 0; i < playerNum; i++) {
				CombatUnit player = (CombatUnit) players[i];
				if (!friendlyFireAllowed && owner.warTeam == player.warTeam) {
					new StringBuffer().append(player.name).append(" Khong thu nghiem")
							.append("  isHitTeammateOnBurst:").append(friendlyFireAllowed)
							.append("  creater.warTeam:").append(owner.warTeam)
							.append("  player.warTeam").append(player.warTeam).toString();
				} else {
					player.getBodyBox(GameState.buffer);
					if (player.state != 8
							&& GameState.circleHitsRect(posX >> 7, posY >> 7,
									explosionRadius >> 7, GameState.buffer[0] >> 7,
									GameState.buffer[1] >> 7, GameState.buffer[2] >> 7,
									GameState.buffer[3] >> 7)) {
						if (player.unitType != 3) {
							// A unit exactly level with the blast faces the way the shell was
							// travelling.
							if (player.posX > posX) {
								player.facing = 1;
							} else if (player.posX >= posX && velX > 0) {
								player.facing = 1;
							} else {
								player.facing = 0;
							}
						}
						GameState.hitCount++;
						new StringBuffer().append(owner.name).append(" Shell").append(serial)
								.append("(").append(posX).append(",").append(posY).append(")")
								.append("thuong tich cho nguoi choi").append(player.name)
								.append("(").append(player.posX).append(",").append(player.posY)
								.append(")  r\uff1a").toString();
						// getHitBox returns a pixel offset and size relative to the unit's
						// position. Each value is scaled by 128 to compare with the blast centre.
						player.getHitBox(0, 1, GameState.buffer);
						int boxX = player.posX + (GameState.buffer[0] << 7);
						int boxY = player.posY + (GameState.buffer[1] << 7);
						int boxW = GameState.buffer[2] << 7;
						int boxH = GameState.buffer[3] << 7;
						// damage share out of 128, lower towards the blast edge
						int percent;
						if (!GameState.pointInRect(posX, posY, boxX, boxY, boxW, boxH)) {
							int blastSize = GameState.abs(getBox(0, GameState.buffer)[0]) << 7;
							player.getPoint(0, 1, GameState.buffer);
							// Dividing by 8 before squaring keeps the squares within int range for
							// larger distances; the shift left by 3 afterwards restores the scale.
							// The vertical distance is measured to the unit's point 0, not to its
							// origin.
							int dx = player.posX - posX >> 3;
							int dy = player.posY + (GameState.buffer[1] << 7) - posY >> 3;
							int distance;
							// Outside half the blast size, the share drops off linearly. At the
							// full blast size, 128 - (64*B - 32*B)/B gives 96, and at double the
							// size it gives 32.
							if ((distance = GameState.sqrt(dx * dx + dy * dy) << 3) > blastSize >> 1) {
								percent = 128 - ((distance << 6) - (blastSize << 5)) / blastSize;
							} else {
								percent = 128;
							}
						} else {
							percent = 128;
						}
						// Types 1 to 4, 8 and 9 deal computed damage chosen by weaponType. Type 5
						// uses the item's typeId: ids 0 to 7 deal computed damage with an item
						// effect chance, ids 11 and 12 deal the item's flat value with no
						// critical, and id 14 delivers a hit worth 0. Other shell types deal no
						// damage but still apply knockback.
						switch (shellType) {
						case 1:
						case 2:
						case 3:
						case 4:
						case 8:
						case 9:
							switch (weaponType) {
							case -1:
								player.receiveHit(CombatUnit.computeDamage(owner, player, this, percent),
										(short) weaponType, 0, owner, CombatUnit.rollCritical(owner));
								break;
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
							case 7:
								player.receiveHit(CombatUnit.computeDamage(owner, player, this, percent),
										(short) weaponType, CombatUnit.getEffectChance(owner, player, false),
										owner, CombatUnit.rollCritical(owner));
								break;
							default:
								break;
							}
							break;
						case 5:
							switch (weapon.typeId) {
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
							case 7:
								player.receiveHit(CombatUnit.computeDamage(owner, player, this, percent),
										weapon.typeId, CombatUnit.getEffectChance(owner, player, true), owner,
										CombatUnit.rollCritical(owner));
								break;
							case 11:
								player.receiveHit(weapon.getValue(), weapon.typeId, 0, owner, false);
								break;
							case 12:
								player.receiveHit(weapon.getValue(), weapon.typeId, 0, owner, false);
								break;
							case 14:
								player.receiveHit(0, weapon.typeId, 0, owner, false);
								break;
							default:
								break;
							}
							break;
						default:
							break;
						}
						// Knockback sets maxRestTime and puts the unit into state 27.
						if (player.unitType != 3) {
							if (player.state != 8) {
								short knockback = 0;
								// A knockback effect on the owner (effect 23) overrides the
								// weapon's knockback value; a falling shell (slot -1) has none.
								// Units in state 8 and type 3 units are never knocked back.
								if (owner.weapons != null && playerSlot >= 0) {
									// The slot's weapon data supplies the knockback value only
									// when the owner has a weapon array and the shell is not a
									// falling item shell.
									knockback = owner.weapons[playerSlot].getWeaponData().knockback;
								}
								if (owner.hasBuff((byte) 23)) {
									player.maxRestTime = (byte) owner.getBuff((byte) 23)[2];
									player.setState((byte) 27);
								} else if (knockback > 0) {
									player.maxRestTime = (byte) knockback;
									player.setState((byte) 27);
								}
							} else {
								new StringBuffer().append(player.name).append("Chet").toString();
							}
						} else {
							new StringBuffer().append(player.name).append(" Lieu BOSS").toString();
						}
					} else if (player.state != 8) {
						new StringBuffer().append(player.name)
								.append(" Khong phai trong pham vi vu no")
								.toString();
					} else {
						new StringBuffer().append(player.name)
								.append(" Chet, khong con bi anh huong boi vu no")
								.toString();
					}
				}
			}
		}
	}

	/** The trail ring, its entries not yet written standing at the start, not at the map origin. */
	private void startTrail() {
		// Requires trailLength to be set. update() writes one point per tick into this array
		// whenever hasTrail is true.
		trail = new int[trailLength][2];
		for (int i = 0; i < trailLength; i++) {
			trail[i][0] = posX;
			trail[i][1] = posY;
		}
	}

	/**
	 * x and y are the camera's pixel origin. Trail points are drawn newest first: i = 1 reads
	 * trailIndex - 1, wrapping to the end of the ring. Point i uses sprite frame 2(i - 1) or 2(i -
	 * 1) + 1, depending on the toggle.
	 */
	public final void render(Graphics g, int x, int y) {
		if (!isVisible()) {
			return;
		}
		if (hasTrail) {
			for (int i = 1; i <= trailLength - 1; i++) {
				int idx = trailIndex - i;
				if (idx < 0) {
					idx = trailLength + idx;
				}
				int xPos = (trail[idx][0] >> 7) - x;
				int yPos = (trail[idx][1] >> 7) - y;
				if (trailToggle) {
					GameState.trailSprite.drawFrame(g, xPos, yPos, trailSize,
							(i - 1) << 1, 0);
				} else {
					GameState.trailSprite.drawFrame(g, xPos, yPos, trailSize,
							((i - 1) << 1) + 1, 0);
				}
				// The toggle is not reset between calls. When trailLength - 1 is odd, the parity
				// pattern flips on every render.
				trailToggle = !trailToggle;
			}
		}
		// Type 7 is drawn as a black 10 by 10 pixel filled circle whose bounding box starts at the
		// shell position; 0x168 is a full 360-degree arc.
		if (shellType == 7) {
			g.setColor(0x0, 0x0, 0x0);
			g.fillArc((posX >> 7) - x, (posY >> 7) - y, 10, 10, 0, 0x168);
		} else
			paint(g, -x, -y);

	}

	/**
	 * Uses the same split as isOutsideAngle: points with x <= 0 go to quadrants 2 or 3 and y <= 0
	 * to 3 or 4, so the zero vector falls in quadrant 3.
	 */
	private static byte quadrantOf(int posX, int posY) {
		if (posX > 0 && posY > 0) {
			return 1;
		}
		if (posX <= 0 && posY > 0) {
			return 2;
		}
		if (posX <= 0 && posY <= 0) {
			return 3;
		}
		return 4;
	}

	/**
	 * Fills a box 10 pixels square (1280 in 1/128 units), centred on the shell; type 7 map tests
	 * use it.
	 */
	public final void getBounds(int[] bounds) {
		bounds[0] = posX - 640;
		bounds[1] = posY - 640;
		bounds[2] = 1280;
		bounds[3] = 1280;
	}

	/**
	 * Returns the sub-step outcome: 0 keeps flying, 1 hits, 2 ends the shell without an explosion,
	 * 4 reverses horizontal velocity. posX >> 11 gives the tile column, since a tile is 16 pixels
	 * times 128. Positions left of, right of or above the map read as empty terrain.
	 */
	private byte checkMapCollision(AnimationSet map) {
		int nodeYInShell = posY >> 11;
		int nodeXInShell = posX >> 11;
		boolean canDeflect = stuck;
		stuck = true;
		byte terrain = 0;
		if (nodeYInShell >= 0 && nodeXInShell >= 0 && nodeXInShell < map.cols) {
			if (nodeYInShell >= map.rows) {
				return 2;
			}
			terrain = map.tiles[nodeYInShell][nodeXInShell];
		}
		// Tile 9 ends most shells. A locked shell passes it only in the top tile row while moving
		// down. An unlocked shell passes it in the top row. A type 6 shell falls through to its
		// own body test, which treats 9 as solid.
		if (terrain == 9) {
			if (locked) {
				if (nodeYInShell != 0 || nodeXInShell < 0 && nodeXInShell >= map.cols || velY <= 0) {
					exploded = true;
					return 2;
				}
				terrain = 0;
			} else if (nodeYInShell == 0 && (nodeXInShell >= 0 || nodeXInShell < map.cols)) {
				terrain = 0;
			} else if (shellType != 6) {
				exploded = true;
				return 2;
			}
		}
		switch (shellType) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 8:
		case 9:
			// Leaving the map sideways or below ends the shell; flying above the top does not.
			if (posX < 0 || posX > (map.cols << 11)) {
				return 2;
			}
			if (posY > (map.rows << 11)) {
				return 2;
			}
			switch (terrain) {
			case 0:
				return 0;
			case 1:
			case 2:
			case 5:
			case 6:
			case 7:
			case 8:
				return 1;
			case 3:
				// Tile 3 is solid where the in-tile x plus y offset reaches one tile (2048), so
				// offset (1500,600) hits. Tile 4 is solid where the sum is at most 2048.
				if (posX - (nodeXInShell << 11) + (posY - (nodeYInShell << 11)) >= 2048) {
					return 1;
				}
				return 0;
			case 4:
				if (posX - (nodeXInShell << 11) + (posY - (nodeYInShell << 11)) <= 2048) {
					return 1;
				}
				return 0;
			default:
				return 0;
			}
		case 6: {
			// the owner rides this shell: test the owner's whole body against the map
			boolean blocked = false;
			boolean backToAnchor = false;
			owner.getBodyBox(GameState.buffer);
			// The owner's body height (buffer[3]) is used for both sides of a square centred on
			// the shell.
			int top = (posY - (GameState.buffer[3] >> 1)) >> 11;
			int left = (posX - (GameState.buffer[3] >> 1)) >> 11;
			int width = ((posX - (GameState.buffer[3] >> 1) + GameState.buffer[3]) >> 11) - left + 1;
			int height = ((posY - (GameState.buffer[3] >> 1) + GameState.buffer[3]) >> 11) - top + 1;
			for (int i = 0; i < width; i++) {
				for (int j = 0; j < height; j++) {
					// The outermost row and columns are not tested as tiles. Reaching a side
					// column while moving toward it blocks the shell instead, and the caller
					// reverses its horizontal velocity.
					if (top + j > 0 && top + j < GameState.map.rows && left + i > 0
							&& left + i < GameState.map.cols - 1) {
						switch (GameState.map.tiles[top + j][left + i]) {
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
							// On the very first check the owner is put back at its anchor,
							// standing one body height up. Later collisions step the origin back
							// by one sub-step of velocity.
							if (canDeflect) {
								originX -= velX >> SHIFT;
								originY -= velY >> SHIFT;
								posX = originX;
								posY = originY;
							} else {
								originX = owner.anchorX;
								originY = owner.anchorY - GameState.buffer[3];
								posX = originX;
								posY = originY;
							}
							return 1;
						default:
							break;
						}
					} else if (left + i <= 0 && velX < 0 || left + i >= GameState.map.cols - 1 && velX > 0) {
						if (!canDeflect) {
							backToAnchor = true;
						}
						blocked = true;
					}
				}
			}
			if (blocked) {
				if (backToAnchor) {
					originX = owner.anchorX;
					originY = owner.anchorY - GameState.buffer[3];
					posX = originX;
					posY = originY;
				}
				return 4;
			}
			break;
		}
		case 7:
			if (posX < 0 || posX > (map.cols << 11)) {
				return 2;
			}
			if (posY > (map.rows << 11)) {
				return 2;
			}
			// Fills GameState.buffer with this shell's box before the map edge tests read it.
			getBounds(GameState.buffer);

			int hitsX = 0;
			int hitsY = 0;
			if (velX > 0) {
				hitsX = GameState.map.hitRight(this, null);
			} else if (velX < 0) {
				hitsX = GameState.map.hitLeft(this, null);
			}
			if (velY > 0) {
				hitsY = GameState.map.hitBottom(this, null);
			} else if (velY < 0) {
				hitsY = GameState.map.hitTop(this, null);
			}
			int tbi = 0;
			int[] normals = GameState.buffer;
			int[] hitNode = null;

			if (hitsX != 0 || hitsY != 0) {
				// Each touched tile adds a surface angle in degrees to normals. Plain and solid
				// tiles give 0, 90, 180 or 270, opposing the motion; the slopes give 225 or 315
				// only for some directions.
				GameState.bounceCount++;
				GameState.map.trace(this, velX >> SHIFT,
						velY >> SHIFT);
				// collect the surface angles of the touched tiles
				for (int i = 0; i < hitsX; i++) {
					switch (GameState.map.tiles[hitNode[0]][hitNode[1]]) {
					case 2:
						if (velX > 0) {
							normals[tbi] = 180;
							tbi++;
						} else {
							normals[tbi] = 0;
							tbi++;
						}
						break;
					case 3:
						if (velX > 0) {
							normals[tbi] = 225;
							tbi++;
						}
						break;
					case 4:
						if (velX < 0) {
							normals[tbi] = 315;
							tbi++;
						}
						break;
					case 5:
					case 6:
					case 7:
					case 8:
						if (velX > 0) {
							normals[tbi] = 180;
							tbi++;
						} else {
							normals[tbi] = 0;
							tbi++;
						}
						break;
					default:
						break;
					}
				}
				for (int i = 0; i < hitsY; i++) {
					switch (GameState.map.tiles[hitNode[0]][hitNode[1]]) {
					case 2:
						if (velY > 0) {
							normals[tbi] = 270;
							tbi++;
						} else {
							normals[tbi] = 90;
							tbi++;
						}
						break;
					case 3:
						if (velY > 0) {
							normals[tbi] = 225;
							tbi++;
						}
						break;
					case 4:
						if (velY > 0) {
							normals[tbi] = 315;
							tbi++;
						}
						break;
					case 5:
					case 6:
					case 7:
					case 8:
						if (velY > 0) {
							normals[tbi] = 270;
							tbi++;
						} else {
							normals[tbi] = 90;
							tbi++;
						}
						break;
					default:
						break;
					}
				}
				// No usable surface angle means no bounce.
				if (tbi <= 0) {
					return 0;
				}

				// drop duplicate angles
				for (int i = 0; i < tbi; i++)
					for (int j = i + 1; j < tbi;) {
						if (normals[i] == normals[j]) {
							new StringBuffer().append(" Xoa diem:")
									.append(normals[j]).toString();
							tbi--;
							normals[j] = normals[tbi];
							i--;
							break;
						}
						j++;
					}
				int rV = 0;
				int rI = 0;
				int rJ = 0;
				// Sums the unit vectors of the angles, each scaled to 128, into rI and rJ. rV is
				// the direction of that sum, the averaged surface normal.
				for (int i = 0; i < tbi; i++) {
					int normal = normals[i];
					rI += 128 * GameState.cos(normal) >> 14;
					rJ += 128 * GameState.sin(normal) >> 14;
				}
				try {
					rV = GameState.angleOf(GameState.sqrt(rI * rI + rJ * rJ), true, rI, rJ);
				} catch (Exception e) {
				}
				int speed;
				int degree;
				// Both angles are brought into 0 to 360 before they are compared.
				if ((degree = GameState.angleOf(speed = GameState.sqrt(velX * velX + velY * velY),
						true, velX, velY)) > 360) {
					degree %= 360;
				} else if (degree < 0) {
					degree = 360 - (-degree % 360);
				}
				if (rV > 360) {
					rV = rV % 360;
				} else if (rV < 0) {
					rV = 360 - (-rV % 360);
				}
				// reflect the velocity when it points into the surface
				if (GameState.abs(rV - degree) > 90) {
					// Mirrors the direction about the normal: bounce = 2 * rV - degree + 180. A
					// drop at degree 90 onto a normal of 270 gives 630, which is 270 plus a full
					// turn, so the shell goes straight back up at the same speed.
					int bounce = rV + (rV - (degree - 180));
					velX = speed * GameState.cos(bounce) >> 14;
					velY = speed * GameState.sin(bounce) >> 14;
					// Setting frame to 8 stops update() from moving the shell for the rest of this
					// tick.
					frame = 1 << SHIFT;
				}
				return 0;
			}
			return 0;
		default:
			break;
		}
		return 0;
	}

	/**
	 * Returns 1 when the shell is strictly inside the unit's hit box, otherwise 0; dead or hidden
	 * units never count. The owner is ignored until the shell has once been outside the owner's
	 * box. The first miss against the owner sets ownerDeparted.
	 */
	private byte checkPlayerHit(Item4 unit) {
		byte result = 0;
		if (unit.state == 8 || unit.hidden) {
			return 0;
		}
		unit.getHitBox(0, 1, GameState.hitBuffer);
		int boxLeft = unit.posX + (GameState.hitBuffer[0] << 7);
		int boxTop = unit.posY + (GameState.hitBuffer[1] << 7);
		int boxRight = boxLeft + (GameState.hitBuffer[2] << 7);
		int boxBottom = boxTop + (GameState.hitBuffer[3] << 7);
		if (posX > boxLeft && posX < boxRight && posY > boxTop
				&& posY < boxBottom) {
			if (owner == unit && !ownerDeparted)
				return 0;
			result = 1;
		} else {
			if (!ownerDeparted) {
				if (owner == unit) {
					ownerDeparted = true;
				}
			}
		}
		return result;
	}

	public final void clearState(byte newState) {

	}

	/**
	 * A nonzero state plays animation newState - 1, the explosion for that step. In state 0, a
	 * shell with several animations shows one rotation frame per 18 degrees of flight direction.
	 * Otherwise animation 0 is set only when the state changes.
	 */
	public final void setState(byte newState) {
		if (newState != 0) {
			setAnimation(newState - 1);
			switch (shellType) {
			case 8:
				// Centres the barrage on the impact pixel, clamped to the map's pixel width. With
				// range 200 at pixel x 50, the start -50 becomes 0.
				int randomStart = (posX >> 7)
						- (range >> 1);
				randomStart = randomStart < 0 ? 0 : randomStart;
				randomStart = randomStart + range > (GameState.map.cols << 4) ? ((GameState.map.cols << 4) - range)
						: randomStart;
				Config.getInstance().launchBarrage(owner, subCount, (byte) 1, (byte) 1,
						(byte) 0, range, 50, 6400, 0, 2560,
						owner.subShellIcon, owner.auraIdB, randomStart);
				break;
			default:
				break;
			}
		} else if (getActionCount() > 1) {
			// pick the rotation frame (18 degrees each) that matches the flight direction
			int curAngle = getAnimation();
			short frameIndex = this.frameIndex;
			int veloc = GameState.sqrt(velX * velX + velY * velY);
			if (veloc != 0) {
				angle = GameState.angleOf(veloc, true, velX, velY);
			}
			// Animation k covers angles from 18k - 9 up to 18k + 9. If the angle is still inside
			// that band, nothing changes.
			if (angle < (curAngle + 1) * 18 - 9
					&& angle >= curAngle * 18 - 9) {
				return;
			}
			// Adding 9 rounds to the nearest band: angle 100 becomes 109, giving animation 6, and
			// angle 355 wraps to 4, giving animation 0.
			angle = angle + 9;
			if (angle >= 360) {
				angle -= 360;
			} else if (angle < 0) {
				angle += 360;
			}
			setAnimation(angle / 18);
			// Restores the frame index so the new rotation continues the playback position of the
			// old one.
			setFrameIndex(frameIndex);
		} else if (newState != this.state) {
			setAnimation(newState);
		}
		this.state = newState;
	}

	public final void update() {
		// One trail point is recorded per tick, before any movement.
		if (hasTrail) {
			trail[trailIndex][0] = posX;
			trail[trailIndex][1] = posY;
			trailIndex = trailIndex + 1;
			if (trailIndex >= trailLength) {
				trailIndex = 0;
			}
		}
		switch (state) {
		case 0:
			frame = 0;
			// Each sub-step moves the shell by one eighth of its per-tick velocity, so a contact
			// is found within an eighth of the tick's travel.
			for (int y = 0; y < (1 << SHIFT); y++) {
				byte shieldResult;
				// shields of other teams stop or reflect the shell
				shieldCheck: {
					// An enemy shield is touched when the squared pixel distance to its centre is
					// below its radius squared. Shields are ignored when the owner's warTeam is
					// negative.
					if (!hitTarget && !inert) {
						for (int i = 0; i < GameState.shieldCount; i++) {
							if (((CombatUnit) GameState.shields[i].owner).warTeam != owner.warTeam
									&& owner.warTeam >= 0
									&& GameState.abs(((posX >> 7) - (GameState.shields[i].posX >> 7))
											* ((posX >> 7) - (GameState.shields[i].posX >> 7))
											+ ((posY >> 7) - (GameState.shields[i].posY >> 7))
											* ((posY >> 7) - (GameState.shields[i].posY >> 7)))
									< GameState.shields[i].radius * GameState.shields[i].radius) {
								if (homing) {
									hitTarget = true;
									break;
								}
								// Kind 0 absorbs the shell (result 2, no explosion). Kind 1
								// reflects it (result 3). Both report power to the shield. Other
								// kinds let the shell pass.
								switch (GameState.shields[i].kind) {
								case 0:
									GameState.hitShield(i, power);
									Effects.spawn((byte) 30, null, (byte) 0, posX, posY, null, 0, 1,
											(byte) 1);
									hitTarget = true;
									shieldResult = 2;
									break shieldCheck;
								case 1:
									GameState.hitShield(i, power);
									hitTarget = true;
									shieldResult = 3;
									break shieldCheck;
								default:
									break;
								}
							}
						}
					}
					// Reached when no shield stopped the shell, including a homing shell that only
					// set hitTarget.
					shieldResult = 0;
				}
				actionResult = shieldResult;
				if (actionResult == 0) {
					int playerNum = 0;
					Entity[] players = null;
					// Types 6 and 7 skip unit contact. For the other types, each tested unit
					// overwrites actionResult and the search stops at the first 1.
					switch (shellType) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 8:
					case 9:
						actionResult = 0;
						for (int k = 0; k < 3; k++) {
							switch (k) {
							case 0:
								playerNum = GameState.team1Count;
								players = GameState.team1;
								break;
							case 1:
								playerNum = GameState.team2Count;
								players = GameState.team2;
								break;
							case 2:
								playerNum = GameState.team3Count;
								players = GameState.team3;
								break;
							default:
								break;
							}
							for (int i = 0; i < playerNum; i++) {
								CombatUnit player = (CombatUnit) players[i];
								if (friendlyFire || !friendlyFire && player.warTeam != owner.warTeam) {
									actionResult = checkPlayerHit(player);
								}
								if (actionResult == 1) {
									break;
								}
							}
							if (actionResult == 1) {
								break;
							}
						}
						break;
					case 5:
						switch (weapon.typeId) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 14:
							actionResult = 0;
							for (int k = 0; k < 3; k++) {
								switch (k) {
								case 0:
									playerNum = GameState.team1Count;
									players = GameState.team1;
									break;
								case 1:
									playerNum = GameState.team2Count;
									players = GameState.team2;
									break;
								case 2:
									playerNum = GameState.team3Count;
									players = GameState.team3;
									break;
								default:
									break;
								}
								for (int i = 0; i < playerNum; i++) {
									CombatUnit player = (CombatUnit) players[i];
									if (friendlyFire || !friendlyFire && player.warTeam != owner.warTeam) {
										actionResult = checkPlayerHit(player);
									}
									if (actionResult == 1) {
										break;
									}
								}
								if (actionResult == 1) {
									break;
								}
							}
							break;
						case 9:
						case 10:
						case 11:
						case 12:
							actionResult = 0;
							for (int k = 0; k < 3; k++) {
								switch (k) {
								case 0:
									playerNum = GameState.team1Count;
									players = GameState.team1;
									break;
								case 1:
									playerNum = GameState.team2Count;
									players = GameState.team2;
									break;
								case 2:
									playerNum = GameState.team3Count;
									players = GameState.team3;
									break;
								default:
									break;
								}
								for (int i = 0; i < playerNum; i++) {
									actionResult = checkPlayerHit((CombatUnit) players[i]);
									if (actionResult == 1) {
										break;
									}
								}
								if (actionResult == 1) {
									break;
								}
							}
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
				}
				if (actionResult == 0) {
					actionResult = checkMapCollision(GameState.map);
				}
				// A type 9 shell within 10 pixels of its target shell (squared distance 100) sets
				// that shell to its explosion state and ends itself.
				if (actionResult == 0 && shellType == 9 && target != null) {
					int targetDx = target.posX - posX;
					int targetDy = target.posY - posY;
					if ((targetDx >> 7) * (targetDx >> 7)
							+ (targetDy >> 7) * (targetDy >> 7) < 100) {
						((Shell) target).useIcon(GameState.explosionIcon);
						((Shell) target)
								.setState((byte) ((Shell) target).step);
						actionResult = 2;
					}
				}
				// A carrier shell never just vanishes: leaving the map puts it back at the tick's
				// start position and lands it there.
				if (actionResult == 2 && shellType == 6) {
					posX = lastX;
					posY = lastY;
					actionResult = 1;
				}
				switch (actionResult) {
				case 1:
					useIcon(GameState.explosionIcon);
					setState((byte) step);
					break;
				case 2:
					exploded = true;
					break;
				// After a reflection, a type 3 shell stops seeking, and mode 3 is cleared so
				// gravity and wind act on it again.
				case 3:
					velX = -velX;
					velY = -velY;
					if (shellType == 3) {
						shellType = 1;
					}
					if (mode == 3) {
						mode = 0;
					}
					break;
				case 4:
					velX = -velX;
					break;
				default:
					break;
				}
				// Once a hit has switched the state away from flight, the remaining sub-steps of
				// the tick are skipped.
				if (this == null || state != 0) {
					return;
				}
				if (frame < (1 << SHIFT)) {
					move();
				}
			}
			return;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			// While getTicks() reports more than zero, the explosion applies its effect. Types 1
			// to 4 and 9 scorch tiles and deal blast damage. Type 5 acts by item id: ids 9 and 10
			// add a Blast scaled by the item's required level. Type 6 drops its owner. Type 8 got
			// its barrage in setState.
			if (getTicks() > 0) {
				GameState.explosionCount++;
				getBox(0, GameState.buffer);
				int blastRadius = GameState.abs(GameState.buffer[0]);
				switch (shellType) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 9:
					scorchTerrain();
					applyBlastDamage(blastRadius << 7);
					break;
				case 5:
					switch (weapon.typeId) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						applyBlastDamage(blastRadius << 7);
						break;
					case 9:
						GameState.addBlast(new Blast(GameState.blastSprite, (byte) 0, (byte) 1, owner, posX,
								posY, weapon.getRequiredLevel()));
						break;
					case 10:
						GameState.addBlast(new Blast(GameState.blastSprite, (byte) 1, (byte) 1, owner, posX,
								posY, weapon.getRequiredLevel()));
						break;
					case 11:
					case 12:
					case 14:
						applyBlastDamage(blastRadius << 7);
						break;
					default:
						break;
					}
					break;
				case 6:
					// drop the riding owner at the landing point
					owner.getBodyBox(GameState.buffer);
					// Places the owner half a body height below the shell. The owner stands if
					// alive, or enters state 8 if its life is 0.
					owner.teleport(posX, posY
							- (GameState.buffer[3] >> 1)
							+ GameState.buffer[3], true);
					if (owner.getLife() == 0)
						owner.setState((byte) 8);
					else
						owner.setState((byte) 2);
					owner.hidden = false;
					break;
				default:
					break;
				}
			}
			// move() ends the shell once the explosion animation has finished.
			move();
			break;
		default:
			break;
		}
	}

	private void move() {
		switch (state) {
		case 0:
			
			// lastX and lastY hold the position at the start of the tick, which a type 6 shell
			// falls back to on leaving the map.
			if (frame == 0) {
				lastX = posX;
				lastY = posY;
			}
			// Velocity changes happen only on the last sub-step, so all eight sub-steps of a tick
			// move the same distance. Example: velX 1024 (8 pixels per tick) moves 128 per
			// sub-step.
			if (frame == (1 << SHIFT) - 1) {
				originX += (velX >> SHIFT);
				originY += (velY >> SHIFT);
				setState((byte) 0);
				prevVelX = velX;
				prevVelY = velY;
				switch (shellType) {
				case 2:
					// airTime restarts on every rising tick. A falling, armed shell therefore
					// splits on the third falling tick after it peaks.
					if (velY < 0) {
						airTime = 0;
					}
					if ((armed && velY > 0) && airTime >= 3) {
						spawnSubShells();
					}
					break;
				case 3:
					// A type 3 shell whose target died becomes a plain shell under gravity.
					if (target != null && target.state == 8) {
						shellType = 1;
						mode = 0;
						break;
					}
					// lock onto the nearest enemy in sight
					if (armed && !locked && velY > 0 && airTime >= 1) {
						int closestTarget = 0;
						Entity[] players = null;
						int playerNum = 0;
						for (int k = 0; k < 3; k++) {
							switch (k) {
							case 0:
								playerNum = GameState.team1Count;
								players = GameState.team1;
								break;
							case 1:
								playerNum = GameState.team2Count;
								players = GameState.team2;
								break;
							case 2:
								playerNum = GameState.team3Count;
								players = GameState.team3;
								break;
							default:
								break;
							}
					
							// Only teams whose index differs from the owner's warTeam are
							// searched. A unit qualifies when it is alive, not hidden, and the
							// first two values of its body box lie within sightRange of the shell
							// on both axes.
							if (k != owner.warTeam) {
								for (int i = 0; i < playerNum; i++) {
									Item4 player = ((Item4) players[i]);
									player.getBodyBox(GameState.buffer);
									int bodyX = GameState.buffer[0];
									int bodyY = GameState.buffer[1];
									if (player.state != 8 && !player.hidden
											&& GameState.abs(bodyX - posX) < sightRange
											&& GameState.abs(bodyY - posY) < sightRange) {
										if (target == null) {
											target = player;
											int dx = GameState.abs(bodyX - posX) >> 7;
											int dy = GameState.abs(bodyY - posY) >> 7;
											closestTarget = GameState.sqrt(dx * dx + dy * dy) << 7;
										} else {
											int dx = GameState.abs(bodyX - posX) >> 7;
											int dy = GameState.abs(bodyY - posY) >> 7;
											int distance = GameState.sqrt(dx * dx + dy * dy) << 7;
											if (distance < closestTarget) {
												closestTarget = distance;
												target = player;
											}
										}
									}
								}
							}
						}
						if (target != null) {
							locked = true;
							((Item4) target).getBodyBox(GameState.buffer);
							int degree = GameState.angleOf(closestTarget, true,
									(GameState.buffer[0] - posX),
									(GameState.buffer[1] - posY));
							// On the cos scale used here, 200 * cos >> 10 aims the shell at the
							// target at 25 pixels per tick.
							velX = (200 * GameState.cos(degree)) >> 10;
							velY = (200 * GameState.sin(degree)) >> 10;
						}
					}
					// Mode 3 removes gravity and wind from a locked shell.
					if (locked) {
						mode = 3;
					}
					break;
				case 4:
					if (velY < 0) {
						airTime = 0;
					}
					if (armed && velY > 0 && airTime >= 3) {
						spawnSubShells();
					}
					break;
				case 6:
					// The owner rides along hidden at the shell's position until the landing in
					// update() shows it again.
					owner.posX = posX;
					owner.posY = posY;
					owner.hidden = true;
					owner.setState((byte) 3);
					break;
				case 9:
					// chase an enemy shell that is still flying
					if (!locked) {
						int detectionNum = 0;
						Entity[] enemys = null;
						CombatUnit enemyPlayer = null;
						sightRange = 12800;
						for (int k = 0; k < 3; k++) {
							switch (k) {
							case 0:
								detectionNum = GameState.team1Count;
								enemys = GameState.team1;
								break;
							case 1:
								detectionNum = GameState.team2Count;
								enemys = GameState.team2;
								break;
							case 2:
								detectionNum = GameState.team3Count;
								enemys = GameState.team3;
								break;
							default:
								break;
							}
							if (k != owner.warTeam) {
								for (int i = 0; i < detectionNum; i++) {
									enemyPlayer = ((CombatUnit) enemys[i]);
									// Only enemy shells still in flight (state 0) qualify. The
									// scan does not stop at the first match, so the last match in
									// team and list order becomes the target.
									for (int e = 0; e < enemyPlayer.shellCount; e++) {
										Entity enemyShell = enemyPlayer.shells[e];
										int objX = enemyShell.posX;
										int objY = enemyShell.posY;
										if (enemyShell.state == 0
												&& GameState.abs(objX - posX) < sightRange
												&& GameState.abs(objY - posY) < sightRange) {
											target = enemyShell;
											locked = true;
										}
									}
								}
							}
						}
						if (locked) {
							final int argVector = ((velX * velX) + (velY * velY));

							mode = 3;
							final int speed = GameState.sqrt(argVector);
							// curSpeed is the flight speed in pixels per tick, raised to at least
							// 20.
							curSpeed = speed >> 7;
							if (curSpeed < 20) {
								curSpeed = 20;
							}
							angle = (short) GameState.angleOf(speed, true, velX, velY);
						}
					} else {
						// The lock is dropped, and gravity returns, as soon as the chased shell
						// stops flying.
						if (target.state != 0) {
							mode = 0;
							target = null;
							locked = false;
						}
					}
					if (locked) {
						int turn = 0;
						int correctorRT = 30;
						int objX = this.target.posX - this.posX;
						int objY = this.target.posY - this.posY;
						int velX = this.velX;
						int velY = this.velY;
						// Each tick the heading turns 30 degrees toward the target. In the same
						// quadrant, isOutsideAngle picks the side. In opposite quadrants it is
						// asked about the reversed velocity. In neighbouring quadrants the turn
						// direction is fixed for each pair.
						byte roOBJ = quadrantOf(objX, objY);
						byte roBULL = quadrantOf(velX, velY);
						if (roOBJ == roBULL) {
							if (isOutsideAngle(objX, objY, velX,
									velY)) {
								turn = correctorRT;
							} else {
								turn = -correctorRT;
							}
						} else if (GameState.abs((roOBJ - roBULL)) == 2) {
							if (isOutsideAngle(objX, objY, -velX, -velY)) {
								turn = -correctorRT;
							} else {
								turn = correctorRT;
							}
						} else {
							switch (roOBJ) {
							case 1:
								if (roBULL == 2) {
									turn = -correctorRT;
								} else {
									turn = correctorRT;
								}
								break;
							case 2:
								if (roBULL == 3) {
									turn = -correctorRT;
								} else {
									turn = correctorRT;
								}
								break;
							case 3:
								if (roBULL == 4) {
									turn = -correctorRT;
								} else {
									turn = correctorRT;
								}
								break;
							case 4:
								if (roBULL == 1) {
									turn = -correctorRT;
								} else {
									turn = correctorRT;
								}
								break;
							}
						}
						int angle = this.angle;
						angle = angle + turn;
						// Keeps the angle between 0 and 360 after the turn.
						if (angle < 0) {
							angle = 360 + angle;
						} else if (angle > 360) {
							angle = angle - 360;
						}
						this.angle = angle;
						int velocity = this.curSpeed;
						// Speed grows by 1 pixel per tick up to 30; curSpeed * cos >> 7 is
						// curSpeed pixels per tick in 1/128 units.
						velocity = velocity + 1;
						if (velocity > 30) {
							velocity = 30;
						}
						this.curSpeed = velocity;
						velX = (velocity * GameState.cos(angle)) >> 7;
						velY = (velocity * GameState.sin(angle)) >> 7;
						this.velX = velX;
						this.velY = velY;
					}
					break;
				default:
					break;
				}
				// Modes 3 and 4 fly straight; every other mode gains gravity and wind once per
				// tick.
				switch (mode) {
				case 3:
				case 4:
					break;
				default:
					velY += GameState.gravity;
					velX += GameState.wind;
					break;
				}
				airTime++;
			} else {
				originX += (velX >> SHIFT);
				originY += (velY >> SHIFT);
			}
			// Modes 1 and 2 call the drift and wave helpers on every sub-step, with 1280 and
			// SHIFT.
			switch (mode) {
			case 1:
				GameState.applyDrift(1280, this,
						SHIFT);
				break;
			case 2:
				GameState.applyWave(1280, this,
						SHIFT);
				break;
			default:
				break;
			}
			posX = originX + offsetX;
			posY = originY + offsetY;
			// The sprite animation advances once per tick, on the first sub-step.
			if (frame == 0) {
				animate();
			}
			frame += 1;
			return;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			// The trail stops drawing from the first exploding tick.
			hasTrail = false;
			if (isAnimationFinished()) {
				exploded = true;
			}
			break;
		default:
			break;
		}
	}

	/** Bursts into subCount smaller shells at the current position. */
	private void spawnSubShells() {
		// Direction and speed come from the parent's velocity, with a negative angle moved into 0
		// to 360.
		int shell_radian_power = GameState.sqrt((velX * velX) + (velY * velY));
		int shell_angle = GameState.angleOf(shell_radian_power, true, velX, velY);
		int tempAngle = shell_angle;
		// Spread between sub-shell angles; a numerator of 0 gives every sub-shell the parent's
		// direction.
		int anglef = 0 / (subCount - 1);

		// The owner is re-equipped with the weapon in this shell's slot before the sub-shells are
		// built.
		if (owner.equippedWeapon != owner.weapons[playerSlot]) {
			owner.equipWeapon(owner.weapons[playerSlot], true);
		}

		if (shell_angle >= 0) {
			tempAngle = shell_angle;
		} else {
			tempAngle = shell_angle + 360;
		}
		Effects.spawn((byte) 31, null, (byte) -1, posX, posY, null, 0, 1,
				(byte) 1);
		// The parent ends without an explosion once it splits.
		exploded = true;
		for (int k = 0; k < subCount; k++) {
			int tempPower = shell_radian_power >> 4;
			// Each sub-shell starts at a random offset of up to range pixels on each axis.
			int tempSiteX = GameState.randomRange(-range, range);
			int tempSiteY = GameState.randomRange(-range, range);
			int subX = posX + (tempSiteX << 7);
			int subY = posY + (tempSiteY << 7);
			// On the cos scale used here, (speed >> 4) * cos >> 10 gives back about the parent's
			// speed, so sub-shells keep the parent's velocity.
			int subVelX = (tempPower * GameState.cos(tempAngle)) >> 10;
			int subVelY = (tempPower * GameState.sin(tempAngle)) >> 10;
			GameState.shellCounter++;
			Shell subshell = new Shell(owner, owner.subShellIcon, subX, subY, subVelX, subVelY,
					tempAngle, owner.hasProjectileB, owner.auraIdB, owner.auraTimeB, 0, false);
			subshell.serial = GameState.shellCounter;
			subshell.step = owner.subShellStep;
			subshell.power = 1;
			subshell.weaponType = owner.weaponMainStat;
			subshell.playerSlot = playerSlot;
			subshell.setState((byte) 0);
			// Sub-shells of a type 2 shell become type 3, so an armed one can lock on. Sub-shells
			// of type 4 become plain type 1. Other types keep the default 1.
			switch (shellType) {
			case 2:
				subshell.shellType = 3;
				break;
			case 4:
				subshell.shellType = 1;
				break;
			default:
				break;
			}
			subshell.armed = armed;
			subshell.sightRange = sightRange;
			subshell.homing = homing;
			subshell.hitTarget = hitTarget;
			// Sub-shells are appended to the owner's shell list, where type 9 shells of other
			// teams can find them.
			owner.shells[owner.shellCount] = subshell;
			owner.shellCount++;
			tempAngle += anglef;
			if (tempAngle >= 360) {
				tempAngle -= 360;
			}
		}
	}
}
