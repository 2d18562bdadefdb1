/**
 * A creature on the map, driven once per tick by the numbered states in onExpire. Its row in
 * Main.typeTable is picked by kind and subKind. Column 2 of that row gives the speed, column 3
 * the starting state and column 4 the animation interval. SubKinds 0 to 2 count as peaceful and 3
 * to 4 as armed; every other subKind is neither.
 */
public final class Unit extends GameCanvas2 {
    /**
     * Unit this one chases or holds. It is set by setTarget, findTarget and tryCapture, and
     * cleared in states 40 and 48 and by giveUp.
     */
    public Unit target;
    /**
     * Facing as direction bits, as the code decodes them: 1 is y-1, 2 is x+1, 4 is y+1 and 8 is
     * x-1. Combined bits give both components, and 0 is ignored by setFacing.
     */
    public byte facing2 = 4;
    /**
     * Distance for the next step in fixed point, where 65536 is one tile (positions become tiles
     * with >>16). rotateAndMove moves by exactly this much, and tryRotate grows and shrinks it in
     * steps of 4096.
     */
    public int moveBudget = 4096;
    /**
     * Number of the behaviour run by onExpire. Code should change it through setState so that
     * stateTicks and active stay in step with it. Outside the constructor, state 1 makes onExpire
     * return at once.
     */
    public byte state;
    /**
     * Ticks spent in the current state. setState and onPlaced reset it to 0, and onExpire adds one
     * only when the state did not change during that tick.
     */
    private int stateTicks;
    /**
     * Holds different data depending on state. It stores a facing for states 40 and 44, a state
     * number to return to for state 55, and a packed tile (x in the high 32 bits, y in the low 32)
     * for state 21.
     */
    public long savedPosition;
    /**
     * Cleared at the start of every onExpire and set by onPointerDown. State 41 reads it to decide
     * whether to try tryRouteAround.
     */
    private boolean blocked;
    /**
     * True when the unit moved or is easing this tick. It picks walking frames in getFrameIndex
     * and wider shot offsets in getTargetPoint. findTarget reads the player's value to decide
     * whether to re-pick a target.
     */
    public boolean moving;
    /**
     * Frame of the last shot. shootAt and state 52 compare it against a 15-tick or 30-tick
     * cooldown.
     */
    public int lastAttackTick;
    /**
     * Frame at which state 52 switched onto a moving player, or -1 for none. While it is less than
     * 50 frames old, shootAt returns null.
     */
    private int lastRepathTick;
    /**
     * Stored as given, and Integer.MIN_VALUE for recruits made in onPointerDown. kill passes them
     * to Main.onUnitMoved for armed units.
     */
    public int spawnX, spawnY;
    public long spawnPosition;
    public int initialLayer;
    /**
     * Links a unit and the subKind 7 recruit that onPointerDown creates, in both directions.
     * States 9 and 10 use the link, and state 10 clears it when its movement ends.
     */
    public Unit partner;
    /**
     * Tile byte written to the unit's tile when state 10 finishes, with -1 meaning none.
     */
    public byte pendingTile;
    /**
     * State 10 moves currentStep one unit per tick towards targetStep and ends when they are
     * equal. For example, going from 0 to 3 takes three ticks, and then both reset to 0.
     */
    public int currentStep, targetStep;
    /**
     * When state 10 ends with this set, the terrain under the unit shifts by -2 if it is a road
     * and by +2 otherwise.
     */
    public boolean upgrading;
    /**
     * Mirrors state != 0. It is set in the constructor and in setState.
     */
    public boolean active;
    public int hitTick;
    /**
     * Set by giveUp and by states 40 and 48, and cleared when tryRouteAround succeeds or state 43
     * picks a new facing. State 41 only tries tryRouteAround while this is set.
     */
    private boolean pathFailed;
    /**
     * When true, armed units skip all state logic in onExpire, but their stateTicks still count
     * up.
     */
    public static boolean passiveMode;
    /**
     * Randomised by resetActionTimer. updateAll ignores the unit until the frame counter is more
     * than 67 past this value.
     */
    private int nextActionTick;
    /**
     * Waypoints packed as x << 8 | y and read by followPath from pathIndex down towards 0, so
     * path[0] is the final goal. Only armed units get this buffer, so only they may run states
     * that call followPath.
     */
    public short[] path;
    /**
     * Index of the waypoint being approached. A negative value means the path is used up, which
     * states 52 and 53 check before calling followPath.
     */
    public int pathIndex;
    /**
     * Frame at which state 52 lost sight of its target at the end of its path, or -1. The unit
     * gives up after 250 ticks (subKind 3) or 330 ticks (others).
     */
    private int waitStartTick;
    /**
     * Frame at which followPath first failed to move towards a waypoint, or -1. After more than 50
     * frames stuck, followPath re-plans.
     */
    private int stuckSince;
    /**
     * Frame at which a subKind 4 unit stepped aside from a shot in state 52, or -1. While it is
     * set, state 41 runs at 1.5 times speed for at most 5 ticks.
     */
    private int chaseStartTick;
    /**
     * Direction used by states 13 and 14, set to 1 (y-1) on their first tick.
     */
    private int stepDirection;

    public Unit(byte type, int spawnX, int spawnY) {
        // Kind 9 is also the row that state 10 uses in Main.typeTable for partners.
        super((byte) 9, type);
        // Column 3 of the type's row gives the starting state. The row starts at typeStride[kind]
        // * type; for example, stride 5 and type 3 start at index 15, so the value is read from
        // index 18.
        setState((byte) Main.typeTable[kind][Main.typeStride[kind] * type + 3]);
        if (state != 0) {
            active = true;
        }
        this.spawnX = spawnX;
        this.spawnY = spawnY;
        setFacing(4);
        pendingTile = -1;
        hitTick = -1;
        waitStartTick = -1;
        // With now 0, nextActionTick lands between -5 and 4, so updateAll can react after frame 62
        // at the latest.
        resetActionTimer(0);
        // The path buffer is given only to armed units; followPath would fail on the null path of
        // any other unit.
        if (isArmed()) {
            pathIndex = 0;
            path = new short[50];
        }
        // -1 is the "not set" sentinel for each of these timers.
        stuckSince = -1;
        lastRepathTick = -1;
        chaseStartTick = -1;
    }

    /**
     * Builds a unit of the given subKind and places it at the fixed-point position of tile (tileX,
     * tileY), packed with x in the high 32 bits. The resulting position and level become its
     * recorded spawn point.
     */
    public static Unit create(byte subKind, int tileX, int tileY, int spawnX, int spawnY) {
        Unit unit = new Unit(subKind, spawnX, spawnY);
        // The low half is masked so a negative second value cannot overwrite the high half. Spawn
        // values are read after placeAt, and state 10 refreshes them when an upgrade ends.
        unit.placeAt((long) Main.toFixed(tileX) << 32 | Main.toFixed(tileY) & 0xffffffffL);
        unit.spawnPosition = unit.pos;
        unit.initialLayer = unit.level;
        return unit;
    }

    /**
     * Returns 10 for a subKind 2 unit that is not the player and 20 otherwise. State 16 also uses
     * this as the number of ticks to wait before moving to state 1.
     */
    public final int sortKey() {
        if (subKind == 2 && Main.player != this) {
            return 10;
        }
        return 20;
    }

    /**
     * Sets the next action frame to now plus a value from -5 to 4, taken from the absolute random
     * value mod 10. For Integer.MIN_VALUE the negation overflows and the result is now - 13.
     */
    void resetActionTimer(int now) {
        int r = Stopwatch.random.nextInt();
        nextActionTick = now + (r < 0 ? -r : r) % 10 - 5;
    }

    public final void setTarget(Unit unit) {
        // Assigning the same unit again does nothing, so repeated calls cost nothing.
        if (unit == target) {
            return;
        }
        target = unit;
    }

