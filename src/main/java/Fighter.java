/**
 * Fires and moves a projectile. create checks the launch point against the map, the tile ahead of
 * the shooter and the terrain height, may aim or scatter shots from peaceful shooters, and
 * registers the new object under a cap of five live projectiles. Each frame expireIfOld moves it
 * along its heading in 16.16 fixed point and follows stairs. When it hits terrain it may break a
 * tile or wall, wakes one nearby armed unit, backs out of the terrain and calls stop; blocksOther
 * handles contact with other objects and can also call stop. After stop the projectile stays in
 * place, is no longer solid, and is removed once its type's lifetime has passed.
 */
public final class Fighter extends GameCanvas2
{
	/**
	 * Projectiles created and not yet released through act; create refuses a new one while this is
	 * 5 or more, and only act lowers it.
	 */
	public static int activeCount;
	public Unit owner;
	public int heading;
	private int speed;
	public boolean stopped;
	/**
	 * Set only by stop: -1 for most stops, or 26/28 and the victim's frame index when an armed
	 * unit is killed.
	 */
	public int targetX;
	public int targetY;
	/**
	 * Frame of the last shot by a peaceful shooter; a jittered shot within 1000 frames of it gets
	 * a random spread.
	 */
	public static int lastPeacefulShotTick;
	/**
	 * Screen position taken right after placement in create.
	 */
	public int originX;
	public int originY;
	/**
	 * When set, the projectile is removed on any update that finds it off screen.
	 */
	private boolean homing;

	private Fighter(Unit fromUnit, int heading, int speed, boolean homing)
	{
		super((byte)10, (byte)2);
		marked = false;
		owner = fromUnit;
		this.heading = heading;
		this.speed = speed;
		stopped = false;
		this.homing = homing;
	}

	/**
	 * Returns null without creating anything when five projectiles are live; the other null paths
	 * spawn a type 4 effect at pos instead. pos packs x in the high 32 bits and y in the low 32
	 * bits, both 16.16 fixed point, and headingOffset is in degrees.
	 */
	public static Fighter create(Unit shooter, long pos, int headingOffset, int speed, boolean homing, boolean jitter)
	{
		if (activeCount >= 5)
		{
			return null;
		}
		else
		{
			// Launch height is the shooter level plus a fixed lift; levelBase >> 12 is the tier
			// compared against tile heights.
			int levelBase = shooter.level + 1843;
			if (!Main.isInsideMap(pos))
			{
				GameCanvas2.spawn((byte)4, pos, levelBase);
				return null;
			}
			else
			{
				// facing2 is a bit set (2 = +x, 8 = -x, 4 = +y, 1 = -y), so facing 6 probes one
				// tile right and one down; a unit there within range of the shooter smothers the
				// shot.
				Unit blockingUnit = (Unit)Main.findObject(shooter.tileX + ((shooter.facing2 & 2) != 0 ? 1 : 0) + ((shooter.facing2 & 8) != 0 ? -1 : 0), shooter.tileY + ((shooter.facing2 & 4) != 0 ? 1 : 0) + ((shooter.facing2 & 1) != 0 ? -1 : 0), 9, 6, -1, null, shooter.level);
				if (blockingUnit != null && Main.isInRange(shooter.pos, blockingUnit.pos, 98304))
				{
					GameCanvas2.spawn((byte)4, pos, levelBase);
					Unit.updateAll(pos, 589824, false);
					return null;
				}
				else
				{
					int posX = (int)(pos >> 32);
					int posY = (int)pos;
					// Turns 16.16 coordinates into tile indices, e.g. x = 196608 gives tile 3.
					byte tileId = Main.terrainAt((posX < 0 ? posX - 65536 : posX) >> 16, (posY < 0 ? posY - 65536 : posY) >> 16);
					// A shot starts only from a breakable wall, from stairs, or when the launch
					// tier reaches the tile's height; otherwise it fizzles with an effect and a
					// unit update.
					if (Main.isBreakableWall(tileId) || Main.isStairs(tileId) || (levelBase >> 12) >= Main.tileHeight(tileId, false))
					{
						if (shooter.isPeaceful())
						{
							byte dirIndex = shooter.facing2;
							int deltaX = ((dirIndex & 2) != 0 ? 1 : 0) + ((dirIndex & 8) != 0 ? -1 : 0);
							int deltaY = ((dirIndex & 4) != 0 ? 1 : 0) + ((dirIndex & 1) != 0 ? -1 : 0);
							int probeX = shooter.tileX;
							int probeY = shooter.tileY;
							Unit nearbyUnit = null;
							// look up to four tiles ahead for a unit to aim at
							for (int step = 3; step >= 0; --step)
							{
								// The first probe is the shooter's own tile, so the four probes
								// cover it and the next three tiles.
								Unit candidate = (Unit)Main.findObject(probeX, probeY, 9, -1, -1, shooter, -1);
								if (candidate != null && (candidate.subKind == 3 || candidate.subKind == 4))
								{
									nearbyUnit = candidate;
									break;
								}
								probeX += deltaX;
								probeY += deltaY;
							}

							if (nearbyUnit != null)
							{
								// Aiming replaces the given offset with the angle of the vector
								// from pos to the target.
								headingOffset = Main.angleOf((long)((int)(nearbyUnit.pos >> 32) - (int)(pos >> 32)) << 32 | (int)nearbyUnit.pos - (int)pos & 0xffffffffL);
							}
							else if (jitter)
							{
								if (shooter.facing2 == 1 || shooter.facing2 == 4)
								{
									headingOffset -= 4;
								}

								// Within 1000 frames of the previous peaceful shot, a spread of -8
								// to +8 degrees is added and the result wrapped to 0..359, e.g.
								// 355 + 8 = 363 becomes 3.
								if (Main.frameCounter - lastPeacefulShotTick < 1000)
								{
									headingOffset += (Math.abs(Stopwatch.random.nextInt()) % 17) - 8;
									headingOffset = (headingOffset + 360) % 360;
								}
							}
						}


						Fighter fighter = new Fighter(shooter, headingOffset, speed, homing);
						fighter.placeAt(pos);
						fighter.level = shooter.level + 1843;
						fighter.updateScreenPos();
						fighter.originX = fighter.screenX;
						fighter.originY = fighter.screenY;
						Main.playSound(10);
						// Counted only once the object exists; act undoes this.
						++activeCount;
						if (shooter.isPeaceful())
						{
							lastPeacefulShotTick = fighter.spawnTick;
						}

						return fighter;
					}
					else
					{
						GameCanvas2.spawn((byte)4, pos, levelBase);
						Unit.updateAll(pos, 589824, false);
						return null;
					}
				}
			}
		}
	}

