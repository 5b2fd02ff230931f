/*
 * Runs one player character whose whole state lives in static fields, updated once per tick and
 * drawn once per frame. update() first turns the 24.8 fixed-point position into pixels and
 * 22-pixel tile cells. updateMode() then checks the tile or object under the player, handleInput()
 * reads keys, and applyPhysics() integrates velocity with drag and gravity. The animation clock
 * advances by 50 per tick. render() picks an animation from phase and draws the sprite with
 * palette, blink and wobble effects. die(), launch(), restartLevel() and resetState() change the
 * shared phase, mode and velocity values.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class PlayerController {
	public static boolean blocked = false;
	public static CachedSprite sprite;
	// Position in 24.8 fixed point
	public static int xFixed, yFixed;
	/**
	 * Every position step is (velocity * speedScale) >> 10 added to a 24.8 value, so at 1024 a
	 * velocity is in 1/256 pixel per tick; maxRunSpeed 1300 moves about 5 pixels per tick.
	 */
	public static int speedScale = 1024;
	public static int xPos;
	public static int yPos;
	/**
	 * Cells are 22 pixels square; tileIndex is the map entry masked to its low 7 bits.
	 */
	public static int column, row, tileIndex;
	public static int rowOffset;
	public static int prevXPos, prevYPos, prevColumn;
	/**
	 * Tile types looked up through Engine.tileTypes; updateMode treats surfaceKind 0 or below as
	 * no support.
	 */
	public static byte surfaceKind = 0, prevSurfaceKind = 0, ceilingKind = 0;
	public static int mode = 1;
	public static int prevMode = mode;
	public static int phase = 0;
	public static boolean facingLeft = false, prevFacingLeft = false;
	public static int velocityX = 0, velocityY = 0;
	public static int gravity = 400;
	public static int airDrag = 3, groundDrag = 3;
	public static int accel = 200;
	public static int boostSpeed = 200;
	public static int maxRunSpeed = 1300;
	public static int jumpSpeed = 3700;
	public static int highJumpSpeed = 7400;
	public static int minSpeed = 600;
	public static int speedCap = 1500;
	public static int accelStep = 200;
	public static int brakeStep = 200;
	public static int slideThreshold = 500;
	public static int slideCounter = 0;
	public static int animState;
	public static int prevAnimState;
	public static int animTimer;
	public static int slideOffset = 0;
	public static boolean crouching = false;
	public static int slideMax = 400;
	/**
	 * Stays -1 until LevelObjects.findCollidingObject reports a slot.
	 */
	public static int slotIndex = -1;
	public static int rideOffset;
	public static int waitTimer = -1;
	public static int retryLimit = 3;
	public static int lastPhase;
	public static int bounceCount = 0;
	public static int lives = 3;
	public static int reserved;
	public static int tokenCount;
	public static int startXFixed = 256 * 20;
	public static int savedXPos;
	public static int savedYPos;
	public static long lastTick;
	/**
	 * Three slots per level, so 64 bytes cover levels 0 to 20.
	 */
	public static byte[] levelFlags = new byte[64];
	public static long throwTimer = 0;
	public static int standHeight = 25;
	/**
	 * Computed once when the class loads, so later changes to standHeight do not update it.
	 */
	public static int halfStandHeight = standHeight >> 1;
	public static int bodyHeight = 30;
	public static int duckHeight = 15;
	public static boolean airborne, dashing, wasAirborne;
	public static boolean heavy = false;
	public static boolean stunned = false;
	public static boolean wobbleDir = false;
	public static int wobble = 0;
	public static int cooldown = 0;
	public static int lockX, lockY;
	public static int frameCount;

	/**
	 * Loads the sprite only the first time; the loader's copy of the bytes is evicted once the
	 * sprite is built.
	 */
	public static void loadSprite() {
		if (sprite == null) {
			String[] resources = {"puk.aej"};
			ResourceLoader.getInstance().preload(resources);
			sprite = new CachedSprite(ResourceLoader.getInstance().getBytes("puk.aej"), -1);
			ResourceLoader.getInstance().evict("puk.aej");
		}
	}

	public static void render(Graphics gfx) {
		switch (phase) {
			case 0:
				animState = 1;
				animTimer = 0;
				break;
			case 1:
				animState = 10;
				animTimer = 0;
				break;
			case 2:
				// While the impact timer is in 1..350, frame state 0 is held at time 400;
				// otherwise state 3 plays and hands over to state 4. With animLengths[3] = 6, that
				// happens at 70, i.e. on the second tick.
				if (LevelObjects.impactTimer != 0 && LevelObjects.impactTimer <= 350) {
					animState = 0;
					animTimer = 400;
				} else if (animState == 4) {
					animState = 4;
				} else if (animState == 3 && animTimer >= sprite.animLengths[3] * 20 - 50) {
					animState = 4;
					animTimer = 0;
				} else {
					animState = 3;
				}
				break;
			case 4:
				// Above speed 1000 the faster state 5 is used; a turn (state 2) is kept until its
				// timer reaches 150, three ticks of 50.
				if (Math.abs(velocityX) > 1000) {
					if (animState != 2 || animTimer >= 150) {
						animState = 5;
					}
				} else if (animState != 2 || animTimer >= 150) {
					animState = 0;
				}
				if (prevFacingLeft != facingLeft) {
					animState = 2;
				}
				break;
			case 6:
				animState = 6;
				break;
			case 7:
				animState = 9;
				break;
			case 8:
				if (crouching) {
					animState = 8;
				} else {
					// slideOffset picks a fixed frame time by quarter of slideMax. With slideMax
					// 400, an offset of 150 gives 240 and 350 gives 480; facing left mirrors it as
					// 600 - t, so 480 becomes 120.
					if (Math.abs(slideOffset) < slideMax / 4) {
						animTimer = (LevelObjects.stateMode != 1) ? 240 : 120;
					} else if (Math.abs(slideOffset) < slideMax / 2) {
						animTimer = 240;
					} else {
						animTimer = (Math.abs(slideOffset) < slideMax - slideMax / 4) ? 360 : 480;
					}
					if (facingLeft) {
						animTimer = 600 - animTimer;
					}
					animState = 7;
					prevAnimState = 7;
				}
				break;
			case 9:
				animState = 11;
				animTimer = 0;
				break;
			case 10:
				animState = 12;
				break;
		}
		// Any change of state restarts the timer so the new sequence plays from its first frame.
		if (animState != prevAnimState) {
			prevAnimState = animState;
			animTimer = 0;
		}
		prevFacingLeft = facingLeft;
		// Blink while the cooldown runs
		if (cooldown > 0 && !dashing && !airborne) {
			// Skips drawing for 51 of every 150 time units.
			if (Engine.gameTime % 150 <= 50) {
				return;
			}
		}
		// Palette priority is dashing, then heavy, then stunned, then airborne.
		if (dashing) {
			sprite.setPalette(1);
		} else if (heavy) {
			sprite.setPalette(3);
		} else if (stunned) {
			sprite.setPalette(4);
		} else if (airborne) {
			sprite.setPalette(2);
		} else {
			sprite.setPalette(0);
		}
		// While dashing, blinking starts only once less than 1500 of cooldown is left.
		if (dashing && cooldown < 1500 && Engine.gameTime % 150 <= 50) {
			return;
		}
		// On surface kind 5 while stunned, wobble swings between -2 and 10 pixels, stepping only
		// when gameTime % 10 is below 5.
		if (stunned && surfaceKind == 5) {
			if (Engine.gameTime % 10 < 5) {
				if (!wobbleDir) {
					if (wobble < 10) {
						wobble++;
					} else {
						wobbleDir = true;
					}
				} else if (wobble > -2) {
					wobble--;
				} else {
					wobbleDir = false;
				}
			}
		} else {
			wobble = 0;
			wobbleDir = false;
		}
		// Left-facing uses paintAnimated with an extra byte argument; right-facing uses
		// paintFrame.
		if (facingLeft) {
			sprite.paintAnimated(gfx, animState, animTimer, xPos - Engine.cameraX + Engine.viewOffsetX, yPos + Engine.viewOffsetY + wobble, (byte) 1, true);
		} else {
			sprite.paintFrame(gfx, animState, animTimer, xPos - Engine.cameraX + Engine.viewOffsetX, yPos + Engine.viewOffsetY + wobble, true);
		}
		if (dashing || stunned) {
			if (dashing) {
				if (mode == 5) {
					LevelObjects.effectSprites.paintTimed(gfx, 4, Engine.gameTime, xPos - Engine.cameraX + Engine.viewOffsetX, yPos + bodyHeight - 12 + Engine.viewOffsetY, (byte) 0);
				} else {
					LevelObjects.effectSprites.paintTimed(gfx, 4, Engine.gameTime, xPos - Engine.cameraX + Engine.viewOffsetX, yPos - 12 + Engine.viewOffsetY, (byte) 0);
				}
			}
			if (stunned) {
				if (surfaceKind == 5) {
					LevelObjects.effectSprites.paintTimed(gfx, 3, Engine.gameTime, xPos - Engine.cameraX + Engine.viewOffsetX, yPos + Engine.viewOffsetY, (byte) 0);
				}
			}
		}
	}

	/**
	 * Position must be refreshed first so mode and physics see this tick's tile. While cooldown is
	 * positive it drops by 50 and the early return keeps dashing set and defers wasAirborne.
	 */
	public static void update() {
		updatePosition();
		updateMode();
		handleInput();
		applyPhysics();
		advanceAnim();
		if (cooldown > 0) {
			cooldown -= 50;
			return;
		}
		dashing = false;
		if (wasAirborne) {
			airborne = true;
			wasAirborne = false;
		}
	}

	public static void advanceAnim() {
		animTimer += 50;
	}

	/**
	 * frameCount counts ticks since mode last changed.
	 */
	private static void updateMode() {
		if (mode != prevMode) {
			frameCount = 0;
			prevMode = mode;
		} else {
			frameCount++;
		}
		byte surface;
		switch (mode) {
			case 0:
				if (phase == 1) {
					// With no support under the player, or support on the previous tick too, an
					// overlapping object is tried. Its hit deltas become rideOffset and yFixed in
					// 24.8 form.
					if (surfaceKind <= 0 || prevSurfaceKind > 0) {
						int slot;
						if ((slot = LevelObjects.findCollidingObject()) >= 0) {
							slotIndex = slot;
							rideOffset = LevelObjects.hitDeltaX << 8;
							mode = 2;
							phase = 2;
							yFixed = LevelObjects.hitDeltaY << 8;
							yPos = yFixed >> 8;
							velocityY = 0;
							LevelObjects.lastComboTime = 0;
						}
					} else {
						// A tile above the map or past the array end counts as type 0.
						if (row - 1 < 0 || column + (row - 1) * Engine.mapWidth >= Engine.tileMap.length) {
							surface = 0;
						} else {
							surface = Engine.tileTypes[Engine.tileMap[column + (row - 1) * Engine.mapWidth] & 127];
						}
						// Landing snaps yFixed up by rowOffset to the top of the current row: yPos
						// 50 (row 2, offset 6) becomes 44.
						if (surface < 3 || blocked) {
							LevelObjects.lastComboTime = 0;
							mode = 1;
							phase = 2;
							velocityY = 0;
							yFixed -= rowOffset << 8;
							yPos = yFixed >> 8;
							row = yPos / 22;
							rowOffset = 0;
						}
					}
				}
				break;
			case 1:
			case 4:
				blocked = false;
				// Losing support starts a fall; downward speed is cleared while grounded.
				if (surfaceKind <= 0) {
					mode = 0;
					phase = 1;
				}
				if (velocityY > 0) {
					velocityY = 0;
				}
				break;
			case 2:
				int slot;
				// Mode 2 lasts only while an object still overlaps.
				if ((slot = LevelObjects.findCollidingObject()) < 0) {
					mode = 1;
					phase = 2;
				} else {
					slotIndex = slot;
				}
				break;
			case 3:
				if (waitTimer < 0) {
					mode = 0;
					phase = 1;
				}
				break;
		}
		// Stepping sideways into a type-3 column pushes the player back to the edge of the
		// previous column and reverses velocityX. With prevColumn 3, moving right puts xPos at 87
		// and moving left at 67; both are back in column 3.
		if (column != prevColumn
				&& surfaceKind == 3
				&& prevSurfaceKind != 3
				&& phase != 2
				&& !blocked) {
			xFixed = (column > prevColumn
					? prevColumn + 1
					: prevColumn) * 22;
			if (column > prevColumn) {
				xFixed--;
			} else {
				xFixed++;
			}
			xFixed <<= 8;
			xPos = xFixed >> 8;
			column = xPos / 22;
			velocityX = -velocityX;
			surfaceKind = 0;
		}
	}

	/**
	 * Rows outside 0..7 read as type 0; the column is used unchecked.
	 */
	public static byte tileAt(int column, int row) {
		if (row < 0 || row >= 8) {
			return 0;
		}
		return Engine.tileTypes[Engine.tileMap[column + row * Engine.mapWidth] & 127];
	}

	private static void updatePosition() {
		prevXPos = xPos;
		prevYPos = yPos;
		xPos = xFixed >> 8;
		yPos = yFixed >> 8;
		prevColumn = column;
		column = xPos / 22;
		row = yPos / 22;
		rowOffset = yPos % 22;
		// Negative rows use tile index 0, and rows below 7 reuse row 7.
		tileIndex = row < 0 ? 0 : (row < 8 ? Engine.tileMap[column + row * Engine.mapWidth] : Engine.tileMap[column + 7 * Engine.mapWidth]) & 127;
		prevSurfaceKind = surfaceKind;
		surfaceKind = Engine.tileTypes[tileIndex];
		ceilingKind = 0;
		if (mode == 0) {
			if (phase == 0) {
				// Only while rising in mode 0: the tile at head height (yPos - bodyHeight) becomes
				// ceilingKind. Being inside a type 3 or higher other than 5 also counts as ceiling
				// 3.
				ceilingKind = tileAt(column, (yPos - bodyHeight) / 22);
				if (surfaceKind >= 3 && surfaceKind != 5) {
					ceilingKind = 3;
				}
			}
		}
	}

	/**
	 * Ignored when already in phase 6. Effects spawn at half body height, bodyHeight << 7 in 24.8.
	 * Kinds 0 and 1 also pop the player up and forward before phase 6, where gravity pulls until
	 * row 11 is passed.
	 */
	public static void die(int kind) {
		if (phase == 6) {
			return;
		}
		heavy = false;
		stunned = false;
		if (kind == 1) {
			LevelObjects.spawnEffect(3, xFixed, yFixed - (bodyHeight << 7));
		} else if (kind == 2) {
			LevelObjects.spawnEffect(5, xFixed, yFixed - (bodyHeight << 7));
		} else if (kind == 3) {
			LevelObjects.spawnEffect(0, xFixed, yFixed - (bodyHeight << 7));
		}
		switch (kind) {
			case 0:
			case 1:
				velocityY = -jumpSpeed;
				if (velocityX < 800) {
					velocityX = 800;
				}
				mode = 0;
				break;
		}
		phase = 6;
	}

	private static void restartLevel() {
		resetState();
		// Lives are decremented with no floor check here.
		lives--;
		Engine.hudDirty = true;
		velocityY = 0;
		velocityX = 0;
		column = 0;
		row = 0;
		mode = 1;
		phase = 2;
		xFixed = startXFixed;
		yFixed = 20 * 256;
		xPos = xFixed >> 8;
		Engine.resetView();
		Engine.resetLevel();
		// Motion and position are set again after Engine.resetLevel, so these are the values in
		// place when beginLevel runs.
		velocityY = 0;
		velocityX = 0;
		row = 0;
		mode = 1;
		phase = 2;
		xFixed = startXFixed;
		xPos = xFixed >> 8;
		yFixed = 20 * 256;
		Engine.resetView();
		Engine.beginLevel();
		Engine.gameTime = System.currentTimeMillis();
	}

	private static void applyPhysics() {
		switch (phase) {
			// No break: rising also gets the pit check and gravity of case 1, and ends when
			// velocityY turns non-negative or a ceiling of type above 2 is hit.
			case 0:
				if (velocityY >= 0) {
					phase = 1;
				} else if (ceilingKind > 2) {
					phase = 1;
					velocityY = 0;
				}
			case 1:
				// Moving down more than 13 pixels into row 7 counts as a fall death.
				if (row >= 7 && rowOffset > 13 && velocityY > 0) {
					die(2);
				}
				velocityY += gravity;
				break;
			case 2:
				if (surfaceKind <= 3 || surfaceKind == 5) {
					// On supporting kinds (3 or below, or 5) standing halves velocityX each tick.
					velocityX -= velocityX >> 1;
				}
				if (mode == 2) {
					// Only whole pixels are added to rideOffset: velocityX 700 gives 2 pixels,
					// stored as 512.
					rideOffset += ((velocityX * speedScale) >> 10 >> 8) << 8;
				}
				break;
			case 4:
				if (facingLeft) {
					if (velocityX > -maxRunSpeed) {
						// Other surface kinds accelerate at half rate.
						if (surfaceKind <= 3 || surfaceKind == 5) {
							velocityX -= accel;
						} else {
							velocityX -= accel >> 1;
						}
					}
				} else if (velocityX < maxRunSpeed) {
					if (surfaceKind <= 3 || surfaceKind == 5) {
						velocityX += accel;
					} else {
						velocityX += accel >> 1;
					}
				}
				if (mode == 2) {
					rideOffset += ((velocityX * speedScale) >> 10 >> 8) << 8;
				}
				break;
			case 6:
				velocityY += gravity;
				if (row > 11) {
					restartLevel();
				}
				break;
			case 7:
				// With threshold 500, velocityX stays 0 for 22 ticks and boosting starts on the
				// 23rd (22 * 23 = 506); the counter is not reset here.
				slideCounter += 22;
				if (slideCounter < slideThreshold) {
					velocityX = 0;
				} else if (facingLeft) {
					velocityX = -boostSpeed;
				} else {
					velocityX = boostSpeed;
				}
				break;
			case 10:
				// Phase 10 lasts until the animation timer reaches 200, then returns to phase 2.
				if (animTimer >= 200) {
					phase = 2;
					animTimer = 0;
				}
				break;
		}
		xFixed += (velocityX * speedScale) >> 10;
		// The horizontal step is undone when the tile above is type above 1 and the current row's
		// tile is non-zero at the new column.
		if (tileAt((xFixed >> 8) / 22, row - 1) > 1 && tileAt((xFixed >> 8) / 22, row) > 0) {
			xFixed -= (velocityX * speedScale) >> 10;
		}
		if (surfaceKind <= 3 || surfaceKind == 5) {
			// groundDrag 3 removes an eighth, so 800 becomes 700. Elsewhere speed falls 20 units
			// per tick and snaps to 0 below 8.
			velocityX -= velocityX >> groundDrag;
		} else {
			velocityX = Math.abs(velocityX) < 8 ? 0 : (velocityX > 0 ? velocityX - ((20 * speedScale) >> 10) : velocityX + ((20 * speedScale) >> 10));
		}
		if (velocityX > 0) {
			velocityX -= 2;
		} else if (velocityX < 0) {
			velocityX += 2;
		}
		yFixed += (velocityY * speedScale) >> 10;
		// With gravity 400 added before this eighth is removed, falling speed settles where v =
		// 7/8 (v + 400), at 2800, about 11 pixels per tick.
		velocityY -= velocityY >> airDrag;
		// Keeps xPos within 0 to levelWidth - 10 pixels.
		if (xFixed < 0) {
			xFixed = 0;
		}
		if (xFixed >> 8 > Engine.levelWidth - 10) {
			xFixed = (Engine.levelWidth - 10) << 8;
		}
	}

	public static void launch() {
		phase = 0;
		mode = 0;
		// Heavy doubles the jump speed. A slow player is given minSpeed in the facing direction.
		velocityY = -(heavy ? highJumpSpeed : jumpSpeed);
		if (Math.abs(velocityX) < minSpeed) {
			velocityX = facingLeft ? -minSpeed : minSpeed;
		}
	}

	private static void handleInput() {
		switch (phase) {
			case 0:
			case 1:
				// Air control: reversing halves velocityX. accelStep is added only while under
				// speedCap, so speed can end up to one step past the cap.
				if (Engine.rightHeld) {
					if (facingLeft) {
						facingLeft = false;
						velocityX /= 2;
					}
					if (velocityX < speedCap) {
						velocityX += accelStep;
					}
				} else if (Engine.leftHeld) {
					if (!facingLeft) {
						facingLeft = true;
						velocityX /= 2;
					}
					if (velocityX > -speedCap) {
						velocityX -= accelStep;
					}
				}
				// Up with no direction drops horizontal speed to 0 unless keepMomentum is set;
				// while rising it also pushes velocityY more negative by brakeStep.
				if (Engine.upHeld) {
					if (!Engine.rightHeld && !Engine.leftHeld) {
						velocityX = !Engine.keepMomentum ? 0 : (facingLeft ? (velocityX + -accelStep) : (velocityX + accelStep));
					}
					if (phase == 0) {
						velocityY -= brakeStep;
					}
				}
				break;
			case 2:
				if (Engine.rightHeld) {
					if (facingLeft) {
						facingLeft = false;
					}
					phase = 4;
				} else if (Engine.leftHeld) {
					if (!facingLeft) {
						facingLeft = true;
					}
					phase = 4;
				}
				// Jump is checked after direction keys, so launch overrides the phase 4 just set;
				// down ducks only without a jump.
				if (Engine.jumpPressed) {
					launch();
				} else if (Engine.downHeld) {
					phase = 9;
				}
				break;
			case 4:
			case 7:
				if (Engine.rightHeld) {
					if (facingLeft) {
						facingLeft = false;
					}
				} else if (Engine.leftHeld) {
					if (!facingLeft) {
						facingLeft = true;
					}
				} else {
					phase = 2;
				}
				if (Engine.jumpPressed) {
					phase = 0;
					mode = 0;
					launch();
				}
				break;
			case 8:
				if (Engine.rightHeld) {
					// slideOffset stays in 0..slideMax in steps of 50. Without input it drifts
					// toward the middle: above slideMax/2 - 50 (facing left) or + 50 (facing
					// right) it drops 12, otherwise it rises 6.
					if (slideOffset < slideMax) {
						slideOffset += 50;
					}
				} else if (Engine.leftHeld) {
					if (slideOffset > 0) {
						slideOffset -= 50;
					}
				} else if (facingLeft) {
					if (slideOffset > (slideMax >> 1) - 50) {
						slideOffset -= 12;
					} else {
						slideOffset += 6;
					}
				} else if (slideOffset > (slideMax >> 1) + 50) {
					slideOffset -= 12;
				} else {
					slideOffset += 6;
				}
				break;
			case 9:
				// Ducking lowers bodyHeight to 24 until down is released; duckHeight follows at
				// half.
				bodyHeight = 24;
				if (!Engine.downHeld) {
					phase = 2;
					bodyHeight = 30;
				}
				duckHeight = bodyHeight >> 1;
				break;
		}
		if (Engine.firePressed) {
			// throwTimer grows 50 per tick and resets to 0 on a throw, so throws are more than 20
			// ticks apart. The return skips this tick's increment.
			if (tokenCount > 0 && throwTimer > 1000) {
				tokenCount--;
				throwTimer = 0;
				Engine.hudDirty = true;
				LevelObjects.thrownX = xFixed - (halfStandHeight << 8);
				LevelObjects.thrownY = yFixed - 256 * 12;
				LevelObjects.lastTile = surfaceKind;
				// The throw starts 12 pixels above the feet; in phase 8 it moves down by
				// bodyHeight instead. A throw from standing or running plays phase 10.
				if (phase == 8) {
					LevelObjects.thrownY += bodyHeight << 8;
				} else if (phase == 2 || phase == 4) {
					phase = 10;
					animTimer = 0;
				}
				LevelObjects.thrownVelocity = facingLeft ? -2048 : 2048;
				return;
			}
		}
		throwTimer += 50;
	}

	/**
	 * Counts the non-zero slots among the level's three.
	 */
	public static int countFlags(int level) {
		int count = 0;
		for (int j = 0; j < 3; ++j) {
			if (levelFlags[level * 3 + j] != 0) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Fills the first empty slot; if all three are used nothing is stored, but the HUD is still
	 * marked. A value of 0 leaves the slot reading as empty.
	 */
	public static void setFlag(int level, int value) {
		for (int i = 0; i < 3; ++i) {
			if (levelFlags[level * 3 + i] != 0) {
				continue;
			}
			levelFlags[level * 3 + i] = (byte) value;
			break;
		}
		Engine.hudDirty = true;
	}

	public static void applyDrift() {
		// Vertical motion uses half gravity, added after the move. The horizontal step is element
		// 0 of computeStep toward lockX at the current height.
		yFixed += (velocityY * speedScale) >> 10;
		velocityY += gravity >> 1;
		xFixed += (LevelObjects.computeStep(xPos << 8, yPos, lockX << 8, yPos, 600)[0] * speedScale) >> 10;
		xPos = xFixed >> 8;
		yPos = yFixed >> 8;
	}

	public static void computeLockBounds() {
		int col;
		// Walk left past the run of type-2 tiles
		for (col = column; tileAt(col, row) == 2; --col) {
		}
		// Two columns right of the first tile that is not type 2: from column 10 with columns 8 to
		// 10 of type 2, col ends at 7 and lockX is 198.
		lockX = (col + 2) * 22;
		lockY = (row + 1) * 22;
		// Starts a rise at half jump speed.
		velocityY = -(jumpSpeed >> 1);
		Engine.sceneState = 5;
	}

	public static void resetState() {
		heavy = false;
		stunned = false;
		boolean found = false;
		int index = 0;
		int n = 0;
		if (Engine.objectTypes != null) {
			// Locate the first object of type 4 (or the last one if none matches)
			for (; !found && n < Engine.objectTypes.length; ++n) {
				index = n;
				found = Engine.objectTypes[n] == 4;
			}
			// For slot 1 up to the shape length of object kind 4, tile types of 5 at that object's
			// base are reset to 0; slot 0 is left alone.
			for (int j = 1; j < Engine.objectShapes[4].length; ++j) {
				if (Engine.tileTypes[Engine.objectTileBase[index] + j] != 5) {
					continue;
				}
				Engine.tileTypes[Engine.objectTileBase[index] + j] = 0;
			}
		}
		dashing = false;
		// -1 in thrownX marks no thrown token.
		LevelObjects.thrownX = -1;
	}
}