    /**
     * Reacts to tile (j, k): b is the terrain byte there and b1 the tile byte. A peaceful player
     * acts on b1. An armed, unselected unit in state 41 facing a wall backs off into state 42. Any
     * other unit that is neither peaceful nor armed only sets blocked. Peaceful and armed units
     * then check terrain 39, 40, 43 or 44 for a recruit to pair with.
     */
    public final void onPointerDown(int j, int k) {
        byte b = Main.terrainAt(j, k);
        byte b1 = Main.tiles[j + k * Main.mapWidth];
        Unit unit;
        if (isPeaceful()) {
            if (this == Main.player) {
                // Tile bytes 9 and 10 start the 20-tick step of state 13.
                if (b1 == 9 || b1 == 10) {
                    setState((byte) 13);
                } else if (Main.isPickup(b1)) {
                    // Clears the slot at the player's own tile and level before removing the
                    // pickup byte from (j, k).
                    Main.clearSlot(Main.player.tileX, Main.player.tileY, Main.player.level);
                    Main.tiles[j + k * Main.mapWidth] = 0;
                    Main.refreshTile(j, k);
                    Main.playSound(8);
                } else if (b1 == 38) {
                    // Spawns kind 21 at the tile centre, at a level made from the terrain height
                    // shifted left by 12, and then empties the tile.
                    GameCanvas2.spawn((byte) 21, Main.tileCenter(j, k), Main.tileHeight(Main.terrainAt(j, k), false) << 12);
                    Main.refreshMap();
                    Main.tiles[j + k * Main.mapWidth] = 0;
                    Main.refreshTile(j, k);
                    Main.playSound(8);
                } else if (b1 == 34 || b1 == 35) {
                    // Only subKind 0 enters the pushing state 8 on tiles 34 and 35; onPointerUp
                    // clears lastAlarmTick again when it leaves.
                    if (Main.player.subKind == 0) {
                        setState((byte) 8);
                        Main.refreshTile(j, k);
                    }
                } else if (b1 == 33) {
                    // Tile 33 becomes 60 while an object of kind 9 or 10, chosen by Main.isDay, is
                    // spawned on it. onPointerUp turns 60 back into 33 once no kind 9 object is
                    // left on the tile.
                    Main.tiles[j + k * Main.mapWidth] = 60;
                    Main.refreshTile(j, k);
                    setState((byte) 19);
                    GameCanvas2.spawn(Main.isDay() ? (byte) 9 : (byte) 10, Main.tileCenter(j, k), Main.player.level).facing = 13408614;
                } else if (b1 == 60) {
                    setState((byte) 19);
                }
            }
            unit = this;
        } else {
            if (!isArmed()) {
                blocked = true;
                return;
            }
            if (!Main.isSelected(this) && state == 41 && Main.isWallTile(b1)) {
                setState((byte) 42);
                blocked = true;
                return;
            }
            unit = this;
        }
        if (b == 39 || b == 40 || b == 43 || b == 44) {
            // Looks for an existing object matching 9 and 7, which are the kind and subKind given
            // to the recruit below, so that each tile gets at most one recruit.
            Unit recruit = (Unit) Main.findObject(j, k, 9, 7, 0, null, -1);
            if (recruit == null) {
                // The recruit has no real spawn tile, so it gets Integer.MIN_VALUE. kill reads
                // spawnX only for armed units, and subKind 7 is not armed.
                recruit = create((byte) 7, j, k, Integer.MIN_VALUE, Integer.MIN_VALUE);
                unit.partner = recruit;
                recruit.partner = unit;
                // State 9 pushes towards the recruit for up to 20 ticks and then starts the
                // recruit's state 10.
                unit.setState((byte) 9);
            }
        }
        blocked = true;
    }

    /**
     * Runs when the player leaves tile (j, k). It does nothing while GameCanvas2.isEnabled() is
     * true or for any unit other than the player.
     */
    public final void onPointerUp(int j, int k) {
        if (GameCanvas2.isEnabled()) {
            return;
        }
        if (this == Main.player) {
            byte b = Main.tiles[j + k * Main.mapWidth];
            // Tile 60 reverts to 33 only when no kind 9 object remains on the tile at the player's
            // level.
            if (b == 60 && Main.findObject(j, k, 9, -1, -1, null, super.level) == null) {
                Main.tiles[j + k * Main.mapWidth] = 33;
                Main.refreshTile(j, k);
                Main.onTileRevealed();
                return;
            }
            if (super.subKind == 0 && (b == 34 || b == 35)) {
                Main.lastAlarmTick = -1;
            }
        }
    }

    /**
     * Only peaceful or armed units can be targeted, and none can while GameCanvas2.isRunning() is
     * true.
     */
    public final boolean isTargetable() {
        if (GameCanvas2.isRunning()) {
            return false;
        }
        if (!isArmed() && !isPeaceful()) {
            return false;
        }
        return true;
    }

    /**
     * True for subKinds other than 0 to 4. While GameCanvas2.isRunning() is true, isArmed reports
     * false, so subKinds 3 and 4 count as movable then.
     */
    public final boolean isMovable() {
        if (!isArmed() && !isPeaceful()) {
            return true;
        }
        return false;
    }

    /**
     * With vfx set, a peaceful unit plays a sound and spawns kind 1 at a point shifted by
     * Main.sine(360, 49152) on x and Main.sine(270, 49152) on y. An armed unit spawns kinds 0 and
     * 15 and reports its spawn tile. Other subKinds get no effect. In every case the unit is
     * removed only if it is marked.
     */
    public final void kill(boolean vfx) {
        if (GameCanvas2.isRunning()) {
            return;
        }
        if (vfx) {
            if (isPeaceful()) {
                Main.playStateSound(subKind);
                GameCanvas2.spawn((byte) 1, ((long) ((int) (pos >> 32) + Main.sine(360, 49152)) << 32) | ((int) pos + Main.sine(270, 49152)) & 0xffffffffL, this.level);
            } else if (isArmed()) {
                GameCanvas2.spawn((byte) 0, this.pos, this.level);
                // The spawned kind 15 object carries the dead unit's subKind in its facing field.
                GameCanvas2.spawn((byte) 15, this.pos, this.level).facing = subKind;
                Main.onUnitMoved(spawnX, spawnY);
            }
        }
        if (this.marked) {
            removeFromWorld();
        }
    }

    /**
     * Resets movement and animation when the unit is placed in the world. A peaceful unit listed
     * in Main.guards restarts the state 14 walk. stateTicks is reset afterwards in every case,
     * because setState would leave the counter alone if the state were already 14.
     */
    public final void onPlaced() {
        moveBudget = 4096;
        moving = false;
        frame = 0;
        lastTick = 0;
        if (isPeaceful()) {
            boolean eliteUnit = false;
            for (int j = 2; j >= 0; j--) {
                if (this == Main.guards[j]) {
                    eliteUnit = true;
                }
            }
            if (eliteUnit) {
                setState((byte) 14);
            }
        }
        stateTicks = 0;
        refreshLevel();
    }

    /**
     * Returns 23 for subKinds 0 to 4, 38 for subKind 8 and 24 for all others. While
     * GameCanvas2.isRunning() is true, isArmed is false, so subKinds 3 and 4 get 24 then.
     */
    public final int getDrawOffset() {
        if (subKind == 1 || isArmed()) {
            return 23;
        }
        if (subKind == 2) {
            return 23;
        }
        if (subKind == 0) {
            return 23;
        }
        if (subKind == 8) {
            return 38;
        }
        return 24;
    }

    /**
     * Returns 3 for subKinds 0 to 4 and 0 otherwise. The same running-state exception for subKinds
     * 3 and 4 applies as in getDrawOffset.
     */
    public final int getExtraOffset() {
        if (subKind == 1 || isArmed()) {
            return 3;
        }
        if (subKind == 2) {
            return 3;
        }
        if (subKind == 0) {
            return 3;
        }
        return 0;
    }