	public final void onPointerDown(int x, int y)
	{
	}

	/**
	 * Releases this projectile's slot in the active count.
	 */
	public final void act()
	{
		--activeCount;
	}

	/**
	 * Freezes the projectile at originPos and restarts spawnTick, so the expiry test in
	 * expireIfOld measures time since the stop, using the lifetime of kind 10, subKind 3.
	 */
	private void stop(long originPos, int targetXTile, int targetYTile, int unusedZ)
	{
		speed = 0;
		spawnTick = Main.frameCounter;
		kind = (byte)10;
		subKind = (byte)3;
		stopped = true;
		targetX = targetXTile;
		targetY = targetYTile;
		Main.moveTo(this, (int)(originPos >> 32), (int)originPos, true);
		Unit.updateAll(pos, 589824, false);
	}

	/**
	 * Per-frame update: x moves by sine(heading + 90) and y by sine(heading), scaled by speed. A
	 * stopped projectile skips movement and only checks visibility and expiry.
	 */
	public final void expireIfOld()
	{
		long newPos = (long)((int)(pos >> 32) + Main.sine(heading + 90, speed)) << 32 | (int)pos + Main.sine(heading, speed) & 0xffffffffL;
		int newX = (int)(newPos >> 32);
		int newY = (int)newPos;
		if (!stopped)
		{
			int tileX = (newX < 0 ? newX - 65536 : newX) >> 16;
			int tileY = (newY < 0 ? newY - 65536 : newY) >> 16;
			byte tileId = Main.terrainAt(tileX, tileY);
			// On stairs with a heading within 20..160 or 200..340 degrees, the level follows the
			// terrain so the shot climbs or descends instead of hitting the step.
			if (Main.isStairs(getSide()))
			{
				heading %= 360;
				if ((heading > 200 && heading < 340) || (heading > 20 && heading < 160))
				{
					if (Main.isStairs(tileId))
					{
						refreshLevel();
						level += 1843;
					}
					else
					{
						level = Main.heightAt(tileX, tileY, tileId, newY) + 1843;
					}
				}
			}

			if (Main.hitsTerrain(tileId, tileX, tileY, newY, level))
			{
				byte actualTileId = tileId;
				// A negative tiles entry indexes cellData; bits 16-23 of that record give the tile
				// actually in the cell.
				if (Main.isLinkedCell(tileId))
				{
					int key = tileX + tileY * Main.mapWidth;
					int mapValue = -Main.tiles[key];
					actualTileId = (byte)(mapValue < 0 ? -1 : (Main.cellData[mapValue] & 0xff0000L) >> 16);
				}

				int alertX = tileX;
				int alertY = tileY;
				int alertRadius = 0;
				// A fragile tile breaks only if the shot is within 2048 of a point 2048 below its
				// top, e.g. a height-1 tile breaks for levels 1 to 4095.
				boolean destroyed = Main.isFragile(actualTileId) && isWithinRange(level, (Main.tileHeight(actualTileId, false) << 12) - 2048);
				if (destroyed)
				{
					GameCanvas2.spawn((byte)0, pos, level);
					Main.destroyTile(tileX, tileY, true);
					alertRadius = 688128;
				}
				else if (Main.isBreakableWall(actualTileId) && heading > 200 && heading < 340)
				{
					byte wallTile = actualTileId;
					int offsetY = tileY;
					int offsetX = tileX;
					int currentLevel = level;
					long position = pos;
					boolean passable = false;
					// next is the tier just above the shot. Height-1 walls open only for tier 1,
					// ids 10 and 17 for any tier, 18 for tier 2 and 19 for tier 1.
					int next = (currentLevel >> 12) + 1;
					int limit = Main.tileHeight(wallTile, false);
					if (limit == 1)
					{
						passable = next == 1;
					}
					else if (wallTile == 10 || wallTile == 17)
					{
						passable = true;
					}
					else if (wallTile == 18)
					{
						passable = next == 2;
					}
					else if (wallTile == 19)
					{
						passable = next == 1;
					}

					if (passable)
					{
						int baseHeight = Main.tileHeight(wallTile, false);
						GameCanvas2.spawn((byte)0, position, currentLevel);
						if (baseHeight == 2 && currentLevel < 4096 && (wallTile == 17 || wallTile == 10))
						{
							GameCanvas2.spawn((byte)0, position, currentLevel + 4096);
						}

						byte newType = (byte)(baseHeight == 1 ? 11 : (wallTile != 17 && wallTile != 10 ? (wallTile == 18 ? 85 : 86) : 12));
						int cellKey = offsetX + offsetY * Main.mapWidth;
						byte hadCell = Main.tiles[cellKey];
						// A linked cell is rewritten in place with its stored height byte kept;
						// otherwise the tile itself is replaced.
						if (hadCell < 0)
						{
							byte cellHeight = (byte)((int)((Main.cellData[-hadCell] & 0xff00L) >> 8) - 127);
							Main.writeCell(Main.cellData, -hadCell, offsetX, offsetY, Main.terrainAt(offsetX, offsetY), newType, cellHeight, 0L);
						}
						else
						{
							Main.setTile(offsetX, offsetY, newType, true);
						}

						// If the wall was tile 37, directly or as a linked cell's height byte, the
						// cell one row below gets tile 6 when empty and unoccupied; otherwise
						// objects there settle to that tile's height.
						if (hadCell == 37 || (hadCell < 0 && (byte)((int)((Main.cellData[-hadCell] & 0xff00L) >> 8) - 127) == 37))
						{
							if (hadCell == 37)
							{
								Main.tiles[offsetX + offsetY * Main.mapWidth] = 0;
							}

							Unit above = (Unit)Main.findObject(offsetX, offsetY + 1, 9, -1, -1, null, -1);
							if (above == null && Main.tiles[offsetX + (offsetY + 1) * Main.mapWidth] == 0)
							{
								Main.tiles[offsetX + (offsetY + 1) * Main.mapWidth] = 6;
								Main.refreshTile(offsetX, offsetY + 1);
							}
							else
							{
								Main.settleObjectsAt(offsetX, offsetY + 1, Main.tileHeight(Main.terrainAt(offsetX, offsetY + 1), false) << 12);
							}
						}

						// A wall cell left at 0 becomes tile 66.
						if (Main.tiles[offsetX + offsetY * Main.mapWidth] == 0)
						{
							Main.tiles[offsetX + offsetY * Main.mapWidth] = 66;
						}
					}

					// Wall hits alert around the row below the impact, wider for large blocks,
					// whether or not the wall broke.
					alertY = tileY + 1;
					if (Main.isLargeBlock(actualTileId))
					{
						alertRadius = 1966080;
					}
					else
					{
						alertRadius = 688128;
					}
				}

				// wake the first armed unit near the impact that can see it
				if (alertRadius != 0)
				{
					long alertPos = Main.tileCenter(alertX, alertY);
					for (GameCanvas2 object = Main.firstObject; object != null; object = object.findNext())
					{
						if (!(object instanceof Unit))
						{
							continue;
						}

						Unit unit = (Unit)object;
						if (unit.isArmed() && Main.isActive(unit) && Main.isInRange(alertPos, unit.pos, alertRadius) && Main.sightTo(unit, alertX, alertY) == 1)
						{
							unit.target = null;
							unit.setState((byte)53);
							unit.resetActionTimer(Main.frameCounter);
							break;
						}
					}
				}

				// step back out of the terrain before stopping
				long stopPos = newPos;
				// Backing out uses a sixth of the speed. Each pass moves one such step against the
				// heading until the point is clear of terrain.
				speed /= 6;
				int newY2;
				int collisionX;
				int collisionY;
				do
				{
					int angle = (heading + 180) % 360;
					stopPos = (long)((int)(stopPos >> 32) + Main.sine(angle + 90, speed)) << 32 | (int)stopPos + Main.sine(angle, speed) & 0xffffffffL;
					int newX2 = (int)(stopPos >> 32);
					newY2 = (int)stopPos;
					collisionX = (newX2 < 0 ? newX2 - 65536 : newX2) >> 16;
					collisionY = (newY2 < 0 ? newY2 - 65536 : newY2) >> 16;
				}
				while (Main.hitsTerrain(Main.terrainAt(collisionX, collisionY), collisionX, collisionY, newY2, level));

				stop(stopPos, -1, -1, -1);
				return;
			}
			else if (collidesAt(newPos))
			{
				// Blocked by an object: the projectile stays put this frame, and visibility and
				// expiry are not checked.
				return;
			}
			else
			{
				Main.moveTo(this, newX, newY, true);
			}
		}

		// Nothing more to do once the projectile is out of the world.
		if (!linked)
		{
			return;
		}
		updateVisibility();
		if (homing && !onScreen)
		{
			removeFromWorld();
		}

		// Lifetime comes from typeTable row kind, column typeStride[kind] * subKind.
		if (stopped && Main.frameCounter - spawnTick > Main.typeTable[kind][Main.typeStride[kind] * subKind] && linked)
		{
			removeFromWorld();
		}
	}