    /**
     * Runs one tick of the state machine. State 1 exits at once without counting ticks. Every
     * "break stateLoop" leaves only the state branch, so the tick counter at the end still runs.
     */
    public final void onExpire() {
        if (state == 1) {
            return;
        }
        moving = false;
        byte startState = state;
        blocked = false;
        stateLoop:
        if ((!passiveMode || !isArmed()) && state != 0) {
            if (state == 40) {
                target = null;
                // If no wall-following route is found, the unit turns left or right from the
                // facing stored in savedPosition and enters state 49.
                if (!tryRouteAround(this)) {
                    pathFailed = true;
                    turnAside(this, (int) savedPosition, true);
                }
            } else if (state == 41) {
                // A subKind 4 unit that stepped aside in state 52 gets 1.5 times its speed; for
                // example, speed 8192 gives 12288.
                if (chaseStartTick != -1) {
                    moveBudget = getSpeed() * 3 >> 1;
                }
                // While stepping aside, the move is not forced and the budget is not adjusted, so
                // the boosted budget set above is used as it is.
                boolean canMove = tryRotate(facing2, chaseStartTick == -1, chaseStartTick == -1);
                if (chaseStartTick != -1) {
                    // The step aside continues only while the move succeeds and fewer than 5
                    // frames have passed; otherwise normal patrol resumes.
                    if (canMove && Main.frameCounter - chaseStartTick < 5) {
                        break stateLoop;
                    }
                    chaseStartTick = -1;
                }
                // The unit falls back to state 40 only if no target is seen, no route is found, it
                // cannot move and it has spent more than 10 ticks here. spotTarget goes first and
                // may switch to state 45. tryRouteAround is tried only when both pathFailed and
                // blocked are set.
                if (state == 41 && !spotTarget(this, false, false)
                        && (!pathFailed || !blocked || !tryRouteAround(this))
                        && !canMove && stateTicks > 10) {
                    setState((byte) 40);
                    // Records the facing so that state 40 can turn aside from it.
                    savedPosition = facing2;
                }
            } else if (state == 42) {
                moveBudget = 4096;
                // Eases to the tile centre and moves on to state 43 once centred, blocked or past
                // 20 ticks.
                if (!tryMove(-1, 0, 1) || stateTicks > 20) {
                    setState((byte) 43);
                }
            } else if (state == 43) {
                if (!spotTarget(this, false, false)) {
                    int r = Stopwatch.random.nextInt();
                    // Waits a random 0 to 5 ticks before choosing a direction, so that units do
                    // not all move off together.
                    if (stateTicks > (r < 0 ? -r : r) % 6) {
                        pathFailed = false;
                        byte tileAt = Main.tiles[tileX + tileY * Main.mapWidth];
                        if (tileAt == 17) {
                            turnAside(this, 0, true);
                        } else {
                            // Tile bytes 13 to 16 give facings 1, 2, 4 and 8; tile 17 picks a
                            // random free direction instead.
                            setFacing(1 << tileAt - 13);
                            setState((byte) 41);
                        }
                    }
                }
            } else if (state == 44) {
                if (stateTicks > 8 && !spotTarget(this, false, false)) {
                    // Restores the facing that updateAll saved before it turned the unit towards a
                    // point.
                    setFacing((byte) (int) savedPosition);
                    savedPosition = 0L;
                    setState((byte) 41);
                }
            } else if (state == 45) {
                Unit pathGoal = findTarget(this, false);
                if (pathGoal == null) {
                    setState((byte) 40);
                } else {
                    target = pathGoal;
                    long goalPos = pathGoal.pos;
                    int gx = (int) (goalPos >> 32);
                    int gy = (int) goalPos;
                    // Plans a route to the tile holding the chosen guard. A result of 1 or 2 means
                    // the unit can chase, and any other result gives up into state 48.
                    int step = Main.tryStepInto(this, (gx < 0 ? gx - 65536 : gx) >> 16, (gy < 0 ? gy - 65536 : gy) >> 16);
                    if (step != 1 && step != 2) {
                        giveUp(this);
                    } else {
                        setState((byte) 52);
                    }
                }
            } else if (state == 52) {
                if (subKind == 4) {
                    int cx = tileX;
                    int cy = tileY;
                    // Unit step along the facing; for example, facing 2 gives (1, 0) and facing 1
                    // gives (0, -1).
                    int dirX = ((facing2 & 2) == 0 ? 0 : 1) + ((facing2 & 8) == 0 ? 0 : -1);
                    int dirY = ((facing2 & 4) == 0 ? 0 : 1) + ((facing2 & 1) == 0 ? 0 : -1);
                    boolean peaceShield = false;
                    // A shot from a peaceful unit in the line ahead makes this unit step aside.
                    for (int step = 4; step >= 0; step--) {
                        Fighter detected = (Fighter) Main.findObject(cx, cy, 10, 2, -1, null, -1);
                        if (detected != null && detected.owner.isPeaceful()) {
                            turnAside(this, facing2, false);
                            // Starts the short sideways dash that state 41 runs at higher speed.
                            chaseStartTick = Main.frameCounter;
                            peaceShield = true;
                            break;
                        }
                        cx += dirX;
                        cy += dirY;
                    }
                    if (peaceShield) {
                        break stateLoop;
                    }
                }
                Unit unit = findTarget(this, false);
                // When the chosen guard is already held, the unit switches to the player if the
                // player is moving, in range and in clear line. lastRepathTick then blocks
                // shootAt from firing for 50 ticks.
                if (unit != null && unit.state == 17) {
                    Unit player = Main.player;
                    if (player.moving && Main.isInRange(player.pos, pos, 491520)
                            && isPathClear(this, player.pos, 491520)) {
                        setTarget(player);
                        lastRepathTick = Main.frameCounter;
                        setState((byte) 52);
                        Main.tryStepInto(this, player.tileX, player.tileY);
                    }
                } else {
                    // Arrived means the target is on the same tile and the unit could not move
                    // closer, because it was already within 4096 of the target or blocked. Nothing
                    // else happens on such a tick.
                    GameCanvas2 current = target;
                    boolean arrived = current != null && current.tileX == tileX && current.tileY == tileY
                            && !tryMoveTo(facing2, 0, 1, current.pos);
                    if (!arrived) {
                        // A different best target means re-planning through state 45.
                        if (unit != target) {
                            setState((byte) 45);
                            waitStartTick = -1;
                        } else if (pathIndex < 0) {
                            boolean keepChasing = false;
                            if (canSee(this, target.pos, true)) {
                                waitStartTick = -1;
                                keepChasing = true;
                            } else if (waitStartTick == -1
                                    || Main.frameCounter - waitStartTick < (subKind == 3 ? 250 : 330)) {
                                keepChasing = true;
                                if (waitStartTick == -1) {
                                    waitStartTick = Main.frameCounter;
                                }
                            }
                            int step;
                            // tryStepInto runs only when keepChasing is true. A failed step or an
                            // expired wait ends in giveUp.
                            if (!keepChasing || (step = Main.tryStepInto(this, unit.tileX, unit.tileY)) != 1 && step != 2) {
                                giveUp(this);
                            }
                        } else if (followPath(this)) {
                            GameCanvas2 target1 = target;
                            boolean heavy = subKind == 3;
                            boolean attacked;
                            // subKind 3 fires every 30 ticks at range 294912 (4.5 tiles), and the
                            // others every 15 ticks at range 393216 (6 tiles). Both also need a
                            // clear line.
                            if (Main.frameCounter - lastAttackTick >= (heavy ? 30 : 15)
                                    && Main.isInRange(target1.pos, pos, heavy ? 294912 : 393216)
                                    && isPathClear(this, target1.pos, 491520)) {
                                setState((byte) 46);
                                attacked = true;
                            } else {
                                attacked = false;
                            }
                            if (attacked) {
                                waitStartTick = -1;
                            }
                            // Every tenth tick in this state, a visible target causes a re-plan to
                            // its current tile.
                            if (stateTicks % 10 == 0 && canSee(this, unit.pos, true)) {
                                Main.tryStepInto(this, unit.tileX, unit.tileY);
                            }
                        }
                    }
                }
            } else if (state == 53) {
                // Following a path without a target: as soon as a guard is seen, the unit switches
                // to state 45.
                if (findTarget(this, false) != null) {
                    setState((byte) 45);
                    waitStartTick = -1;
                } else if (pathIndex < 0) {
                    giveUp(this);
                } else {
                    followPath(this);
                }
            } else if (state == 46) {
                // The aim wind-up lasts until stateTicks exceeds 1, that is, until the third tick
                // in this state.
                if (stateTicks > 1) {
                    setFacing(angleTo(target));
                    setState((byte) 47);
                }
            } else if (state == 47) {
                setFacing(angleTo(target));
                boolean heavy = subKind == 3;
                // subKind 3 shoots with spread 10 and a 30-tick cooldown, and the others with
                // spread 5 and 15. The unit returns to state 52 even if shootAt returned null.
                shootAt(this, target, heavy ? 10 : 5, heavy ? 30 : 15, true);
                Main.tryStepInto(this, target.tileX, target.tileY);
                setState((byte) 52);
            } else if (state == 48) {
                // After giving up and waiting 10 ticks, the unit faces the player on the axis
                // across its current heading.
                if (stateTicks > 10) {
                    target = null;
                    pathFailed = true;
                    long playerPos = Main.player.pos;
                    int deltaX;
                    int deltaY;
                    // A facing with no x component, such as 1 or 4, turns the unit left or right
                    // towards the player's x. A facing with an x component turns it up or down
                    // instead.
                    if (((facing2 & 2) == 0 ? 0 : 1) + ((facing2 & 8) == 0 ? 0 : -1) == 0) {
                        deltaX = (int) (playerPos >> 32) - (int) (pos >> 32);
                        deltaY = 0;
                    } else {
                        deltaX = 0;
                        deltaY = (int) playerPos - (int) pos;
                    }
                    setFacing(Main.directionOf(deltaX, deltaY));
                    setState((byte) 41);
                }
            } else if (state == 49) {
                boolean chasing = spotTarget(this, false, false);
                if (!chasing && stateTicks > 10) {
                    setState((byte) 41);
                }
            } else if (state == 50) {
                // The warning pause from updateAll lasts 4 ticks before the chase starts.
                if (stateTicks > 3) {
                    setState((byte) 45);
                }
            } else if (state == 16) {
                // Waits sortKey() ticks: 10 for a subKind 2 non-player and 20 otherwise.
                if (stateTicks > sortKey()) {
                    setState((byte) 1);
                }
            } else if (state == 17) {
                // Searches near the held unit with Main.findNearbyUnit, first with 3 and then with
                // 4.
                Unit captor = Main.findNearbyUnit(tileX, tileY, 3, -1, null);
                if (captor == null) {
                    captor = Main.findNearbyUnit(tileX, tileY, 4, -1, null);
                }
                if (captor != null) {
                    // If every listed guard is empty or held, Main.allClear is set. Otherwise,
                    // while the unit stays held, a wave is spawned every 40 frames.
                    boolean inFight = false;
                    int j = 2;
                    while (j >= 0) {
                        Unit elite = Main.guards[j];
                        if (elite != null && elite.state != 17) {
                            inFight = true;
                            break;
                        }
                        j--;
                    }
                    if (!inFight) {
                        Main.allClear = true;
                    } else if (Main.frameCounter % 40 == 0) {
                        Main.spawnWave();
                    }
                } else {
                    // No nearby captor means release. The sound alternates between 4 and 5
                    // depending on whether the frame counter is even or odd.
                    setState((byte) 1);
                    Main.playSound(4 + (Main.frameCounter & 1));
                }
            } else if (state == 15) {
                Main.updateWave();
            } else if (state == 10) {
                // When the steps are done, a partner goes back to the starting state of its type
                // and the link is broken on both sides.
                if (targetStep == currentStep) {
                    Unit u1 = partner;
                    if (u1 != null) {
                        byte partnerKind = u1.subKind;
                        u1.setState((byte) Main.typeTable[9][Main.typeStride[9] * partnerKind + 3]);
                        u1.partner = null;
                        setState((byte) 12);
                    } else if (marked) {
                        removeFromWorld();
                    }
                    currentStep = 0;
                    targetStep = 0;
                    // The pending tile is written only once the movement has finished.
                    if (pendingTile != -1) {
                        Main.setTile(tileX, tileY, pendingTile, true);
                        pendingTile = -1;
                    }
                    partner = null;
                    if (upgrading) {
                        byte b = Main.terrainAt(tileX, tileY);
                        int addValue = Main.isRoad(b) ? -2 : 2;
                        // Toggles the terrain under the unit by 2 and makes the new position and
                        // level the spawn point.
                        Main.setTile(tileX, tileY, (byte) (b + addValue), true);
                        refreshLevel();
                        spawnPosition = pos;
                        initialLayer = level;
                        upgrading = false;
                        if (marked) {
                            removeFromWorld();
                        }
                    }
                } else {
                    // Moves one step per tick towards targetStep. A partner copies the new level
                    // so that both are drawn at the same height.
                    currentStep = targetStep > currentStep ? currentStep + 1 : currentStep - 1;
                    refreshLevel();
                    if (partner != null) {
                        partner.level = level;
                        partner.updateScreenPos();
                    }
                }
            } else if (state == 12) {
                // Waits until no other kind 9 object shares the tile before moving to state 11.
                if (Main.findObject(tileX, tileY, 9, -1, -1, this, -1) == null) {
                    setState((byte) 11);
                }
            } else if (state == 11) {
                byte tile = Main.terrainAt(tileX, tileY);
                Main.setGateTile(!Main.isRoad(tile), this, tile);
            } else if (state == 8) {
                moveBudget = 4096;
                // Pushes towards the tile centre for up to 20 ticks, then records the alarm frame
                // and stops in state 1.
                if (!tryMove(facing2, 0, 1) || stateTicks > 20) {
                    Main.lastAlarmTick = Main.frameCounter;
                    setState((byte) 1);
                }
            } else if (state == 9) {
                moveBudget = 4096;
                if (!tryMove(facing2, 0, 1) || stateTicks > 20) {
                    // partner is never null here, because state 9 is only entered from
                    // onPointerDown right after the pair is linked.
                    Unit peer = partner;
                    byte wallTile = Main.terrainAt(peer.tileX, peer.tileY);
                    Main.setGateTile(Main.isRoad(wallTile), peer, wallTile);
                    // After pushing, the player enters state 15 and other units go idle, while the
                    // recruit starts its state 10 movement.
                    setState(this == Main.player ? (byte) 15 : (byte) 0);
                    peer.setState((byte) 10);
                    // Alerts units on the tiles left of, right of and below the recruit at its
                    // level; the tile above is not included.
                    alertNearby(peer.tileX - 1, peer.tileY, peer.level);
                    alertNearby(peer.tileX + 1, peer.tileY, peer.level);
                    alertNearby(peer.tileX, peer.tileY + 1, peer.level);
                }
            } else if (state == 18) {
                if (stateTicks > 5 && Main.alarmActive != 0) {
                    setState((byte) 1);
                }
            } else if (state == 13) {
                if (!GameCanvas2.isRunning()) {
                    if (stateTicks == 0) {
                        stepDirection = 1;
                    }
                    // Steps in direction 1 for at most 20 ticks, or until blocked, then flags
                    // Main.hasTarget. The whole state is skipped while GameCanvas2.isRunning() is
                    // true.
                    moveBudget = 4096;
                    boolean canMove = tryRotate(stepDirection, false, false);
                    moving = true;
                    if (!canMove || stateTicks > 19) {
                        setState((byte) 0);
                        Main.hasTarget = true;
                    }
                }
            } else if (state == 14) {
                if (stateTicks == 0) {
                    stepDirection = 1;
                }
                moveBudget = 4096;
                tryRotate(stepDirection, false, false);
                // Walks in direction 1 until stateTicks exceeds 25 for the player or 15 for
                // others, whether or not the step succeeds.
                if (stateTicks > (this == Main.player ? 25 : 15)) {
                    moving = false;
                    setState((byte) 1);
                }
            } else if (state == 4) {
                // States 4 and 5 slide right and left and then remove the unit. States 6 and 7
                // slide the same way but stay, ending centred on their tile in state 0.
                advance(2, true);
            } else if (state == 5) {
                advance(8, true);
            } else if (state == 6) {
                advance(2, false);
            } else if (state == 7) {
                advance(8, false);
            } else if (state == 19) {
                // Eases to the tile centre for up to 20 ticks, then stops in state 1.
                boolean canMove = tryMove(-1, 0, 1);
                if (!canMove || stateTicks > 20) {
                    setState((byte) 1);
                }
            } else if (state == 55) {
                long center = Main.tileCenter(tileX, tileY);
                int nx = (int) (center >> 32);
                int ny = (int) center;
                int cx = (int) (pos >> 32);
                int cy = (int) pos;
                int absDx;
                int absDy;
                // The unit halves the gap to the tile centre each tick. It returns to the saved
                // state once both axes are within 8192 or after 3 ticks; for example, 20000 off
                // moves 10000.
                if (stateTicks > 3 || ((absDx = cx - nx) < 0 ? -absDx : absDx) < 8192
                        && ((absDy = cy - ny) < 0 ? -absDy : absDy) < 8192) {
                    setState((byte) (int) savedPosition);
                } else {
                    moveTo((long) (nx + cx >> 1) << 32 | ny + cy >> 1 & 0xffffffffL);
                    moving = true;
                }
            } else if (state == 21) {
                // savedPosition holds the destination tile, with x in the high 32 bits and y in
                // the low 32 bits.
                int tx = (int) (savedPosition >> 32);
                int ty = (int) savedPosition;
                if (tileX == tx && tileY == ty) {
                    // On the destination tile, the unit eases to its centre and enters state 22
                    // once it stops.
                    if (!tryMove(-1, 0, 1)) {
                        setState((byte) 22);
                    } else {
                        moving = true;
                    }
                } else {
                    setFacing(Main.directionOf(tx - tileX, ty - tileY));
                    moveBudget = getSpeed();
                    if (isPeaceful()) {
                        // Peaceful units walk at three fifths of their speed; for example, 10000
                        // becomes 6000.
                        moveBudget = moveBudget * 3 / 5;
                    }
                    rotateAndMove(facing2, false);
                    moving = true;
                }
            }
        }
        // A state entered during this tick therefore starts its next tick at stateTicks 0.
        if (state == startState) {
            stateTicks++;
        }
    }

    /**
     * Slides the unit one tile along x over 24 ticks, moving 65536 / 24 = 2730 per tick. On the
     * 25th call, stateTicks is 24, and the unit is either removed or snapped to its tile centre
     * and set idle. Only bits 2 and 8 of facing are read.
     */
    private void advance(int facing, boolean removeAtEnd) {
        if (GameCanvas2.isEnabled()) {
            return;
        }
        if (stateTicks == 24) {
            if (removeAtEnd) {
                removeFromWorld();
                return;
            }
            moveTo(Main.tileCenter(tileX, tileY));
            setState((byte) 0);
            return;
        }
        int moveX = ((facing & 2) == 0 ? 0 : 1) + ((facing & 8) == 0 ? 0 : -1);
        moveX <<= 16;
        moveTo(((long) ((int) (pos >> 32) + moveX / 24) << 32) | ((int) pos & 0xffffffffL));
        if (state == 6 || state == 7) {
            // States 6 and 7 are the ones in which blocksOther lets a crusher kill; the result of
            // collidesAt is not used here.
            collidesAt(pos);
        }
    }

    public final void expireIfOld() {
        if (GameCanvas2.isEnabled()) {
            return;
        }
        updateVisibility();
    }

    /**
     * Decides whether other blocks this unit, as judged by the true or false result. Along the way
     * it can register a guard, start a capture, remove an object or kill a unit. Shots fired by
     * this unit never block it.
     */
    public final boolean blocksOther(GameCanvas2 other) {
        if (other instanceof Fighter) {
            if (((Fighter) other).owner == this) {
                return false;
            }
        } else if (other instanceof Unit) {
            Unit unit = (Unit) other;
            Unit victim;
            Unit crusher;
            if (unit.isPeaceful()) {
                // The player meeting a peaceful unit whose guard slot, picked by its subKind, is
                // empty takes it as a guard and shows message 59 plus the slot. A guard already in
                // place lets the player pass.
                if (this == Main.player) {
                    byte slot = unit.subKind;
                    if (Main.guards[slot] == null) {
                        Main.showMessage(59 + slot);
                        Main.guards[slot] = unit;
                        return true;
                    }
                    return false;
                }
                if (isPeaceful()) {
                    return false;
                }
                if (isArmed()) {
                    return tryCapture(this, unit);
                }
                // A unit that is neither peaceful nor armed, and not subKind 6, blocks. A subKind
                // 6 unit becomes the crusher of the peaceful unit.
                if (subKind != 6) {
                    return true;
                }
                victim = unit;
                crusher = this;
            } else if (unit.isArmed()) {
                if (isArmed()) {
                    return true;
                }
                if (isPeaceful()) {
                    return tryCapture(unit, this);
                }
                if (subKind != 6) {
                    return true;
                }
                victim = unit;
                crusher = this;
            } else {
                // The player can walk through subKind 5, and removes it with a kind 20 effect when
                // it stands on a hazard tile. Other units pass through it.
                if (unit.subKind == 5) {
                    if (this == Main.player) {
                        byte tile = Main.tiles[unit.tileX + unit.tileY * Main.mapWidth];
                        if (Main.isHazard(tile)) {
                            GameCanvas2.spawn((byte) 20, unit.pos, unit.level);
                            unit.removeFromWorld();
                            return false;
                        }
                        return true;
                    }
                    return false;
                }
                if (unit.subKind == 7) {
                    // A recruit in state 11 blocks everyone except the unit pushing it in state 9.
                    // In state 10 it blocks only a unit facing straight at it.
                    if (unit.state == 11) {
                        return state != 9;
                    }
                    if (unit.state == 10) {
                        int dir = Main.directionOf(unit.tileX - tileX, unit.tileY - tileY);
                        return facing2 == dir;
                    }
                    return false;
                }
                // Only a peaceful or armed unit meeting subKind 6 goes on to the crush check as
                // the victim.
                if (unit.subKind != 6 || !isPeaceful() && !isArmed()) {
                    return true;
                }
                victim = this;
                crusher = unit;
            }
            // A crusher in state 6 or 7 on the same layer kills the other unit.
            if (victim.level == crusher.level && (crusher.state == 6 || crusher.state == 7)) {
                victim.kill(true);
            }
        }
        return true;
    }