	/**
	 * Returns true when other stops this projectile. Other projectiles and the owner never do.
	 * Anything else must be within half a tier of level or on stairs, and units of subKind 5 or 7
	 * are passed through.
	 */
	public final boolean blocksOther(GameCanvas2 other)
	{
		if (other instanceof Fighter)
		{
			return false;
		}
		else if (other == owner)
		{
			return false;
		}
		else if ((isWithinRange(level, other.level) || Main.isStairs(other.getSide())) && (!(other instanceof Unit) || other.subKind != 7 && other.subKind != 5))
		{
			if (other instanceof Unit)
			{
				Unit target = (Unit)other;
				if (target.isArmed())
				{
					// Armed shooters never hit armed units; otherwise the unit is killed and stop
					// records 26 or 28 and its current frame.
					if (owner.isArmed())
					{
						return false;
					}
					else
					{
						int animIdx = target.getFrameIndex(16, 4, Main.directionFrame(target.facing2));
						stop(target.pos, target.subKind == 3 ? 26 : 28, animIdx, -1);
						target.kill(false);
						return true;
					}
				}
				else if (target.isPeaceful())
				{
					if (owner.isPeaceful())
					{
						return false;
					}
					else if (target.state == 16)
					{
						return false;
					}
					owner.setTarget(target);
					if (target.state != 17)
					{
						GameCanvas2.spawn((byte)0, target.pos, target.level);
						Main.onPlayerHit();
						target.setState((byte)16);
						target.hitTick = Main.frameCounter;
					}
					stop(target.pos, -1, -1, -1);
					return true;
				}
				else if (target.subKind == 6)
				{
					// subKind 6 stops the shot yet reports no block.
					stop(target.pos, -1, -1, -1);
					return false;
				}
				else
				{
					return true;
				}
			}
			else if (other.subKind == 16)
			{
				// Objects of subKind 16 react once, after 500 frames of age: stage 1 marks them
				// done, and a type 15 object gets facing 3 on open tiles or 4 otherwise. The call
				// returns false either way.
				if (other.stage != 1 && Main.frameCounter - other.spawnTick > 500)
				{
					GameCanvas2.spawn((byte)0, other.pos, other.level);
					byte tileId = Main.terrainAt(other.tileX, other.tileY);
					int direction = Main.isOpenTile(tileId) ? 3 : 4;
					GameCanvas2 locator = GameCanvas2.spawn((byte)15, other.pos, other.level);
					locator.facing = direction;
					other.stage = 1;
					stop(other.pos, -1, -1, -1);
				}
				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Levels count 4096 per tier, so this means under half a tier apart: 1843 and 0 are within
	 * range, but 2048 and 0 are not.
	 */
	private static boolean isWithinRange(int level1, int level2)
	{
		return Math.abs(level1 - level2) < 2048;
	}

	/**
	 * Only a projectile still in flight collides.
	 */
	public final boolean isSolid()
	{
		return !stopped;
	}
}