    public final boolean isSolid() {
        return true;
    }

    /**
     * Ignored while GameCanvas2.isRunning() is true. Setting the same state keeps stateTicks, so a
     * state cannot be restarted this way.
     */
    public final void setState(byte newState) {
        if (GameCanvas2.isRunning()) {
            return;
        }
        if (state == newState) {
            return;
        }
        state = newState;
        stateTicks = 0;
        active = newState != 0;
        // For the selected unit, every state change updates Main.lastEventTick, and plays sound 6
        // when Main.state is 13.
        if (Main.isSelected(this)) {
            if (Main.state == 13) {
                Main.playSound(6);
            }
            Main.lastEventTick = Main.frameCounter;
        }
    }

    /**
     * Turns column 2 of the type row into a step size. Both branches divide value << 12 by 100,
     * the second through * 60 / 6000. For example, 250 gives 10240. Moving up or down on stairs
     * divides by 3. The result is never below 4096, and it is 0 while GameCanvas2.isRunning() is
     * true.
     */
    public final int getSpeed() {
        if (GameCanvas2.isRunning()) {
            return 0;
        }
        boolean armed = isArmed();
        int speed;
        int min;
        if (armed) {
            speed = Main.typeTable[kind][Main.typeStride[kind] * subKind + 2] << 12;
            min = 100;
        } else {
            speed = (Main.typeTable[kind][Main.typeStride[kind] * subKind + 2] << 12) * 60;
            min = 6000;
        }
        speed /= min;
        if (Main.isStairs(getSide()) && (facing2 == 1 || facing2 == 4)) {
            speed /= 3;
        }
        if (armed) {
            speed = 100 * speed / 100;
        }
        if (speed > 4096) {
            return speed;
        }
        return 4096;
    }

    /**
     * Returns the direction from this unit's position to the given unit's position.
     */
    public final int angleTo(Unit unit) {
        long dir = unit.pos;
        return Main.directionOf((int) (dir >> 32) - (int) (pos >> 32), (int) dir - (int) pos);
    }

    /**
     * Eases towards the centre of the current tile, allowing range tiles of slack on x.
     */
    public final boolean tryMove(int d, int i, int range) {
        return tryMoveTo(d, 0, range, Main.tileCenter(tileX, tileY));
    }

    /**
     * Returns true while the unit is still travelling towards point. It returns false once the
     * unit is within range*4096 on x and 4096 on y, where it tries to snap onto the point, and
     * also when the next step is blocked. It steps half the remaining gap per call: 20000 away on
     * x moves 10000.
     */
    private boolean tryMoveTo(int facing, int yOffset, int range, long point) {
        if (GameCanvas2.isEnabled()) {
            return false;
        }
        int cx = (int) (point >> 32);
        int cy = (int) point + (yOffset << 12);
        int c1x = (int) (pos >> 32);
        int c1y = (int) pos;
        int dx = cx - c1x;
        int dy = cy - c1y;
        int absDx = dx < 0 ? -dx : dx;
        // Close enough on both axes: the unit tries to snap onto the point and reports arrival.
        if (absDx <= range << 12 && (dy < 0 ? -dy : dy) <= 4096) {
            moving = false;
            tryPlaceAt(cx, cy);
            return false;
        }
        // Closes the x gap first while it exceeds 4096, and only then the y gap. A collision stops
        // the move and also counts as arrival.
        if (absDx > 4096) {
            if (tryPlaceAt(c1x + cx >> 1, c1y)) {
                moving = false;
                return false;
            }
        } else if (tryPlaceAt(c1x, c1y + cy >> 1)) {
            moving = false;
            return false;
        }
        if (facing != -1) {
            setFacing(facing);
        } else {
            setFacing((byte) Main.directionOf(dx, dy));
        }
        moving = true;
        return true;
    }

    /**
     * Moves to (x, y) only when that spot is free, and returns true when it is blocked.
     */
    private boolean tryPlaceAt(int x, int y) {
        boolean colliding = collidesAt((((long) x) << 32) | (y & 0xffffffffL));
        if (!colliding) {
            Main.moveTo(this, x, y, false);
        }
        return colliding;
    }

    public final boolean isArmed() {
        if (GameCanvas2.isRunning()) {
            return false;
        }
        if (subKind != 3 && subKind != 4) {
            return false;
        }
        return true;
    }

    public final boolean isPeaceful() {
        if (subKind != 1 && subKind != 0 && subKind != 2) {
            return false;
        }
        return true;
    }

    /**
     * Outside states 16 and 17, and for those states when Main.state is not 13, the frame is row n
     * times 4 plus a walking frame from 0 to 3, or frame 0 when standing still. States 16 and 17
     * in Main.state 13 cycle through 16 frames, advancing on every call.
     */
    public final int getFrameIndex(int i, int i1, int n) {
        if (state != 17 && state != 16 || Main.state != 13) {
            n <<= 2;
            if (moving) {
                n += nextAnimationFrame() % 4;
            } else {
                frame = 0;
            }
            return n;
        }
        ++frame;
        return frame % 16;
    }

    public final int nextAnimationFrame() {
        // Column 4 of the type row gives the number of frames between animation steps.
        int interval = Main.typeTable[kind][Main.typeStride[kind] * subKind + 4];
        // The animation stalls when the integrity check fails.
        if (checkE != GameCanvas2.hashString(strings[13]) - elapsedMs) {
            return 0;
        }
        int now = Main.frameCounter;
        if (now - lastTick >= interval) {
            lastTick = now;
            ++frame;
        }
        return frame;
    }

    /**
     * Ignores 0. A change of the player's facing updates Main.facingDx and Main.facingDy only for
     * their non-zero components; for example, d = 2 sets facingDx to 1 and keeps facingDy.
     */
    public final void setFacing(int d) {
        if (d == 0) {
            return;
        }
        if (this == Main.player && d != facing2) {
            int directionX = ((d & 2) == 0 ? 0 : 1) + ((d & 8) == 0 ? 0 : -1);
            int directionY = ((d & 4) == 0 ? 0 : 1) + ((d & 1) == 0 ? 0 : -1);
            if (directionX != 0) {
                Main.facingDx = directionX;
            }
            if (directionY != 0) {
                Main.facingDy = directionY;
            }
        }
        facing2 = (byte) d;
    }

    /**
     * Tries to step in newFacing, and always faces it afterwards. With countBudget, a successful
     * step clamps the budget to the speed and then adds 4096 while it is below the speed, so speed
     * 12288 ramps 4096, 8192, 12288. A failed step takes 4096 off while the budget is above 4096.
     */
    public final boolean tryRotate(int newFacing, boolean force, boolean countBudget) {
        if (newFacing == 0) {
            return false;
        }
        boolean moved;
        if (moved = rotateAndMove(newFacing, force)) {
            moving = true;
            if (countBudget) {
                int speed = getSpeed();
                if (moveBudget > speed) {
                    moveBudget = speed;
                }
                if (moveBudget < speed) {
                    moveBudget += 4096;
                }
            }
        } else if (countBudget && moveBudget > 4096) {
            moveBudget -= 4096;
        }
        setFacing(newFacing);
        return moved;
    }

    /**
     * Steps by moveBudget in direction a, checking the tiles the unit's leading edge would enter.
     * When one side is blocked, the unit is stopped at its tile's edge. With b set, it is also
     * slid sideways towards the free side. It returns true only if it actually moved.
     */
    public final boolean rotateAndMove(int a, boolean b) {
        if (b) {
            setFacing(a);
        }
        // Work along the axis of travel ("forward") and across it ("lateral").
        boolean vertical = (a & 5) != 0;
        int lateralStep;
        int forwardStep;
        int lateralPos;
        int forwardPos;
        int lateralSize;
        int forwardSize;
        int forwardTile;
        if (vertical) {
            lateralStep = ((a & 2) == 0 ? 0 : 1) + ((a & 8) == 0 ? 0 : -1);
            forwardStep = ((a & 4) == 0 ? 0 : 1) + ((a & 1) == 0 ? 0 : -1);
            lateralPos = (int) (pos >> 32);
            forwardPos = (int) pos;
            lateralSize = getHalfWidth();
            forwardSize = getHalfHeight();
            forwardTile = tileY;
        } else {
            lateralStep = ((a & 4) == 0 ? 0 : 1) + ((a & 1) == 0 ? 0 : -1);
            forwardStep = ((a & 2) == 0 ? 0 : 1) + ((a & 8) == 0 ? 0 : -1);
            lateralPos = (int) pos;
            forwardPos = (int) (pos >> 32);
            lateralSize = getHalfHeight();
            forwardSize = getHalfWidth();
            forwardTile = tileX;
        }
        int newLateral = lateralPos;
        int lateralHalf = lateralSize >> 1;
        int forwardHalf = forwardSize >> 1;
        // Leading edge after the step: the centre plus half of forwardSize plus the budget, in the
        // direction of travel.
        int probe = forwardPos + forwardStep * ((forwardSize >> 1) + moveBudget);
        int eff;
        if (!Main.isInsideMap(vertical ? lateralPos : probe, vertical ? probe : lateralPos)) {
            eff = 0;
        } else {
            // The tiles are checked only when the leading edge crosses into a new tile.
            int probeTile = (probe < 0 ? probe - 65536 : probe) >> 16;
            if (probeTile != forwardTile) {
                int low = lateralPos - (lateralSize >> 1);
                int lowTile = (low < 0 ? low - 65536 : low) >> 16;
                int hits;
                if (vertical) {
                    hits = Main.moveUnitCheck(this, lowTile, probeTile, lateralPos, probe, level, true, false) ? 1 : 0;
                } else {
                    hits = Main.moveUnitCheck(this, probeTile, lowTile, probe, lateralPos, level, true, false) ? 1 : 0;
                }
                int high = lateralPos + (lateralSize >> 1) - 1;
                int highTile = (high < 0 ? high - 65536 : high) >> 16;
                // hits bit 1 means the low side is blocked and bit 2 the high side. For vertical
                // travel, a blocked low side gives direction 2 and a blocked high side gives 8.
                // For horizontal travel they give 4 and 1. Both blocked, or leaving the map, gives
                // 0.
                if (hits != 0 || lowTile != highTile) {
                    boolean highBlocked;
                    if (vertical) {
                        highBlocked = Main.moveUnitCheck(this, highTile, probeTile, lateralPos, probe, level, true, false);
                    } else {
                        highBlocked = Main.moveUnitCheck(this, probeTile, highTile, probe, lateralPos, level, true, false);
                    }
                    hits |= highBlocked ? 2 : 0;
                    if (hits == 1) {
                        eff = vertical ? 2 : 4;
                    } else if (hits == 2) {
                        eff = vertical ? 8 : 1;
                    } else if (hits == 3) {
                        eff = 0;
                    } else {
                        eff = a;
                    }
                } else {
                    eff = a;
                }
            } else {
                eff = a;
            }
        }
        int newForward;
        if (eff != a) {
            // The furthest the centre may go in the current tile without the leading edge
            // crossing. For example, tile 3, step +1 and forwardHalf 8192 give 196608 + 32768 +
            // 24576 = 253952.
            int edge = (forwardTile << 16) + 32768 + forwardStep * (32768 - forwardHalf);
            if (forwardStep * (edge - forwardPos) <= 0) {
                if (b && eff != 0) {
                    // Blocked on one side: slide towards the lane, then retry in the free direction.
                    int gap = ((vertical ? tileX : tileY) << 16) + 32768 + lateralStep * (32768 - lateralHalf) - newLateral;
                    int speed = getSpeed();
                    int absGap = gap < 0 ? -gap : gap;
                    moveBudget = speed < absGap ? speed : absGap;
                    return rotateAndMove(eff, false);
                }
                return false;
            }
            // Stops flush at the edge and keeps the cross-axis position.
            newForward = edge;
        } else {
            // Free path: moves the full budget; lateralStep is 0 for a single-direction facing.
            newLateral = lateralPos + lateralStep * moveBudget;
            newForward = forwardPos + forwardStep * moveBudget;
        }
        int nx = vertical ? newLateral : newForward;
        int ny = vertical ? newForward : newLateral;
        if (collidesAt((long) nx << 32 | ny & 0xffffffffL)) {
            return false;
        }
        // An unmarked unit never moves, even though the target spot is free.
        if (!marked) {
            return false;
        }
        Main.moveTo(this, nx, ny, false);
        refreshLevel();
        return true;
    }

    /**
     * Point from which shots leave, offset from the position by facing. Moving units use wider
     * offsets; for example, facing 2 while moving gives x + 32768 and y + 0. Facing 8 and any
     * unlisted facing use the default case.
     */
    public final long getTargetPoint() {
        if (GameCanvas2.isRunning()) {
            return 0L;
        }
        int x;
        int y;
        switch (facing2) {
            case 1:
                x = 24576;
                y = moving ? -32768 : -16384;
                break;
            case 2:
                x = moving ? 32768 : 12288;
                y = moving ? 0 : 4096;
                break;
            case 4:
                x = -24576;
                y = moving ? 24576 : 4096;
                break;
            default:
                x = moving ? -32768 : -12288;
                y = moving ? 0 : 4096;
                break;
        }
        long offset = (long) x << 32 | y & 0xffffffffL;
        return (long) ((int) (pos >> 32) + (int) (offset >> 32)) << 32 | (int) pos + (int) offset & 0xffffffffL;
    }

    /**
     * Starting from a random direction and rotating left after each failure, tries up to three
     * directions. In each it walks over free cells until it finds a wall tile, then faces that way
     * and enters state 49. It returns false if every direction runs off the map or into a blocked
     * cell first.
     */
    private static boolean tryRouteAround(Unit u) {
        int r = Stopwatch.random.nextInt();
        int dir = 1 << ((r < 0 ? -r : r) & 3);
        for (int attempt = 2; attempt >= 0; attempt--) {
            int layer = u.level;
            int stepX = ((dir & 2) == 0 ? 0 : 1) + ((dir & 8) == 0 ? 0 : -1);
            int stepY = ((dir & 4) == 0 ? 0 : 1) + ((dir & 1) == 0 ? 0 : -1);
            int x = u.tileX + stepX;
            int y = u.tileY;
            boolean wallFound;
            // Walk along the direction until a wall tile is reached or the way is blocked.
            while (true) {
                y += stepY;
                if (Main.isOnMap(x, y)) {
                    if (Main.isStairs(Main.terrainAt(x, y))) {
                        // Climbing stairs in direction 1 raises the level being tested by 4096,
                        // and direction 4 lowers it.
                        if (dir == 1) {
                            layer += 4096;
                        } else if (dir == 4) {
                            layer -= 4096;
                        }
                    }
                    if (!Main.moveUnitCheck(u, x, y, Main.toFixed(x), Main.toFixed(y), layer, true, false)) {
                        if (Main.isWallTile(Main.tiles[x + y * Main.mapWidth])) {
                            wallFound = true;
                            break;
                        }
                        x += stepX;
                        continue;
                    }
                }
                wallFound = false;
                break;
            }
            if (wallFound) {
                u.pathFailed = false;
                u.setFacing(dir);
                u.setState((byte) 49);
                return true;
            }
            dir = Main.rotateLeftDir(dir);
        }
        return false;
    }

    /**
     * Turns left or right, picked at random, from facing, or starts from a random direction when
     * facing is 0. It takes the first of three successive turns whose neighbouring tile centre is
     * free. If none is free, the state is left unchanged. alternate picks state 49 rather than 41.
     */
    private static void turnAside(Unit unit, int facing, boolean alternate) {
        int r = Stopwatch.random.nextInt();
        boolean turnLeft = (r < 0 ? -r : r) % 2 == 0;
        int direction;
        if (facing != 0) {
            direction = turnLeft ? Main.rotateLeftDir(facing) : Main.rotateRightDir(facing);
        } else {
            int r2 = Stopwatch.random.nextInt();
            direction = 1 << ((r2 < 0 ? -r2 : r2) & 3);
        }
        for (int i = 2; i >= 0; i--) {
            int nx = unit.tileX + (((direction & 2) == 0 ? 0 : 1) + ((direction & 8) == 0 ? 0 : -1));
            int ny = unit.tileY + (((direction & 4) == 0 ? 0 : 1) + ((direction & 1) == 0 ? 0 : -1));
            long centers = Main.tileCenter(nx, ny);
            if (!Main.moveUnitCheck(unit, nx, ny, (int) (centers >> 32), (int) centers, unit.level, true, false)) {
                unit.setFacing(direction);
                unit.setState(alternate ? (byte) 49 : (byte) 41);
                return;
            }
            direction = turnLeft ? Main.rotateLeftDir(direction) : Main.rotateRightDir(direction);
        }
    }

    /**
     * Steps along path towards path[pathIndex]. Having reached it, the unit keeps going straight
     * when the next waypoint lies ahead, or centres on the tile before moving to that waypoint. If
     * it is stuck for more than 50 frames, it re-plans to the target's tile (state 52) or to
     * path[0]. It returns false only when that re-plan fails and the unit gives up. It needs
     * pathIndex >= 0.
     */
    private static boolean followPath(Unit unit) {
        short waypoint = unit.path[unit.pathIndex];
        int px = waypoint >> 8;
        int py = waypoint & 0xff;
        if (unit.tileX == px && unit.tileY == py) {
            if (unit.pathIndex > 0) {
                int prev = unit.pathIndex - 1;
                // If the next waypoint lies in the current facing, the unit moves on without first
                // centring on the tile, so it does not stop at each corner.
                if (Main.directionOf((unit.path[prev] >> 8) - px, (unit.path[prev] & 0xff) - py) == unit.facing2) {
                    unit.tryRotate(unit.facing2, false, true);
                    unit.pathIndex--;
                    return true;
                }
            }
            boolean moving = unit.tryMove(-1, 0, 5);
            if (!moving) {
                unit.pathIndex--;
            }
        } else {
            // The move is forced, so a unit brushing a corner slides along it instead of stopping.
            unit.tryRotate(Main.directionOf(px - unit.tileX, py - unit.tileY), true, true);
            if (!unit.moving) {
                if (unit.stuckSince == -1) {
                    unit.stuckSince = Main.frameCounter;
                } else if (Main.frameCounter - unit.stuckSince > 50) {
                    unit.stuckSince = -1;
                    int gx;
                    int gy;
                    if (unit.state == 52 && unit.target != null) {
                        gx = unit.target.tileX;
                        gy = unit.target.tileY;
                    } else {
                        short first = unit.path[0];
                        gx = first >> 8;
                        gy = first & 0xff;
                    }
                    // Only a result of 1 counts as success here, whereas states 45 and 52 also
                    // accept 2.
                    if (Main.tryStepInto(unit, gx, gy) != 1) {
                        giveUp(unit);
                        return false;
                    }
                }
                unit.moving = false;
            } else {
                unit.stuckSince = -1;
            }
        }
        return true;
    }

    /**
     * Turns armed units towards point when they last acted more than 67 ticks ago and are in
     * range. With pathCheck set, they must also see the point.
     */
    public static final void updateAll(long point, int range, boolean pathCheck) {
        GameCanvas2 d = Main.firstObject;
        while (d != null) {
            Unit u;
            if (d instanceof Unit && (u = (Unit) d).isArmed()
                    && Main.frameCounter - u.nextActionTick > 67
                    && Main.isActive(u)
                    && Main.isInRange(point, u.pos, range)
                    && (!pathCheck || isPathClear(u, point, 491520))) {
                // Saves the old facing so that state 44 can restore it if nothing is spotted.
                u.savedPosition = u.facing2;
                // Sets the facing directly instead of through setFacing, so the player's facingDx
                // and facingDy are not updated.
                u.facing2 = (byte) Main.directionOf((int) (point >> 32) - (int) (u.pos >> 32), (int) point - (int) u.pos);
                if (!spotTarget(u, false, true)) {
                    u.setState((byte) 44);
                    // Resetting the timer makes the unit ignore further calls for roughly 63 to 72
                    // frames.
                    u.resetActionTimer(Main.frameCounter);
                }
            }
            d = d.findNext();
        }
    }

    /**
     * While the player is still, the current target is kept. Otherwise each visible guard is
     * scored by its subKind, +10 in state 16, -10 in state 17 and -30 when off screen, and the
     * highest score wins. On ties, the higher guard index wins. If no guard is visible, the
     * current target is returned, which may be null.
     */
    private static Unit findTarget(Unit u, boolean anyAngle) {
        Unit current = u.target;
        if (current != null && !Main.player.moving) {
            return current;
        }
        Unit picked = null;
        int bestScore = Integer.MIN_VALUE;
        for (int g = 2; g >= 0; g--) {
            Unit gg = Main.guards[g];
            if (gg != null) {
                int score = gg.subKind;
                if (gg.state == 16) {
                    score += 10;
                } else if (gg.state == 17) {
                    score -= 10;
                }
                if (!gg.onScreen) {
                    score -= 30;
                }
                if (score > bestScore && canSee(u, gg.pos, anyAngle)) {
                    picked = gg;
                    bestScore = score;
                }
            }
        }
        if (picked == null) {
            picked = current;
        }
        return picked;
    }

    /**
     * Needs a clear path and, unless anyAngle is set, a point within 70 degrees of the facing.
     */
    private static boolean canSee(Unit unit, long point, boolean anyAngle) {
        if (!isPathClear(unit, point, 491520)) {
            return false;
        }
        if (anyAngle) {
            return true;
        }
        long currentPos = unit.pos;
        int angleDiff = Main.angleOf((long) ((int) (point >> 32) - (int) (currentPos >> 32)) << 32
                | (int) point - (int) currentPos & 0xffffffffL) - Main.angleOfFacing(unit.facing2);
        if (angleDiff < 0) {
            angleDiff = -angleDiff;
        }
        // Folds the difference into 0 to 180; for example, 350 - 10 = 340 becomes 20.
        if (angleDiff > 180) {
            angleDiff = 360 - angleDiff;
        }
        return angleDiff < 70;
    }

    /**
     * After Main.isLineClear, samples the line every 24576 units or so, taking count + 1 samples;
     * for example, 196608 apart gives 8 steps and 9 samples. Stairs update the level being
     * followed. Water, tile 2, a height more than 2048 from that level, or an object matched by 9
     * and 6 blocks the line. range is passed only to isLineClear.
     */
    static boolean isPathClear(Unit chaser, long point, int range) {
        long j1 = chaser.pos;
        int x1 = (int) (point >> 32);
        int y1 = (int) point;
        int x0 = (int) (j1 >> 32);
        int y0 = (int) j1;
        if (!Main.isLineClear(x0, y0, x1, y1, range)) {
            return false;
        }
        int layer = chaser.level;
        int dx1 = x0 - x1;
        int dy1 = y0 - y1;
        if (dx1 < 0) {
            dx1 = -dx1;
        }
        if (dy1 < 0) {
            dy1 = -dy1;
        }
        int numSteps = ((dx1 > dy1 ? dx1 : dy1) << 2) / 98304;
        int count = 1 > numSteps ? 1 : numSteps;
        int stepX = (x1 - x0) / count;
        int stepY = (y1 - y0) / count;
        boolean blocked = false;
        for (int i = count; i >= 0; i--) {
            int cx = (x0 < 0 ? x0 - 65536 : x0) >> 16;
            int cy = (y0 < 0 ? y0 - 65536 : y0) >> 16;
            byte tile = Main.terrainAt(cx, cy);
            if (Main.isStairs(tile)) {
                layer = Main.heightAt(cx, cy, tile, y0 & 0xffff);
            } else {
                boolean unsafe;
                if (Main.isWaterTile(tile) || tile == 2) {
                    unsafe = true;
                } else {
                    int height = Main.heightAt(cx, cy, tile, y0 & 0xffff);
                    unsafe = height > layer + 2048 || height < layer - 2048;
                }
                if (unsafe) {
                    blocked = true;
                    break;
                }
                if ((Unit) Main.findObject(cx, cy, 9, 6, -1, null, -1) != null) {
                    blocked = true;
                    break;
                }
            }
            x0 += stepX;
            y0 += stepY;
        }
        return !blocked;
    }

    /**
     * Fires a Fighter from getTargetPoint towards guard. It returns null during the cooldown
     * (skipped when cooldownTicks is -1), within 50 frames of lastRepathTick, or when
     * Fighter.create gives null. Only a shot actually fired updates lastAttackTick.
     */
    static Fighter shootAt(Unit attacker, Unit guard, int spread, int cooldownTicks, boolean isRanged) {
        int nowTick = Main.frameCounter;
        if (cooldownTicks != -1 && nowTick - attacker.lastAttackTick < cooldownTicks
                || attacker.lastRepathTick != -1 && nowTick - attacker.lastRepathTick < 50) {
            return null;
        }
        if (Main.isInRange(guard.pos, attacker.pos, 196608)) {
            // Within 196608 the spread becomes 1, so the random term is 0 and the aim is exact.
            spread = 1;
        }
        long effectivePos = attacker.getTargetPoint();
        long delta = guard.pos;
        int r = Stopwatch.random.nextInt();
        Fighter shot = Fighter.create(attacker, effectivePos,
                360 + Main.angleOf((long) ((int) (delta >> 32) - (int) (effectivePos >> 32)) << 32
                        | (int) delta - (int) effectivePos & 0xffffffffL)
                        + (r < 0 ? -r : r) % spread - (spread >> 1),
                28672, isRanged, false);
        if (shot == null) {
            return null;
        }
        attacker.lastAttackTick = nowTick;
        attacker.waitStartTick = -1;
        return shot;
    }

    /**
     * Picks a target and enters state 50 when warnFirst is set, or 45 otherwise.
     */
    private static boolean spotTarget(Unit unit, boolean b, boolean warnFirst) {
        Unit target;
        // Only a target is needed; the facing is then turned to point at it.
        if ((target = findTarget(unit, false)) != null) {
            unit.setTarget(target);
            unit.setFacing(unit.angleTo(unit.target));
            unit.setState(warnFirst ? (byte) 50 : (byte) 45);
            return true;
        }
        return false;
    }

    /**
     * Clears the chase and enters state 48, which after 10 ticks turns the unit back to patrol.
     */
    private static void giveUp(Unit u) {
        u.waitStartTick = -1;
        u.pathFailed = true;
        u.target = null;
        u.setState((byte) 48);
    }

    /**
     * Lets unit try to hold effect. An already held effect, or a level difference of 2457 or more,
     * passes through with false. An empty guard slot for effect only blocks. Otherwise other held
     * units in the 3x3 area around unit go to state 1, and effect is held in state 17 as unit's
     * target.
     */
    private static boolean tryCapture(Unit unit, Unit effect) {
        if (effect.state == 17) {
            return false;
        }
        int diff = unit.level - effect.level;
        if ((diff < 0 ? -diff : diff) >= 2457) {
            return false;
        }
        if (Main.guards[effect.subKind] == null) {
            return true;
        }
        unit.setFacing(unit.angleTo(effect));
        int x0 = unit.tileX;
        int y0 = unit.tileY;
        // Release any other unit already held nearby.
        for (int x = x0 - 1; x <= x0 + 1; x++) {
            for (int y = y0 - 1; y <= y0 + 1; y++) {
                GameCanvas2 element = Main.objectsAt(x, y);
                // Walks the chain of objects on each tile through getOwner.
                while (element != null) {
                    Unit u;
                    if (element instanceof Unit && (u = (Unit) element).state == 17) {
                        u.setState((byte) 1);
                    }
                    element = element.getOwner();
                }
            }
        }
        effect.setState((byte) 17);
        unit.setTarget(effect);
        return true;
    }

    /**
     * Only peaceful or armed units on exactly the level are affected. Each one saves its state and
     * enters state 55, which returns to the saved state; one already in state 55 keeps the state
     * it saved.
     */
    private static void alertNearby(int x, int y, int level) {
        GameCanvas2 element = Main.objectsAt(x, y);
        while (element != null) {
            Unit u;
            if (element instanceof Unit && ((u = (Unit) element).isPeaceful() || u.isArmed()) && u.level == level) {
                // A unit already in state 55 keeps the state it saved, so it does not return to 55
                // itself.
                if (u.state != 55) {
                    u.savedPosition = u.state;
                }
                u.setState((byte) 55);
            }
            element = element.getOwner();
        }
    }
}
