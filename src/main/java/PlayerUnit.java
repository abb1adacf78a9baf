/**
 * Runs one player-controlled actor per tick. actorUpdate copies velocity and position into stats
 * and handles the special modes first. It then dispatches on state to the input handlers
 * (handleControls, handleMove, handleCombo, handleGrapple) and finishes with a second switch that
 * adjusts speed or velocity for that state. States 1 and 2 follow a region slot with a scalar
 * speed, which realignSpeed and resolveAction tie to the slot's incline; state 16 moves freely
 * with velX/velY and gravity, and tryMoveToTarget and updatePosition move the unit between the
 * two. Static fields share the action mask, blocked keys, targets and combo timing across calls,
 * and history holds three recorded frames that render draws as fading trails.
 */
final class PlayerUnit extends Actor {
	PlayerUnit() {
	}

	/**
	 * Saved by setState only for kind 196608, just before the state changes; handleCombo returns
	 * to this state and previousSubState when a combo ends.
	 */
	private int previousState;

	private int previousSubState;

	/**
	 * Recomputed in every actorUpdate after the state handlers run and before the speed switch
	 * uses it; applyBoost may raise it for the rest of that tick.
	 */
	private int speedCap;

	// three recorded frames of five values each: x, y, action, sub-frame, flags
	private int[] history = new int[ 15 ];

	/**
	 * Together with cooldown this decides isAfterimageActive. attachTo mode 4 sets it, and render
	 * clears it when countdown runs out.
	 */
	private boolean waiting;

	/**
	 * While true, render takes one from countdown on each drawn frame; setWaiting(true) arms it.
	 */
	private boolean timerActive;

	/**
	 * The trail loops in render start at record 3 - countdown, so 3 draws records 0 and 1, 2 draws
	 * record 1, and 1 draws none.
	 */
	private int countdown = 3;

	/**
	 * applyBoost and the drop-down lock set this to 30. render counts it down once per drawn
	 * frame, and on reaching 0 it arms the countdown timer through setWaiting(true).
	 */
	private int cooldown = 0;

	/**
	 * Bit 0 makes actorUpdate keep a heldKeys bit set for as long as the key matching the facing
	 * stays held; once that key is released, both the bit and the 4096 heldKeys bit are cleared.
	 */
	private static int flags;

	/**
	 * Tested by hasActionFlag. Bit 1 gates throwing, dodging and energy refill, bit 2 gates
	 * boosting and afterimages, bit 4 selects the 173 jump frames, and bit 8 changes crouch
	 * behaviour.
	 */
	static int actionMask;

	/**
	 * Packs the slot jumped from as (region << 16) | slot, so tryMoveToTarget refuses to land
	 * straight back on it. -1 means no slot; setState restores -1 whenever the state becomes 0.
	 */
	static int lastTargetKey = -1;

	/**
	 * blockKeys sets this mask and unblockKeys clears it.
	 */
	static int blockedKeys;

	/**
	 * blockKeys sets this to -1 and unblockKeys sets it to 0.
	 */
	static int blockedKeyTicks;

	/**
	 * Set by chooseWeapon and cleared at the start of every actorUpdate, so it holds only a target
	 * picked during the current tick.
	 */
	private static Actor targetUnit;

	/**
	 * The actor picked for a dive (action 248) or a grapple (attachTo mode 4). The state 5 handler
	 * and handleGrapple read it and clear it once the move resolves.
	 */
	private static Actor attackTarget;

	/**
	 * Counts down once per actorUpdate. Releasing a boosted crouch sets it to 22, and while it is
	 * positive, grounded speed above 6656 does not decay and action 6 does not switch to the 25
	 * setting.
	 */
	static int turnCooldown;

	/**
	 * While true, startHeldAction ignores every hit.
	 */
	public static boolean suspended = false;

	/**
	 * Frame number of the last press of key mask 16416 seen by handleCombo; 0 means no press is
	 * pending.
	 */
	private static int lastShotTick;

	/**
	 * True when the latest press came within 6 frames of the one before it.
	 */
	private static boolean recentlyShot;

	/**
	 * True when any bit of mask is set in actionMask; with actionMask 10 (bits 2 and 8), mask 2
	 * gives true and mask 1 gives false.
	 */
	static boolean hasActionFlag( int mask ) {
		if ( ( actionMask & mask ) != 0 ) {
			return true;
		}
		return false;
	}

	/**
	 * Clears only the static targeting and mode fields; instance fields such as history or stats
	 * are left alone.
	 */
	static void resetState() {
		lastTargetKey = -1;
		blockedKeys = 0;
		targetUnit = null;
		actionMask = 0;
	}

	/**
	 * Positions are stored in 1/256 pixel, so x and y are shifted by 8. stats[15] starts at 30
	 * or 60 depending on type. The action mask starts at 10, 2 or 5 depending on type and the current
	 * level.
	 */
	final void init( int unitKind, int x, int y, boolean flipped, int type ) {
		// Elsewhere bounds is read as box offsets, with x in entries 0 and 2 and y in entries 1
		// and 3.
		bounds = new int[ 4 ];
		state = 0;
		subState = 0;
		flagsB &= ~( 1 << 29 );
		flagsB &= ~( 1 << 23 );
		flagsB |= ( 1 << 25 );
		// Bit 0 of flagsB is the facing: the rest of the class treats a clear bit as facing right
		// and a set bit as facing left.
		if ( flipped ) {
			flagsB |= ( 1 << 0 );
		}
		else {
			flagsB &= ~( 1 << 0 );
		}
		flagsB |= ( ( 1 << 31 ) | ( 1 << 30 ) );
		flagsA |= 0x100800;
		flagsC |= 4;
		// x = 40 pixels is stored as 10240.
		posX = x<<8;
		posY = y<<8;
		cooldownTicks = 20;
		kind = unitKind;
		// Indices used in this class include 13 (count scattered by spawnBurstAt), 14 (life
		// count), 15 (energy spent by throws and boosts), 17 (hit blink ticks), 20 (fuel reset to
		// 40000) and 22 (reduced by each hit).
		stats = new int[ 31 ];
		stats[ 14 ] = 3;
		stats[ 13 ] = 0;
		if ( type == 0 ) {
			stats[ 15 ] = 30;
		}
		else {
			stats[ 15 ] = 60;
		}
		stats[ 16 ] = 0;
		stats[ 20 ] = 40000;
		stats[ 21 ] = 7680;
		stats[ 22 ] = 5000;
		// The shared nullActor is created the first time any unit is initialised and is reused
		// after that.
		if ( Actor.nullActor == null ) {
			Actor.nullActor = new Actor();
		}
		// The actor is added to the screen before activate() and before actionMask is chosen.
		GameScreen.addActor( this );
		activate();
		// Type 0 gets mask 10 on an ordinary level and mask 2 when isSpecialTile holds for the
		// loaded level; every other type gets 5.
		if ( type == 0 ) {
			if ( !GameScreen.isSpecialTile( GameScreen.loadedLevel ) ) {
				actionMask = 10;
				return;
			}
			actionMask = 2;
			return;
		}
		actionMask = 5;
	}

	/**
	 * Mask 5 sets bits 1 and 4. Clearing stats[24] stops the sprite 29 overlay that render draws
	 * while it equals 1.
	 */
	public final void startRun() {
		actionMask = 5;
		animation = GameScreen.sprites[ 19 ];
		stats[ 24 ] = 0;
		setFrame( 0, 1 );
	}

	public final void startIdle() {
		actionMask = 10;
		animation = GameScreen.sprites[ 0 ];
		setFrame( 0, 1 );
	}

	/**
	 * States 1 and 2 are the slot-following states. Callers use this test to choose between the
	 * scalar speed and velX.
	 */
	public final boolean isGrounded() {
		if ( state != 1 && state != 2 ) {
			return false;
		}
		return true;
	}

	/**
	 * A negative regionIndex means the unit is attached to no region, so the slot flags are not
	 * read in that case.
	 */
	private boolean isOnSpecialTile() {
		if ( regionIndex < 0 ) {
			return false;
		}
		if ( isGrounded() && ( Actor
				.getSlotFlags( regionIndex, slotIndex ) & 512 ) != 0 ) {
			return true;
		}
		return false;
	}

	/**
	 * Reads bit 0x100 of the current slot's flags; unlike isOnSpecialTile it checks neither
	 * regionIndex nor the state.
	 */
	final boolean isOnRamp() {
		if ( ( Actor.getSlotFlags( regionIndex, slotIndex )
				& 0x100 ) != 0 ) {
			return true;
		}
		return false;
	}

	/**
	 * Looks one slot ahead in the direction of travel. An index outside 0..slotCount-1 returns
	 * false; for example slot 0 while moving backward looks at -1.
	 */
	final boolean isNextTileRamp() {
		int nextSlot = slotIndex;
		if ( movingForward ) {
			nextSlot++;
		}
		else {
			nextSlot--;
		}
		if ( nextSlot >= 0 && nextSlot < Actor.getSlotCount( regionIndex ) ) {
			if ( ( Actor.getSlotFlags( regionIndex, nextSlot )
					& 0x100 ) != 0 ) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Region flag 2048 counts only while the unit is grounded.
	 */
	private boolean isOnWater() {
		if ( isGrounded() && ( Actor.getRegionFlags( regionIndex )
				& 2048 ) != 0 ) {
			return true;
		}
		return false;
	}

	/**
	 * The slot key is taken before stepping with the current speed. If the step moved the unit
	 * onto another slot, the frame is left alone; otherwise the frame is recomputed for the
	 * incline, and flagsB is reloaded from Actor.result[0], where resolveAction first stores it.
	 */
	public final void realign() {
		int slotKey = ( regionIndex << 16 ) + slotIndex;
		stepSpeed( speed, 0 );
		if ( slotKey != ( regionIndex << 16 ) + slotIndex ) {
			return;
		}
		setFrame( resolveAction( getAction() ), 14 );
		flagsB = Actor.result[ 0 ];
	}

	final void actorUpdate() {
		// Action 166 lifts the unit one pixel (256) per tick and bypasses every other rule. Once
		// the animation lands, the actor returns to frame 0 with bit 25 set.
		if ( getAction() == 166 ) {
			posY -= 256;
			if ( hasLanded() ) {
				flagsB |= ( 1 << 25 );
				setFrame( 0, 1 );
				Actor.skipLanding = false;
			}
			refreshAnim();
			state = 0;
			return;
		}
		// With action bit 1, energy refills by one on every fourth frame up to 20, so a level of 0
		// is full again after 80 frames.
		if ( hasActionFlag( 1 ) ) {
			if ( stats[ 15 ] < 20 && GameScreen.frameCount
					% 4 == 0 ) {
				stats[ 15 ]++;
			}
		}
		if ( turnCooldown > 0 ) {
			turnCooldown--;
		}
		preUpdate();
		// stats[17] is the hit blink timer set by startHeldAction; render draws the unit only
		// while it is even.
		if ( stats[ 17 ] > 0 ) {
			stats[ 17 ]--;
		}
		// When the stats[25] timer is on its last tick, channel 0 is stopped and released before
		// the timer reaches 0.
		if ( stats[ 25 ] == 1 ) {
			GameScreen.stopChannel( 0 );
			GameScreen.releaseChannel( 0 );
		}
		if ( stats[ 25 ] > 0 ) {
			stats[ 25 ]--;
		}
		if ( stats[ 30 ] > 0 ) {
			stats[ 30 ]--;
		}
		// Snapshot taken before any movement this tick. stats[0] later serves as the velX the tick
		// began with when brake and accelerate are decided, and stats[11]/[12] are the position
		// that input lock holds.
		stats[ 0 ] = velX;
		stats[ 1 ] = velY;
		stats[ 11 ] = posX;
		stats[ 12 ] = posY;
		xI = posX;
		yI = posY;
		// Cleared here so that only a chooseWeapon call made during this tick can set it.
		targetUnit = null;
		// free movement while the cheat is active
		if ( GameScreen.isCheatActive( 0 ) ) {
			// Each key mask moves the unit 5120, which is 20 pixels, per tick and bypasses all
			// physics.
			if ( GameScreen.hasKey( 4112, true ) ) {
				posX -= 5120;
			}
			if ( GameScreen.hasKey( 8256, true ) ) {
				posX += 5120;
			}
			if ( GameScreen.hasKey( 1028, true ) ) {
				posY -= 5120;
			}
			if ( GameScreen.hasKey( 2304, true ) ) {
				posY += 5120;
			}
			refreshAnim();
			state = 0;
			return;
		}
		// input locked: stay where the last update left us
		if ( stats[ 10 ] == 1 ) {
			posX = stats[ 11 ];
			posY = stats[ 12 ];
			return;
		}
		// The cooldownTicks value depends on the slot under the unit: -10 on a 512-flag slot, 20
		// elsewhere.
		if ( isOnSpecialTile() ) {
			cooldownTicks = -10;
		}
		else {
			cooldownTicks = 20;
		}
		// The key tested depends on the facing (8 when facing right, 2 when facing left), and
		// while it is held the matching heldKeys bit is kept set.
		if ( ( flags & 0x1 ) != 0 ) {
			if ( GameScreen.hasKey( 8, true ) && ( flagsB & 0x1 )
					== 0 || GameScreen.hasKey( 2, true ) && ( flagsB & 0x1 )
					!= 0 ) {
				if ( ( flagsB & 0x1 ) == 0 ) {
					GameScreen.heldKeys |= 8192;
				}
				else {
					GameScreen.heldKeys |= 4096;
				}
			}
			else {
				flags &= ~0x1;
				GameScreen.heldKeys &= -4097;
			}
		}
		// State 20 is the death sequence. -33554433 is the complement of 1 << 25, so bit 25 of
		// flagsB is cleared. Nothing further happens until the animation lands; after that, either
		// a life is spent and the state is restored, or the game ends when stats[14] is 0.
		if ( state == 20 ) {
			flagsB &= -33554433;
			stats[ 25 ] = 0;
			stats[ 24 ] = 0;
			if ( hasLanded() ) {
				if ( stats[ 14 ] > 0 ) {
					// The count is read before restoreState and written to Actor.player
					// afterwards, so the decrement goes to whichever actor is the player after the
					// restore.
					int lives = stats[ 14 ];
					GameScreen.restoreState();
					lives--;
					Actor.player.stats[ 14 ] = lives;
					return;
				}
				GameScreen.gameOver();
				return;
			}
			return;
		}
		// Bit 0x20 of the first floor flag byte kills the unit and ends the tick before any state
		// handling.
		boolean hazardTouched = ( tileFlags[ 2 ][ 0 ] & 0x20 ) != 0;
		if ( hazardTouched ) {
			killSelf();
		}
		if ( hazardTouched ) {
			return;
		}
		switch ( state ) {
			case 0:
				handleControls();
				break;
			case 1:
				handleMove();
				break;
			case 2:
				handleMove();
				break;
			// While partner.interact succeeds the unit stays attached and reads controls as usual;
			// when it fails the partner is dropped and the unit falls in state 16.
			case 3: {
				PlayerUnit self = this;
				if ( partner != null && self.partner.interact( self, false ) ) {
					self.handleControls();
					int action = self.getAction();
					// Action 180 holds the unit still until its animation lands and then moves to
					// 181; 181 leads to 182 with a screen shake.
					if ( action == 180 ) {
						self.velX = 0;
						self.velY = 0;
						if ( self.hasLanded() ) {
							self.setFrame( 181, 0 );
						}
						break;
					}
					if ( action == 181 ) {
						self.setFrame( 182, 128 );
						GameScreen.startShake( 3, 3, 7 );
						break;
					}
					if ( action == 173 ) {
						self.setFrame( 9, 46 );
					}
					break;
				}
				self.partner = null;
				self.setState( 16, 0 );
				break;
			}
			case 5: {
				PlayerUnit self = this;
				switch ( getAction() ) {
					// After the 176 animation lands the unit is thrown upward at velY -3072. The
					// horizontal speed is the cosine part of 3072 at angle stats[23], never below
					// 512, and it is negated when the unit faces left.
					case 176:
						if ( self.hasLanded() ) {
							self.setState( 16, 16 );
							self.setFrame( 173, 0 );
							self.velX = Math.max( Math.abs(
									3072 * GameBase.cos( self.stats[ 23 ] ) >> 8
							), 512 );
							if ( ( self.flagsB & 0x1 ) != 0 ) {
								self.velX = -self.velX;
							}
							self.velY = -3072;
						}
						break;
					// At the end of the 248 dive, a target of kind 42 becomes a swing partner: the
					// unit enters state 7 on action 81, and the partner records the facing in
					// stats[9] and the swing offset in stats[6]. Any other target makes the unit
					// jump to its position and bounce off through state 5 and action 176.
					case 248:
						if ( self.hasLanded() ) {
							if ( attackTarget.kind == 42 ) {
								self.partner = attackTarget;
								self.partner.stats[ 7 ] = 0;
								self.partner.state = 1;
								self.partner.setTarget( self );
								self.partner.stats[ 9 ] = ( self.flagsB & 0x1 ) == 0
										? 0 : 1;
								// The swing offset is the remaining part of the angle to the
								// target within one quarterTurn, signed by facing. It is shifted by 8
								// into fixed point.
								self.partner.stats[ 6 ] = ( ( ( self.flagsB & 0x1 ) == 0 )
										? -1 : 1 ) * ( GameBase.quarterTurn
												- GameBase.angle(
														Math.abs( self.posX
																- attackTarget.posX ),
														Math.abs( attackTarget.posY
																- self.posY ) )
														% GameBase.quarterTurn );
								self.partner.stats[ 6 ] <<= 8;
								self.state = 7;
								self.setFrame( 81, 0 );
								self.partner.releaseResources();
							}
							else {
								// stats[23] is set to half a quarterTurn here, and the 176 branch
								// uses it on a later tick as the launch angle.
								self.posX = attackTarget.posX;
								self.posY = attackTarget.posY;
								self.velX = 1024;
								self.stats[ 23 ] = GameBase.quarterTurn / 2;
								Actor.player.setState( 5, 0 );
								Actor.player.setFrame( 176, 128 );
							}
							// The dive target is dropped after either outcome, which keeps the 248
							// branch from acting on it a second time.
							attackTarget = null;
						}
						break;
					default:
						break;
				}
				break;
			}
			// While swinging, the partner is re-aimed at the unit every tick. Any of the three up
			// key masks lets go: the unit enters state 16 with subState 1537 and gets 6400 of
			// upward velocity, plus 768 to the side for a diagonal key.
			case 7: {
				PlayerUnit self = this;
				boolean up = GameScreen.hasKey( 1028, false );
				boolean upLeft = GameScreen.hasKey( 2, false );
				boolean upRight = GameScreen.hasKey( 8, false );
				if ( self.partner != null ) {
					self.partner.setTarget( self );
				}
				if ( !up && !upLeft && !upRight ) {
					break;
				}
				self.setState( 16, 1537 );
				self.stats[ 4 ] = 0;
				self.velY -= 6400;
				if ( upLeft ) {
					self.velX -= 768;
					self.flagsB |= 1;
				}
				if ( upRight ) {
					self.velX += 768;
					self.flagsB &= ~1;
				}
				// stats[5] records which key mask started the jump, so the state 16 handler keeps
				// adding lift only while that same mask is held.
				self.stats[ 5 ] = up ? 1028 : ( upLeft ? 2 : 8 );
				// The swing offset is turned into a frame step of 1661 per frame. If action 81 had
				// 12 frames, halfSwing would be 5, and an offset of 9000 (step 5) would replace
				// the launch with the fixed 2048 / -6400 throw in the direction the offset points.
				int swingFrames = Actor.player.animation.getFrameCount( 81 );
				int swingStep = self.partner.stats[ 6 ] / 1661;
				int halfSwing = ( swingFrames / 2 ) - 1;
				if ( Math.abs( swingStep ) >= halfSwing ) {
					self.flagsB &= ~1;
					self.velX = 2048;
					self.velY = -6400;
					if ( swingStep < 0 ) {
						self.flagsB |= 1;
						self.velX = -self.velX;
					}
				}
				if ( hasActionFlag( 4 ) ) {
					self.setFrame( 173, 46 );
				}
				else {
					self.setFrame( 6, 46 );
				}
				// The partner is handed back in state 2 and the link is cut, so later ticks do not
				// re-aim it.
				self.partner.state = 2;
				self.partner = null;
				break;
			}
			case 10:
				handleCombo( false );
				break;
			case 11:
				handleGrapple();
				break;
			case 16: {
				PlayerUnit self = this;
				int action = getAction();
				// An air partner is kept only while interact(self, true) succeeds.
				if ( self.partner != null
						&& !self.partner.interact( self, true ) ) {
					self.partner = null;
				}
				// Action 180 holds the unit in place while airborne; when its animation lands it
				// switches to 181 and starts falling at velY 4608.
				if ( action == 180 ) {
					self.velX = 0;
					self.velY = 0;
					if ( self.hasLanded() ) {
						self.setFrame( 181, 0 );
						self.velY = 4608;
					}
					break;
				}
				// The first tick inside a region, while bit 0x8000 is still clear, spawns an
				// effect at the region's surface y. Bit 0x8000 then marks the unit as inside,
				// which drains fuel and softens gravity and lift; leaving the region refills
				// stats[20] to 40000.
				int region = GameScreen.findRegion( self );
				if ( region >= 0 && ( self.subState & 0x8000 ) == 0 ) {
					Actor.spawn(
							1073741824, 0, 165, self.posX >> 8,
							GameScreen.regions[ region ][ 1 ] >> 8, 30, 0
					);
				}
				if ( region >= 0 ) {
					self.subState |= 0x8000;
					self.drainFuel();
				}
				else {
					self.subState &= ~0x8000;
					self.stats[ 20 ] = 40000;
				}
				// drop down
				if ( ( self.subState & 0x400 ) != 0 && hasActionFlag( 2 ) && GameScreen.hasKey( 16416, false )
						&& self.getAction() == 6
						&& !GameScreen.isSpecialTile(
								GameScreen.loadedLevel ) ) {
					// A target below within 40960 (160 pixels) is stored in stats[28]/[29] as the
					// steering goal, and bit 0x800 is set to start the steering.
					Actor nearest = self.findNearestTarget( true, true );
					if ( nearest != null ) {
						int nearestDist = Actor.distance(
								self.posX - nearest.posX, self.posY - nearest.posY );
						if ( nearestDist <= 40960 ) {
							self.stats[ 28 ] = nearest.posX;
							self.stats[ 29 ] = nearest.posY;
							self.cooldown = 30;
							self.subState |= 0x800;
							break;
						}
					}
				}
				// Steering ends within 7680 (30 pixels) of the goal, or as soon as velY is 0,
				// which also switches to the falling frame. While velY is nonzero the rest of this
				// handler is skipped.
				if ( ( self.subState & 0x800 ) != 0 ) {
					if ( self.reachedTarget(
							self.stats[ 28 ], self.stats[ 29 ], 7680 ) ) {
						self.subState &= ~0x800;
					}
					if ( self.velY == 0 ) {
						self.setFrame( 9, 14 );
						self.subState &= ~0x800;
					}
					if ( self.velY != 0 ) {
						break;
					}
				}
				// attack
				if ( ( self.subState & 0x10 ) == 0
						&& hasActionFlag( 4 )
						&& GameScreen.hasKey( 16416, true ) ) {
					// Scans active actors flagged 0x2000 that lie ahead of the facing and within
					// 15360 (60 pixels) and picks the nearest. On a hit the player switches to the
					// dive action 248 in state 5, placed 7936 (31 pixels) below the target.
					Actor closest = null;
					int bestDist = 15360;
					Actor.result[ 0 ] = 15360;
					boolean facingRight = ( self.flagsB & 0x1 ) == 0;
					for ( int i = 0; i < GameScreen.activeCount; i
							++ ) {
						Actor candidate = GameScreen.activeActors[ i ];
						if ( ( candidate.flagsA & 0x2000 ) == 0 ) {
							continue;
						}
						if ( facingRight ? candidate.posX >= self.posX
								: candidate.posX <= self.posX ) {
							int dist = Actor.distance(
									self.posX - candidate.posX, self.posY - candidate.posY
							);
							if ( dist > 15360 ) {
								continue;
							}
							// A candidate at exactly the best distance so far does not replace the
							// earlier one, so the first of equally near actors wins.
							if ( closest != null && !( dist < bestDist ) ) {
								continue;
							}
							bestDist = dist;
							closest = candidate;
							Actor.result[ 0 ] = dist;
						}
					}
					if ( closest != null ) {
						Actor.player.setFrame( 248, 128 );
						Actor.player.setState( 5, 0 );
						Actor.player.posY = closest.posY + 7936;
						attackTarget = closest;
						break;
					}
				}
				// throw command
				if ( action != 180
						&& action != 181
						&& GameScreen.hasKey( 16416, true ) && hasActionFlag( 1 )
						&& self.stats[ 15 ] >= 20 ) {
					// A throw costs 20 energy, which matches the refill cap in actorUpdate, so it
					// is possible only from a full refill or more.
					self.stats[ 15 ] -= 20;
					self.setFrame( 180, 128 );
					self.velX = 0;
					self.velY = 0;
					break;
				}
				// On a floor flagged 0x10 while not moving vertically, the unit snaps onto the
				// 5120 grid. For example, with bounds[3] = 2560 and posY = 50000, posY becomes
				// 52560 and then 10 * 5120 - 256 - 2560 = 48384, which puts the feet one pixel
				// above the grid line.
				if ( self.velY == 0 && ( self.tileFlags[ 2 ][ 0 ] & 0x10 ) != 0 ) {
					self.posY += self.bounds[ 3 ];
					if ( self.state == 16 ) {
						self.setState( 0, 0 );
						self.handleArrival();
						self.velY = 0;
					}
					self.posY = ( ( ( self.posY + self.bounds[ 3 ] + 256 )
							/ 5120 ) * 5120 ) - 256 - self.bounds[ 3 ];
					if ( GameScreen.hasKey( 2304, true ) ) {
						self.setFrame( 15, 128 );
					}
					break;
				}
				// holding the jump key keeps rising
				if ( ( ( self.subState & 0x40 ) == 0 || self.velY > 0 )
						&& ( ( self.subState & 0x80 ) == 0 || self.velY < 0 )
						&& ( self.subState & 0x200 ) != 0 ) {
					// A jump with subState 1537 carries bits 0x1, 0x200 and 0x400. Each held tick
					// lifts by 320 here, while the second switch adds doubled gravity of 1024, so
					// the net change is +704 per tick; letting go clears 0x200, and lift cannot
					// come back during that jump.
					if ( GameScreen.hasKey( self.stats[ 5 ], true )
							&& !hasActionFlag( 4 ) ) {
						int lift = 320;
						if ( ( self.subState & 0x8000 ) != 0 ) {
							lift = 224;
						}
						self.velY -= lift;
						if ( self.velY < -7680 ) {
							self.velY = -7680;
						}
					}
					else {
						self.subState &= ~0x200;
					}
				}
				if ( self.getAction() == 173 ) {
					self.flagsB |= 0x1000;
				}
				// The unit turns when the generic canAct test passes, or when the opposite
				// diagonal key is pressed; action 6 never turns here.
				boolean turn = false;
				if ( self.canAct( false ) || ( ( self.flagsB & 0x1 ) == 0
						&& GameScreen.hasKey( 2, true ) ) || ( ( self.flagsB & 0x1 ) != 0
								&& GameScreen.hasKey( 8, true ) ) ) {
					turn = true;
				}
				if ( turn && self.getAction() != 6 ) {
					self.turnAround();
				}
				// When an animation ends on a slope variant, it steps one variant back toward its
				// base action. Action 20 becomes 19, and 17 drops below the range and becomes 2.
				if ( self.hasLanded() ) {
					int landAction = self.getAction();
					int baseAction = mapAction( landAction );
					if ( baseAction != landAction ) {
						landAction--;
						switch ( baseAction ) {
							case 2:
								if ( landAction < 17 ) {
									landAction = 2;
								}
								break;
							case 3:
								if ( landAction < 26 ) {
									landAction = 3;
								}
								break;
							case 4:
								if ( landAction < 35 ) {
									landAction = 4;
								}
								break;
							case 6:
								if ( landAction < 44 ) {
									landAction = 6;
								}
								break;
							default:
								break;
						}
						self.setFrame( landAction, 14 );
					}
				}
				// Once the unit stops rising and no listed action or subState bit holds the pose,
				// it shows a falling frame (8 when subState has 0x21 bits, otherwise 9) and turns
				// to face its horizontal motion.
				if ( self.velY >= 0 && self.getAction() != 6
						&& self.getAction() != 4
						&& self.getAction() != 80
						&& self.getAction() != 9
						&& ( self.subState & 0x1c0 ) == 0
						&& self.getAction() != 181
						&& ( self.subState & 0x4 ) == 0 ) {
					if ( self.getAction() != 240
							&& self.getAction() != 239 ) {
						if ( ( self.subState & 0x21 ) != 0 ) {
							self.setFrame( 8, 14 );
						}
						else {
							self.setFrame( 9, 14 );
						}
					}
					else {
						self.setFrame( 9, 46 );
					}
					self.flagsB |= 0x1000;
					if ( ( self.flagsB & 0x1 ) == 0 && self.velX < 0
							|| ( self.flagsB & 0x1 ) != 0 && self.velX > 0 ) {
						self.turnAround();
					}
				}
				break;
			}
			case 19: {
				PlayerUnit self = this;
				handleControls();
				// The knockback landing snaps to whole 20-pixel rows just as the 5120 grid snap
				// does, but rounds through pixels. The 768 of gravity below is still added on the
				// landing tick unless checkHeldFall takes over.
				if ( self.velY == 0 && ( self.tileFlags[ 2 ][ 0 ] & 0x10 ) != 0 ) {
					self.posY += self.bounds[ 3 ];
					self.posY = ( ( ( ( self.posY + self.bounds[ 3 ] + 256 )
							>> 8 ) / 20 ) << 8 ) * 20 - 256 - self.bounds[ 3 ];
					self.setState( 0, 0 );
					self.setFrame( 0, 0 );
					if ( self.checkHeldFall() ) {
						break;
					}
				}
				self.velY += 768;
				break;
			}
			default:
				break;
		}
		// With action bit 2 the cap is 7680 while afterimages are active or the action is 6, and
		// 6656 otherwise. Without bit 2 the cap is 1536 on water and 3242 elsewhere.
		if ( hasActionFlag( 2 ) ) {
			if ( !isAfterimageActive() && getAction() != 6 ) {
				if ( isGrounded() ) {
					speedCap = 6656;
				}
				else {
					speedCap = 6656;
				}
			}
			else {
				speedCap = 7680;
			}
		}
		else if ( isOnWater() ) {
			speedCap = 1536;
		}
		else {
			speedCap = 3242;
		}
		// Second pass for the state as it stands after the handlers above, which may have changed
		// it during this tick.
		PlayerUnit self = this;
		switch ( state ) {
			case 0:
			case 3: {
				// Actions 12, 13, 199 and 200 skip input steering and pass 160, or 672 with action
				// bit 2, to setAction instead.
				if ( self.getAction() != 12 && self.getAction() != 13
						&& self.getAction() != 199 && self.getAction() != 200 ) {
					// isActionAllowed also moves the frame into the speed band that |velX| falls
					// in. Steering runs only when the resulting action accepts that speed.
					if ( self.isActionAllowed( Math.abs( self.velX ) ) ) {
						if ( !isSpecialAction( self.getAction() ) && hasActionFlag( 1 )
								&& GameScreen.hasKey( 16416, true ) ) {
							self.tryDodge();
						}
						if ( self.canBrake( true ) ) {
							self.setAction( 192, true, true, self.speedCap );
							break;
						}
						if ( self.canAct( true ) ) {
							if ( self.getAction() == 6 ) {
								self.setAction( 192, false, true, 7680 );
								break;
							}
							if ( self.getAction() == 2 ) {
								self.setFrame( 0, 0 );
							}
							if ( isSpecialAction( self.getAction() ) ) {
								self.turnAround();
								break;
							}
							if ( self.getAction() != 2 ) {
								self.tryAttack();
								break;
							}
						}
						else {
							// This path is reached with no accelerate key held. Above 6656 the 25
							// setting is used, and action 6 uses it only after turnCooldown has
							// run out.
							if ( self.velX > 6656 ) {
								self.setAction( 25, false, true, self.speedCap );
								break;
							}
							if ( self.getAction() == 6 ) {
								if ( turnCooldown <= 0 ) {
									self.setAction( 25, false, true, self.speedCap );
									break;
								}
							}
							else {
								if ( self.getAction() == 2 || self.getAction() == 3 ) {
									self.setAction( 336, false, true, self.speedCap );
									break;
								}
								self.setAction( 192, false, true, self.speedCap );
							}
						}
					}
				}
				else {
					if ( !hasActionFlag( 2 ) ) {
						self.setAction( 160, false, true, self.speedCap );
						break;
					}
					self.setAction( 672, false, true, self.speedCap );
				}
				return;
			}
			case 1:
			case 2: {
				// Regions flagged 0x2000 force a fixed speed of 5120 and skip all other
				// adjustments.
				if ( ( Actor.getRegionFlags( self.regionIndex ) & 0x2000 ) != 0 ) {
					self.speed = 5120;
					break;
				}
				// On a ramp the speed rules apply even when the speed band check fails.
				boolean allowed = self.isActionAllowed( self.speed );
				if ( self.isOnRamp() ) {
					allowed = true;
				}
				if ( allowed ) {
					// Keys are read relative to movingForward, while the velX the tick began with
					// (stats[0]) is compared against the facing. A slot flagged 0x8000 inverts the
					// outcome, and the two flags always end opposite in these branches, so exactly
					// one of the speed-up or slow-down paths below runs.
					boolean reversedSlot
							= ( Actor.getSlotFlags( self.regionIndex, self.slotIndex )
									& 0x8000 ) != 0;
					boolean facingRight = ( ( self.flagsB & 0x1 ) == 0 );
					boolean speedGtZero = self.stats[ 0 ] > 0;
					boolean canBrake = self.canBrake( true );
					boolean canAccel = self.canAct( true );
					if ( canBrake ) {
						canBrake = self.stats[ 0 ] == 0 ? true
								: ( facingRight ? speedGtZero : !speedGtZero );
						if ( reversedSlot ) {
							canBrake = !canBrake;
						}
						canAccel = !canBrake;
					}
					else if ( canAccel && self.subState != 2 ) {
						if ( self.stats[ 0 ] == 0 ) {
							canBrake = false;
						}
						else if ( facingRight ) {
							canBrake = !speedGtZero;
						}
						else {
							canBrake = speedGtZero;
						}
						if ( reversedSlot ) {
							canBrake = !canBrake;
						}
						canAccel = !canBrake;
					}
					// When the current slot's x direction disagrees with slot 0 of its region, or
					// slot 0 itself runs right to left, the two flags are swapped so the keys
					// match the direction on screen.
					if ( ( canBrake || canAccel ) && !reversedSlot ) {
						Actor.computeDelta( self.regionIndex, self.slotIndex );
						if ( Actor.slotStartX != Actor.slotEndX ) {
							boolean startReversed = Actor.slotStartX > Actor.slotEndX;
							Actor.computeDelta( self.regionIndex, 0 );
							if ( startReversed != ( Actor.slotStartX > Actor.slotEndX )
									|| Actor.slotStartX > Actor.slotEndX ) {
								boolean swap = canBrake;
								canBrake = canAccel;
								canAccel = swap;
							}
						}
					}
					if ( !self.isOnWater() && !isSpecialAction( self.getAction() ) && hasActionFlag( 1 )
							&& GameScreen.hasKey( 16416, true ) ) {
						self.tryDodge();
					}
					// The speed-up step is 512 on 0x800 slots that are not ramps, 332 on 512-flag
					// slots and 384 elsewhere.
					if ( canBrake ) {
						if ( ( Actor.getSlotFlags( self.regionIndex, self.slotIndex )
								& 0x800 ) != 0 && !self.isOnRamp() ) {
							self.speed += 512;
						}
						else if ( ( Actor.getSlotFlags( self.regionIndex, self.slotIndex )
								& 512 ) != 0 ) {
							self.speed += 332;
						}
						else {
							self.speed += 384;
						}
					}
					else if ( self.isGrounded() && ( Actor.getSlotFlags( self.regionIndex, self.slotIndex )
							& 512 ) == 0 ) {
						// Slow-down amounts: 691 in action 6, 1152 on ramps, 768 on water, 25
						// above 6656 once turnCooldown has run out, 256 in subState 2, and
						// otherwise 307 or 336 depending on the action. None of the steps below
						// 6656 apply on steep slopes.
						if ( self.getAction() != 13
								&& self.getAction() != 12
								&& self.getAction() != 199
								&& self.getAction() != 200 ) {
							if ( canAccel ) {
								if ( self.getAction() == 6 ) {
									self.speed -= 691;
								}
								else if ( self.isOnRamp() ) {
									self.speed -= 1152;
								}
								else if ( self.isOnWater() ) {
									self.speed -= 768;
								}
								else {
									if ( isSpecialAction( self.getAction() ) ) {
										System.out.println(
												"turn!!!!!!!!!!!!!!!!!!" );
										self.turnAround();
										self.speed = 384;
										break;
									}
									if ( !self.isSteepSlope() ) {
										self.tryAttack();
									}
								}
							}
							else if ( self.speed > 6656 ) {
								if ( turnCooldown <= 0 ) {
									self.speed -= 25;
								}
							}
							else if ( self.subState == 2 ) {
								if ( !self.isSteepSlope() ) {
									self.speed -= 256;
								}
							}
							else if ( !self.isSteepSlope() ) {
								if ( self.getAction() != 2
										&& self.getAction() != 3 ) {
									if ( self.isOnRamp() ) {
										self.speed -= 768;
									}
									else if ( self.isOnWater() ) {
										self.speed -= 256;
									}
									else {
										self.speed -= 307;
									}
								}
								else {
									self.speed -= 336;
								}
							}
						}
						else {
							// Actions 12, 13, 199 and 200 lose 672 per tick with action bit 2 and
							// 160 without it.
							if ( hasActionFlag( 2 ) ) {
								self.speed -= 672;
							}
							else {
								self.speed -= 160;
							}
						}
					}
					// Speed is kept within 0..speedCap before the slope push and clamped again
					// after it.
					if ( self.speed < 0 ) {
						self.speed = 0;
					}
					if ( self.speed > self.speedCap ) {
						self.speed = self.speedCap;
					}
					// These actions keep their own frame, so the slope push and stall handling
					// below are skipped.
					if ( self.getAction() == 13
							|| self.getAction() == 12
							|| self.getAction() == 199
							|| self.getAction() == 200
							|| self.getAction() == 240 ) {
						break;
					}
					if ( self.getAction() == 239 ) {
						if ( self.speed == 0 ) {
							self.setFrame( 240, 0 );
						}
						break;
					}
				}
				// build up and slow down from moving
				if ( self.isGrounded() ) {
					// Every action except the idle ones (0, 10, 11) takes the slope push from
					// turnRate, as long as the unit is moving or the slot has flag 512.
					if ( self.getAction() != 0
							&& self.getAction() != 10
							&& self.getAction() != 11
							&& ( self.speed != 0
									|| ( Actor.getSlotFlags( self.regionIndex, self.slotIndex )
											& 512 ) != 0 ) ) {
						// A downhill push is multiplied by 6 when not rising and not in subState
						// 2, so a turnRate of 409 adds 2454 per tick.
						int push = self.turnRate;
						if ( self.velY >= 0 && push > 0 && self.subState != 2 ) {
							push *= 6;
						}
						self.speed += push;
					}
					if ( self.speed < 0 ) {
						self.speed = 0;
					}
					if ( self.speed > self.speedCap ) {
						self.speed = self.speedCap;
					}
					// The stall rules apply below 1536, or below 4505 in regions flagged 4096.
					if ( self.speed < 1536
							|| self.speed < 4505
									&& ( Actor.getRegionFlags( self.regionIndex )
											& 4096 ) != 0 ) {
						// On a 512-flag slot, coming to a stop reverses the unit and gives it 384
						// of speed.
						if ( ( Actor.getSlotFlags( self.regionIndex, self.slotIndex )
								& 512 ) != 0 ) {
							if ( self.speed == 0 ) {
								self.turnAround();
								self.speed += 384;
								break;
							}
						}
						else if ( ( ( Actor.getSlotFlags( self.regionIndex, self.slotIndex )
								& 0x8000 ) != 0
								|| ( Actor.getSlotFlags( self.regionIndex, self.slotIndex )
										& 0x100 ) != 0 )
								&& ( self.velY <= 0 || ( Actor
										.getSlotFlags( self.regionIndex, self.slotIndex ) & 0x100 ) != 0 ) ) {
							// Sliding off applies only when the slot's width times 4 exceeds its
							// height. For example, a width of 10 and a height of 30 give 40 > 30,
							// so the unit slides.
							Actor.computeDelta(
									self.regionIndex, self.slotIndex );
							if (
									Math.abs( Actor.slotStartX - Actor.slotEndX ) << 2
											> Math.abs(
													Actor.slotStartY - Actor.slotEndY ) ) {
								// too slow to hold on: slide off
								Actor.setupDirection(
										2560, self.regionIndex, self.slotIndex );
								// The leave velocity is three quarters of the 2560 launch along
								// the slot, or the full value when that would be under 768; ramps
								// drop horizontal motion completely.
								self.velX = Actor.result[ 0 ] * 3 / 4;
								if ( Math.abs( self.velX ) < 768 ) {
									self.velX = Actor.result[ 0 ];
								}
								if ( self.isOnRamp() ) {
									self.velX = 0;
								}
								self.velY = Actor.result[ 1 ];
								self.setState( 16, 192 );
								self.stats[ 4 ] = 0;
								// posX moves to the centre of the box and posY to its bottom edge,
								// and a regionIndex of -1 detaches the unit from the slot.
								self.posX += ( self.bounds[ 0 ] + self.bounds[ 2 ] ) / 2;
								self.posY += self.bounds[ 3 ];
								self.setFrame( 9, 14 );
								self.regionIndex = -1;
								break;
							}
						}
					}
					// At zero speed the unit leaves any subState 2 reversal and settles. On a
					// steep slope it turns away or starts again at 1024; otherwise, for actions
					// outside the list below, it takes an idle frame (the slope idle when
					// isMidSlope holds).
					if ( self.speed == 0 ) {
						if ( self.subState == 2 ) {
							self.movingForward = !self.movingForward;
							self.setFrame( 0, 0 );
						}
						self.subState = 0;
						int reface = 1;
						if ( self.isSteepSlope() ) {
							if ( self.turnRate < 0 ) {
								self.turnAround();
								break;
							}
							self.realignSpeed();
							self.speed = 1024;
							reface = 0;
						}
						else if ( self.getAction() != 11
								&& self.getAction() != 10
								&& self.getAction() != 0
								&& self.getAction() != 6
								&& self.getAction() != 7
								&& self.getAction() != 15
								&& self.getAction() != 179
								&& self.getAction() != 178
								&& self.getAction() != 177
								&& self.getAction() != 182
								&& ( self.getAction() < 183
										|| self.getAction() > 196 )
								&& self.getAction() != 197
								&& self.getAction() != 198
								&& self.getAction() != 199
								&& self.getAction() != 200
								&& self.getAction() != 201
								&& self.getAction() != 202
								&& self.getAction() != 203
								&& self.getAction() != 240
								&& self.getAction() != 239 ) {
							if ( self.isMidSlope() ) {
								self.setFrame(
										self.resolveAction( 10 ),
										256
								);
							}
							else {
								self.setFrame( 0, 256 );
							}
						}
						// reface is cleared only in the steep slope case, where realignSpeed has
						// already oriented the unit.
						if ( reface != 0 ) {
							self.movingForward
									= self.faceToward(
											self.regionIndex,
											self.slotIndex,
											0, 0,
											( self.flagsB & 0x1 )
													== 0 );
						}
					}
				}
				return;
			}
			case 7:
				// The swing keeps the unit still; the partner carries it.
				self.velY = 0;
				self.velX = 0;
				break;
			case 16: {
				if ( ( self.subState & 0x100 ) == 0 ) {
					// gravity
					int gravity = 512;
					int doubleGravity = 1024;
					int tripleGravity = 1536;
					// Inside a region (subState 0x8000) gravity is 80% of the normal values: 409,
					// 819 and 1228.
					if ( ( self.subState & 0x8000 ) != 0 ) {
						gravity = 409;
						doubleGravity = 819;
						tripleGravity = 1228;
					}
					// Bit 0x1 doubles gravity and bit 0x2 triples it; bit 0x10 adds normal gravity
					// and leaves before the air steering below.
					if ( ( self.subState & 0x1 ) != 0 ) {
						self.velY += doubleGravity;
					}
					else if ( ( self.subState & 0x2 ) != 0 ) {
						self.velY += tripleGravity;
					}
					else {
						if ( ( self.subState & 0x10 ) != 0 ) {
							self.velY += gravity;
							break;
						}
						self.velY += gravity;
					}
				}
				// Air steering is skipped only when bits 0x40 and 0x80 are both set.
				if ( ( self.subState & 0xc0 ) != 192 ) {
					int baseAction = mapAction( self.getAction() );
					// Base action 4 has effectively no air speed cap; the other actions are capped
					// at 1536.
					int airCap = 1536;
					if ( baseAction == 4 ) {
						airCap = 2139062143;
					}
					boolean forwardRight = ( ( self.flagsB & 0x1 ) == 0 )
							&& GameScreen.hasKey( 8776, true );
					boolean forwardLeft = ( ( self.flagsB & 0x1 ) != 0 )
							&& GameScreen.hasKey( 4242, true );
					// Bit 0x40 blocks steering while rising and bit 0x80 blocks it while falling.
					if ( ( ( self.subState & 0x40 ) == 0 || self.velY > 0 )
							&& ( ( self.subState & 0x80 ) == 0 || self.velY < 0 )
							&& baseAction != 181 ) {
						if ( forwardRight || forwardLeft ) {
							// Pushing forward gives 768, or 128 while rising with bit 0x4000. With
							// no key held, 128 is applied unless bits 0x204 are set.
							int accel = 768;
							if ( ( self.subState & 0x4000 ) != 0 && self.velY < 0 ) {
								accel = 128;
							}
							self.setAction( accel, true, false, 1536 );
							break;
						}
						if ( self.canAct( true ) ) {
							self.setAction( 768, false, false, airCap );
							break;
						}
						if ( ( self.subState & 0x204 ) == 0 ) {
							self.setAction( 128, false, true, airCap );
						}
					}
				}
				return;
			}
			default:
				break;
		}
	}

	public final void setState( int newState, int newSubState ) {
		// The previous state is saved before the overwrite, so a combo can return to it later.
		if ( kind == 196608 ) {
			previousState = state;
			previousSubState = subState;
		}
		state = newState;
		subState = newSubState;
		if ( kind == 196608 ) {
			// Bit 31 of state marks states that keep their flagsC and region link. The test reads
			// Actor.player, not this actor.
			if ( !Actor.player.isGrounded()
					&& ( state & 0x80000000 ) == 0 ) {
				flagsC |= 0x70;
				regionIndex = -1;
			}
			else {
				flagsC &= ~0x70;
				// On landing the frame follows the ground type: action 69 with at least 1536 of
				// speed on special tiles, 68 in regions flagged 4096, and 240 on water. After a
				// combo (previous state 10) the frame resets to 0.
				if ( isOnSpecialTile() ) {
					if ( speed < 1536 ) {
						speed = 1536;
					}
					setFrame( 69, 14 );
				}
				else if ( ( isGrounded() && ( Actor
						.getRegionFlags( regionIndex ) & 4096 ) != 0 ) ) {
					setFrame( 68, 14 );
				}
				else if ( isOnWater() ) {
					setFrame( 240, 0 );
				}
				else if ( previousState == 10 ) {
					setFrame( 0, 0 );
				}
			}
			if ( state == 0 ) {
				lastTargetKey = -1;
			}
		}
	}

	private boolean isActionAllowed( int moveSpeed ) {
		// The action is taken before any frame change so the recursion below can see whether the
		// switch moved it.
		boolean result = false;
		int startAction;
		int action = startAction = getAction();
		boolean braking = canBrake( true );
		// While grounded, slope variants are reduced to their base, so action 20 is treated as
		// action 2.
		if ( isGrounded() ) {
			action = mapAction( getAction() );
		}
		switch ( action ) {
			case 0:
			case 10:
			case 11:
				if ( moveSpeed != 0 ) {
					setFrame( 2, 14 );
					result = true;
				}
				break;
			// Speed bands: 2 takes speeds under 2048, 3 takes 2048..5631, and 4 takes 5632 and up.
			// Braking holds 3 or 4 even below their band. For example, action 2 at speed 6000
			// moves to 3 and is rechecked, then moves to 4 and is rechecked again, and returns
			// true.
			case 2:
				if ( moveSpeed < 2048 ) {
					result = true;
				}
				else {
					setFrame( 3, 14 );
				}
				break;
			case 3:
				if ( moveSpeed < 5632 ) {
					if ( moveSpeed >= 2048 || braking ) {
						result = true;
					}
					else {
						setFrame( 2, 14 );
					}
				}
				else {
					setFrame( 4, 14 );
				}
				break;
			case 4:
				if ( moveSpeed < 5632 && !braking ) {
					setFrame( 3, 14 );
				}
				else {
					result = true;
				}
				break;
			// Action 6 accepts any speed of at least 512, or any speed while braking; below that
			// it drops to 2.
			case 6:
				if ( moveSpeed < 512 && !braking ) {
					setFrame( 2, 14 );
				}
				else {
					result = true;
				}
				break;
			case 12:
			case 13:
			case 199:
			case 200:
			case 201:
			case 202:
			case 203:
				result = true;
				break;
			case 68:
				result = true;
				break;
			// Action 69 accepts speeds below the current speedCap.
			case 69:
				if ( moveSpeed < speedCap ) {
					result = true;
				}
				break;
			case 82:
			case 95:
			case 108:
			case 121:
			case 134:
			case 147:
				// These actions return false directly, with no recursive recheck.
				return false;
			case 182:
				return false;
			case 239:
				result = true;
				break;
			case 240:
				if ( moveSpeed != 0 ) {
					setFrame( 239, 10 );
					result = true;
				}
				break;
			default:
				break;
		}
		// If the switch changed the action through setFrame without allowing it, the check is
		// rerun against the new action. Each case chains to the speed band that fits moveSpeed.
		if ( !result && startAction != getAction() ) {
			return isActionAllowed( moveSpeed );
		}
		return result;
	}

	private boolean isSteepSlope() {
		if ( regionIndex < 0 ) {
			return false;
		}
		// A slot flagged 32768 counts as steep before any geometry is computed.
		int slotFlags = Actor.getSlotFlags( regionIndex, slotIndex );
		if ( ( slotFlags & 32768 ) != 0 ) {
			return true;
		}
		// Deltas are in whole pixels after the shift.
		Actor.computeDelta( regionIndex, slotIndex );
		int dx = Math.abs(
				Actor.slotStartX - Actor.slotEndX ) >> 8;
		int dy = Math.abs(
				Actor.slotStartY - Actor.slotEndY ) >> 8;
		// In regions with low nibble 1, a slot without 0x1000 and without 0x400 is steep exactly
		// when resolveAction(2) picks a slope variant. With 0x400, the half of the slot on one
		// side of its midpoint, chosen by which end is higher, is never steep; the other half is
		// steep when dy >= dx / 2, so dx 20 with dy 10 is steep.
		if ( ( Actor.getRegionFlags( regionIndex )
				& 0xf ) == 1
				&& ( Actor.getSlotFlags( regionIndex, slotIndex )
						& 0x1000 ) == 0 ) {
			if ( ( slotFlags & 0x400 ) == 0 ) {
				if ( resolveAction( 2 ) != 2 ) {
					return true;
				}
				return false;
			}
			if ( Actor.slotStartY > Actor.slotEndY && posX > ( Actor.slotStartX + Actor.slotEndX ) / 2
					|| Actor.slotStartY < Actor.slotEndY && posX < ( Actor.slotStartX + Actor.slotEndX ) / 2 ) {
				return false;
			}
			if ( dy >= dx / 2 ) {
				return true;
			}
			return false;
		}
		// Slots in any other region count as steep from 50 degrees up.
		if ( GameBase.toDegrees(
				GameBase.angle( dx, dy ) ) >= 50 ) {
			return true;
		}
		return false;
	}

	private boolean isMidSlope() {
		int slotFlags = Actor.getSlotFlags( regionIndex, slotIndex );
		if ( ( slotFlags & 32768 ) != 0 ) {
			return true;
		}
		Actor.computeDelta( regionIndex, slotIndex );
		int degrees;
		// Only inclines strictly between 40 and 50 degrees, or slots flagged 32768, count.
		if ( ( degrees = GameBase.toDegrees(
				GameBase.angle(
						Math.abs( Actor.slotStartX - Actor.slotEndX ) >> 8,
						Math.abs( Actor.slotStartY - Actor.slotEndY ) >> 8
				)
		) ) <= 40 || degrees >= 50 ) {
			return false;
		}
		return true;
	}

	private void tryAttack() {
		// A slide or dodge already in progress is not restarted.
		if ( getAction() == 13
				|| getAction() == 12
				|| getAction() == 199
				|| getAction() == 200 ) {
			return;
		}
		GameScreen.playSample( 1, 12, false );
		Actor target = null;
		// With action bit 1, any target found behind the unit whose kind is not Integer.MIN_VALUE
		// selects action 200.
		if ( hasActionFlag( 1 ) ) {
			target = findNearestTarget( false, false );
			if ( target != null ) {
				if ( target.kind != Integer.MIN_VALUE ) {
					setFrame( 200, 14 );
					return;
				}
			}
		}
		// Otherwise 12 is used below 5632 of velocity and 13 at or above it.
		if ( getVelocityX() < 5632 ) {
			setFrame( 12, 14 );
		}
		else {
			setFrame( 13, 14 );
		}
	}

	private static boolean isSpecialAction( int action ) {
		// Action 200 is left out of this set, although callers often test it next to these.
		if ( action != 199
				&& action != 201
				&& action != 202
				&& action != 203 ) {
			return false;
		}
		return true;
	}

	private void tryDodge() {
		// The dodge starts only from outside the dodge and slide actions, and its sample plays
		// only when it starts.
		if ( !isSpecialAction( getAction() )
				&& getAction() != 13 && getAction() != 12
				&& getAction() != 199
				&& getAction() != 200 ) {
			setFrame( 199, 14 );
			GameScreen.playSample( 1, 22, false );
		}
	}

	public final void setCooldown( int ticks ) {
		// While positive, canBrake returns true; actorUpdate lowers it by one each tick.
		stats[ 30 ] = ticks;
	}

	public final boolean canAct( boolean held ) {
		if ( isGrounded() ) {
			// On the ground the direction keys act relative to movingForward. canBrake is the mirror
			// test, and a pending stats[30] cooldown counts as braking.
			if ( !movingForward
					&& GameScreen.hasKey( 8776, true ) || movingForward
							&& GameScreen.hasKey( 4242, true ) ) {
				return true;
			}
			return false;
		}
		return super.canAct( held );
	}

	public final boolean canBrake( boolean held ) {
		// The stats[30] cooldown makes canBrake true in every state.
		if ( stats[ 30 ] > 0 ) {
			return true;
		}
		if ( isGrounded() ) {
			if ( movingForward
					&& GameScreen.hasKey( 8776, true ) || !movingForward
							&& GameScreen.hasKey( 4242, true ) ) {
				return true;
			}
			return false;
		}
		return super.canBrake( held );
	}

	public final void realignSpeed() {
		// Push strength is 512 normally, 384 in state 2, 2560 on slots flagged 0x4000 and 0 on
		// ramps; the ramp check comes last and overrides the others.
		int push = 512;
		if ( state == 2 ) {
			push = 384;
		}
		if ( ( Actor.getSlotFlags( regionIndex, slotIndex )
				& 0x4000 ) != 0 ) {
			push = 2560;
		}
		if ( isOnRamp() ) {
			push = 0;
		}
		// project the push onto the slope of the current slot
		int signedPush = push;
		Actor.computeDelta( regionIndex, slotIndex );
		int rate;
		// A flat slot gives no push. A vertical slot gives the full push, signed by the slot's y
		// order and movingForward.
		if ( Actor.slotStartY == Actor.slotEndY ) {
			rate = 0;
		}
		else if ( Actor.slotStartX == Actor.slotEndX ) {
			if ( Actor.slotStartY < Actor.slotEndY ^ movingForward ) {
				signedPush = -signedPush;
			}
			rate = signedPush;
		}
		else {
			int dx = Math.abs( Actor.slotStartX - Actor.slotEndX );
			int dy = Math.abs( Actor.slotStartY - Actor.slotEndY );
			// This projects the push onto the slot incline as push * dy / length, using
			// 1/256-reduced deltas. For example, a push of 512 on a 3-4-5 slope gives 512 * 4 / 5
			// = 409.
			int projected = signedPush * ( dy >> 8 ) / ( Actor.distance( dx, dy ) >> 8 );
			// Directions 1/3 and 2/4 flip the sign on opposite x orders, so the push points
			// downhill relative to movingForward.
			switch ( Actor.getSlotDirection( regionIndex, slotIndex ) ) {
				case 1:
				case 3:
					if ( Actor.slotStartX < Actor.slotEndX ^ movingForward ) {
						projected = -projected;
					}
					rate = projected;
					break;
				case 2:
				case 4:
					if ( Actor.slotStartX > Actor.slotEndX ^ movingForward ) {
						projected = -projected;
					}
					rate = projected;
					break;
				default:
					rate = projected;
					break;
			}
		}
		// handleControls' neighbours in actorUpdate add turnRate to speed while grounded.
		turnRate = rate;
	}

	public static int mapAction( int action ) {
		// Collapses slope and ramp variants to their base action: mapAction(20) is 2, and 25 or 82
		// come back unchanged.
		if ( action >= 17 && action <= 24 ) {
			return 2;
		}
		if ( action >= 26 && action <= 33 ) {
			return 3;
		}
		if ( action >= 35 && action <= 42 ) {
			return 4;
		}
		if ( action >= 44 && action <= 51 ) {
			return 6;
		}
		if ( action >= 70 && action <= 77 ) {
			return 69;
		}
		if ( action >= 83 && action <= 94 ) {
			return 4;
		}
		if ( action >= 96 && action <= 107 ) {
			return 4;
		}
		if ( action >= 135 && action <= 146 ) {
			return 4;
		}
		if ( action >= 109 && action <= 120 ) {
			return 4;
		}
		if ( action >= 122 && action <= 133 ) {
			return 4;
		}
		if ( action >= 148 && action <= 159 ) {
			return 4;
		}
		return action;
	}

	private void handleControls() {
		boolean down = GameScreen.hasKey( 2304, true );
		boolean downLeft = GameScreen.hasKey( 128, true );
		boolean downRight = GameScreen.hasKey( 512, true );
		// A negative action is replaced with 0 before any handling.
		if ( getAction() < 0 ) {
			setFrame( 0, 0 );
		}
		// The partner link is dropped as soon as interact refuses it.
		if ( partner != null
				&& !partner.interact( this, false ) ) {
			partner = null;
		}
		int action = getAction();
		// Holding key mask 16416 boosts at 7680 in every state except knockback (19); applyBoost
		// itself returns when action bit 2 is clear.
		if ( GameScreen.hasKey( 16416, true ) && state != 19 ) {
			applyBoost( 7680 );
		}
		// Grounded slope variants are reduced to their base action so that one check covers every
		// incline.
		int baseAction = action;
		if ( isGrounded() ) {
			baseAction = mapAction( getAction() );
		}
		PlayerUnit self = this;
		boolean handledA;
		jump: {
			if ( baseAction == 0 || baseAction == 2 || baseAction == 3 || baseAction == 4 || baseAction == 6 || baseAction == 69
					|| baseAction == 10 || baseAction == 11 || baseAction == 160
					|| baseAction == 240 || baseAction == 239 ) {
				boolean grounded = self.isGrounded();
				boolean up = GameScreen.hasKey( 1028, false );
				boolean upLeft = GameScreen.hasKey( 2, false );
				boolean upRight = GameScreen.hasKey( 8, false );
				// Any of the three up key masks starts a jump, which sets handledA and plays
				// sample 14 afterwards.
				if ( up || upLeft || upRight ) {
					if ( grounded ) {
						// The slot's group nibble and key are remembered so that tryMoveToTarget
						// avoids landing back on the slot jumped from. Regions flagged 4096 refuse
						// the jump.
						Actor.currentRegion = Actor.getSlotFlags(
								self.regionIndex, self.slotIndex ) & 0xf;
						lastTargetKey = ( self.regionIndex << 16 ) | self.slotIndex;
						if ( ( Actor.getRegionFlags( self.regionIndex ) & 4096 )
								!= 0 ) {
							handledA = false;
							break jump;
						}
						// Slots flagged 0x2000 halve velX and take the in-air jump branch below
						// rather than the launch along the slot.
						if ( ( Actor.getSlotFlags(
								self.regionIndex,
								self.slotIndex ) & 0x2000 ) != 0 ) {
							self.velX >>= 1;
						}
					}
					if ( grounded && ( Actor.getSlotFlags(
							self.regionIndex,
							self.slotIndex ) & 0x2000 ) == 0 ) {
						self.stats[ 4 ] = baseAction;
						int jumpRegion = self.regionIndex;
						int jumpSlot = self.slotIndex;
						// A water jump with action bit 4 keeps its fixed velY of -7680 and skips
						// the launch direction computed from the slot.
						boolean waterJump = hasActionFlag( 4 ) && self.isOnWater();
						// On a ramp velX is turned to point the way the unit faces before the
						// launch.
						if ( self.isOnRamp() ) {
							self.velX = ( ( self.flagsB & 0x1 ) == 0 ) ? Math.abs( self.velX )
									: -Math.abs( self.velX );
						}
						if ( hasActionFlag( 4 ) ) {
							if ( self.isOnWater() ) {
								self.setFrame( 173, 46 );
								self.velY = -7680;
							}
							else {
								self.setFrame( 173, 0 );
							}
							self.setState( 16, 1537 );
						}
						else {
							self.setFrame( 6, 256 );
							self.setState( 16, 1540 );
						}
						// setupDirection(4096) gives the launch velocity along the slot jumped
						// from, in result[0] and result[1].
						if ( !waterJump ) {
							Actor.setupDirection(
									4096, jumpRegion, jumpSlot );
							self.velX = Actor.result[ 0 ];
							self.velY = Actor.result[ 1 ];
						}
						self.stats[ 5 ] = up ? 1028 : ( upLeft ? 2 : 8 );
						handledA = true;
					}
					else if ( baseAction != 0
							&& baseAction != 10
							&& baseAction != 11 ) {
						// A moving action off the slot jumps straight up at -6400.
						self.setState( 16, 1537 );
						self.stats[ 4 ] = baseAction;
						self.velY = -6400;
						self.stats[ 5 ] = up ? 1028 : ( upLeft ? 2 : 8 );
						if ( baseAction == 4
								|| baseAction == 6 ) {
							self.velY = -6400;
						}
						if ( hasActionFlag( 4 ) ) {
							if ( self.isOnWater() ) {
								self.velY = 7680;
								self.setFrame( 173, 46 );
							}
							else {
								self.setFrame( 173, 14 );
							}
						}
						else {
							self.setFrame( 6, 14 );
						}
						handledA = true;
					}
					else {
						// From idle, a diagonal key against the facing turns the unit first. A
						// straight up jump has no horizontal speed; a diagonal adds 1280 toward
						// the pressed side.
						int facingRight = ( ( self.flagsB & 0x1 ) == 0 ) ? 1 : 0;
						self.stats[ 5 ] = up ? 1028 : ( upLeft ? 2 : 8 );
						if ( facingRight != 0 && upLeft || facingRight == 0 && upRight ) {
							self.turnAround();
						}
						self.setState( 16, 1537 );
						self.velY = -6400;
						if ( up ) {
							if ( hasActionFlag( 4 ) ) {
								if ( self.isOnWater() ) {
									self.velY = 7680;
									self.setFrame( 173, 46 );
								}
								else {
									self.setFrame( 173, 14 );
								}
							}
							else {
								self.setFrame( 6, 4 );
							}
						}
						else {
							if ( hasActionFlag( 4 ) ) {
								if ( self.isOnWater() ) {
									self.velY = 7680;
									self.setFrame( 173, 36 );
								}
								else {
									self.setFrame( 173, 4 );
								}
							}
							else {
								self.setFrame( 6, 4 );
							}
							self.velX = 1280;
							if ( upLeft ) {
								self.velX = -1280;
							}
						}
						handledA = true;
					}
				}
				else {
					handledA = false;
				}
			}
			else {
				handledA = false;
			}
		}
		if ( handledA ) {
			GameScreen.playSample( 1, 14, false );
			return;
		}
		if ( isGrounded() ) {
			// Grounded units on regions flagged 0x4000, or flagged 0x1000 while slower than 4505,
			// fall off into state 16.
			if ( ( Actor.getRegionFlags( regionIndex )
					& 0x4000 ) != 0 ) {
				setState( 16, 0 );
				setFrame( 9, 14 );
				return;
			}
			if ( ( Actor.getRegionFlags( regionIndex )
					& 0x1000 ) != 0 && Math.abs( velX ) < 4505 ) {
				setState( 16, 0 );
				setFrame( 9, 14 );
				return;
			}
		}
		// throw or melee
		boolean handledD;
		if ( hasActionFlag( 1 ) ) {
			if ( !GameScreen.hasKey( 16416, ( actionMask & 1 ) == 0 )
					|| Actor.thrownItem == null || isOnWater() ) {
				handledD = false;
			}
			else {
				// A throw or melee starts only from an idle or walking base action, and only while
				// the thrown item is in state 0 or 3.
				boolean idle = baseAction == 0 || baseAction == 2 || baseAction == 10 || baseAction == 11;
				if ( !idle || Actor.thrownItem.state != 0 && Actor.thrownItem.state != 3 ) {
					handledD = false;
				}
				else {
					// Airborne near a target of kind 65542 or 67 within 27306: within 15360 (60
					// pixels) the combo starts at once, and farther away the unit grapples toward
					// the target with attachTo mode 4.
					Actor target = findNearestTarget( true, false );
					if ( !isGrounded() && target != null
							&& ( target.kind == 65542 || target.kind == 67 )
							&& Actor.result[ 0 ] <= 27306 ) {
						// Targets with flagsC bit 0x80 use the 230 combo chain; the others use
						// 226.
						int comboAction = ( target.flagsC & 0x80 ) != 0 ? 230 : 226;
						if ( Actor.result[ 0 ] <= 15360 ) {
							handleCombo( true );
							setState( 10, 1 );
							setFrame( comboAction, 128 );
						}
						else {
							Actor.player.attachTo( target, 4, comboAction );
						}
						handledD = true;
					}
					else if ( target != null
							&& ( isGrounded()
									|| ( target.flagsA & 0x402000 ) != 0 )
							&& Math.abs( posY - target.posY ) > 5120 ) {
						// A target more than 20 pixels away vertically starts the charge action
						// 178, but only while the item is in state 0.
						if ( Actor.thrownItem.state == 0 ) {
							setFrame( 178, 257 );
							handledD = true;
						}
						else {
							handledD = false;
						}
					}
					else {
						// An airborne unit with no suitable target still starts the 226 combo, but
						// handledD stays false, so the crouch and per-action handling below run in
						// the same tick.
						if ( !isGrounded() ) {
							handleCombo( true );
							setState( 10, 1 );
							setFrame( 226, 0 );
						}
						handledD = false;
					}
				}
			}
		}
		else {
			handledD = false;
		}
		if ( handledD ) {
			return;
		}
		int currentAction = getAction();
		// stats[8] records which down key mask started the crouch, so cases 7 and 15 can tell when
		// that key is released.
		if ( ( currentAction == 0 || currentAction == 2 || currentAction == 3 || currentAction == 4 || currentAction == 10 || currentAction == 11 )
				&& ( down || downLeft || downRight ) ) {
			stats[ 8 ] = down ? 2304 : ( downLeft ? 128 : 512 );
			if ( canAct( true ) && currentAction == 0 ) {
				turnAround();
			}
			// With action bit 8, standing or stopped units crouch (15) with stats[9] = 1 to
			// charge, and moving ones switch to action 6.
			if ( hasActionFlag( 8 ) ) {
				if ( currentAction != 2 && currentAction != 3 && currentAction != 4 || getVelocityX() == 0 ) {
					setFrame( 15, 142 );
					stats[ 9 ] = 1;
					return;
				}
				setFrame( 6, 14 );
				return;
			}
			if ( currentAction != 2 && currentAction != 3 && currentAction != 4 ) {
				setFrame( 15, 142 );
				return;
			}
		}
		switch ( currentAction ) {
			// Action 9 resets to 0 and then continues into the idle handling.
			case 9:
				setFrame( 0, 0 );
			case 0:
			case 10:
			case 11:
				if ( isGrounded() && isMidSlope() ) {
					setFrame( resolveAction( 10 ), 256 );
				}
				else if ( !isGrounded() && currentAction == 10 ) {
					if ( canAct( false ) ) {
						setFrame( 0, 0 );
					}
					if ( canBrake( false ) ) {
						setFrame( 2, 17 );
						break;
					}
				}
				// Holding brake from idle starts walking: speed 1024 on the ground, or the same as
				// setAction in the air.
				if ( canBrake( true ) ) {
					setFrame( 2, 0 );
					if ( isGrounded() ) {
						speed = 1024;
					}
					else {
						setAction( 1024, true, true, speedCap );
					}
				}
				if ( canAct( true ) ) {
					turnAround();
				}
				break;
			case 2: {
				// Walking stops when the unit is turned with accelerate (except on 0x200 slots
				// while grounded), when ground speed reaches 0 outside subState 2, or when velX is
				// 0 in the air with no brake held.
				boolean stop = canAct( true ) && ( !isGrounded()
						|| ( Actor.getSlotFlags( regionIndex, slotIndex ) & 0x200 ) == 0 );
				if ( !stop ) {
					if ( isGrounded() ) {
						stop = subState != 2 && speed == 0;
					}
					else {
						stop = velX == 0 && !canBrake( true );
					}
				}
				if ( stop ) {
					setFrame( 0, 0 );
				}
				break;
			}
			case 6:
				break;
			case 7:
				if ( !GameScreen.hasKey( stats[ 8 ], true ) ) {
					if ( stats[ 9 ] == 1 ) {
						// Releasing a charged crouch boosts at 7679. Because that is not 7680,
						// applyBoost goes on even when energy has run out.
						applyBoost( 7679 );
						turnCooldown = 22;
						stats[ 9 ] = 0;
					}
					setFrame( 6, 14 );
				}
				break;
			case 12:
			case 13:
			case 200:
				// These attack actions end when their animation lands; 200 also turns the unit
				// around.
				if ( hasLanded() ) {
					if ( currentAction == 200 ) {
						turnAround();
					}
					setFrame( 0, 0 );
				}
				break;
			case 15:
				if ( !GameScreen.hasKey( stats[ 8 ], true ) ) {
					// check whether standing up is possible
					int subFrame = getSubFrame();
					int savedVelY = velY;
					setFrame( 0, -1 );
					refreshAnim();
					velY = -256;
					resetPath();
					setFrame( 15, 128 );
					setSubFrame( subFrame );
					refreshAnim();
					velY = savedVelY;
					if ( tileFlags[ 1 ][ 0 ] != 0 && state == 0 ) {
						break;
					}
					setFrame( 0, 0 );
					if ( isGrounded() && subState == 2 ) {
						subState = 0;
					}
					break;
				}
				// A crouch held to the end of its animation with action bit 8 moves on to action
				// 7, where releasing the key boosts.
				if ( hasLanded() && hasActionFlag( 8 ) ) {
					setFrame( 7, 14 );
					GameScreen.playSample( 1, 16, false );
				}
				break;
			case 69:
				// Action 69 takes its frame from velocity, except on special tiles.
				if ( !isOnSpecialTile() ) {
					setAnimationFrame(
							getVelocityX(), true );
				}
				break;
			case 78:
			case 79:
				if ( hasLanded() ) {
					setFrame( 9, 14 );
				}
				break;
			case 174:
				if ( getAction() == 174 && hasLanded() ) {
					setFrame( 0, 0 );
				}
				break;
			case 178:
				// Action 178 resets the throw charge; releasing the key throws at once, and 197
				// marks a throw refused as too close. Holding past the animation moves to 179.
				Actor.thrownItem.stats[ 4 ] = 0;
				if ( !GameScreen.hasKey( 16416, true ) ) {
					int angle = chooseWeapon();
					if ( angle == -1 ) {
						setFrame( 197, 128 );
						break;
					}
					setFrame( 190 + Actor.getWeaponFrame( angle ), 128 );
					break;
				}
				if ( hasLanded() ) {
					setFrame( 179, 0 );
				}
				break;
			case 179:
				// Each tick held in 179 adds one to the charge, which chooseWeapon caps at 6.
				Actor.thrownItem.stats[ 4 ]++;
				if ( !GameScreen.hasKey( 16416, true ) ) {
					int angle = chooseWeapon();
					if ( angle == -1 ) {
						setFrame( 198, 128 );
						break;
					}
					setFrame( 190 + Actor.getWeaponFrame( angle ), 128 );
				}
				break;
			case 182:
				if ( hasLanded() ) {
					setFrame( 0, 0 );
				}
				break;
			case 190:
			case 191:
			case 192:
			case 193:
			case 194:
			case 195:
			case 196:
				// Pressing again while the item is still in flight and 5 energy remain starts 201
				// and sets the item back to state 0.
				if ( GameScreen.hasKey( 16416, false )
						&& Actor.thrownItem.state == 1
								&& stats[ 15 ] >= 5 ) {
					setFrame( 201, 128 );
					stats[ 26 ] = 0;
					stats[ 15 ] -= 5;
					Actor.thrownItem.state = 0;
					break;
				}
				if ( hasLanded() && Actor.thrownItem.state == 0 ) {
					setFrame( 0, 0 );
				}
				break;
			case 197:
			case 198:
				// stats[26] counts ticks since the throw attempt; a press within 8 ticks still
				// starts 201 for 5 energy.
				stats[ 26 ]++;
				if ( GameScreen.hasKey( 16416, false )
						&& stats[ 26 ] <= 8
								&& stats[ 15 ] >= 5 ) {
					setFrame( 201, 128 );
					stats[ 26 ] = 0;
					stats[ 15 ] -= 5;
					Actor.thrownItem.state = 0;
				}
				if ( hasLanded() ) {
					setFrame( 0, 0 );
				}
				break;
			case 199:
				// A press during the dodge with 5 energy starts 201 with its sample.
				if ( GameScreen.hasKey( 16416, false ) && stats[ 15 ] >= 5 ) {
					setFrame( 201, 142 );
					stats[ 26 ] = 0;
					stats[ 15 ] -= 5;
					GameScreen.playSample(
							1, 22, false );
				}
				if ( hasLanded() ) {
					setFrame( 0, 0 );
				}
				break;
			case 201:
			case 202:
				// A press during 201/202 queues another step in stats[26]. On landing, a queued
				// step plays 202 for 5 energy; with nothing queued, 203 ends the chain.
				if ( GameScreen.hasKey( 16416, false ) ) {
					if ( stats[ 15 ] >= 5 ) {
						stats[ 26 ] = 1;
					}
				}
				if ( hasLanded() ) {
					if ( stats[ 26 ] == 1 ) {
						setFrame( 202, 14 );
						stats[ 26 ] = 0;
						stats[ 15 ] -= 5;
						GameScreen.playSample(
								1, 22, false );
					}
					else {
						setFrame( 203, 142 );
					}
				}
				break;
			case 203:
				if ( hasLanded() ) {
					setFrame( 0, 0 );
				}
				break;
			case 240:
				// Action 240 holds the unit on water; leaving water, or holding key mask 2944
				// while on it, switches to a falling frame in state 16.
				if ( canBrake( true ) ) {
					setFrame( 239, 0 );
					speed = 1024;
				}
				if ( canAct( true ) ) {
					turnAround();
				}
				if ( isOnWater() && !GameScreen.hasKey(
						2944, true ) ) {
					break;
				}
				setState( 16, 0 );
				setFrame( 9, 32 );
				break;
			default:
				handleGrapple();
				break;
		}
		// Inside a region, horizontal velocity below 3840 is cut to 90% each tick (3000 becomes
		// 2700) and fuel drains. Outside, fuel is refilled to 40000.
		if ( GameScreen.findRegion( this ) >= 0 ) {
			if ( Math.abs( getVelocityX() ) < 3840 ) {
				int slowed = getVelocityX() * 90 / 100;
				setSpeed( isGrounded() ? Math.abs( slowed ) : slowed, ( flagsB & 0x1 ) == 0 );
			}
			drainFuel();
			return;
		}
		stats[ 20 ] = 40000;
	}

	public final void turnAround() {
		// Facing and movingForward always flip together here, though turnAround can flip
		// movingForward back afterwards.
		flagsB ^= 0x1;
		movingForward = !movingForward;
		refreshAnim();
		// While grounded, the slope push is recomputed for the new direction.
		if ( isGrounded() ) {
			realignSpeed();
			// In subState 2 the frame is reapplied for the new facing, then movingForward is flipped
			// back. Only flagsB keeps the turn.
			if ( subState == 2 ) {
				applyAction( resolveAction( getAction() ) );
				refreshAnim();
				subState = 0;
				movingForward = !movingForward;
			}
		}
	}

	private void handleMove() {
		// Regions flagged 8192 lock the action to 6, with facing taken from velX; input is not
		// read.
		int regionFlags = Actor.getRegionFlags( regionIndex );
		if ( ( regionFlags & 8192 ) != 0 ) {
			setFrame( 6, 14 );
			setFacingLeft( velX < 0 );
			return;
		}
		handleControls();
	}

	public final boolean updatePosition() {
		// Grid cell of the position in 20-pixel (5120) units; y is measured 2 pixels lower.
		int x = posX / 5120;
		int y = ( posY + 512 ) / 5120;
		if ( isGrounded() ) {
			// When moveOnGrid advances to another slot, speed is made non-negative and the new
			// slot is read from result[0]. The state is set to 2 for grouped regions and to 1
			// otherwise, unless bit 31 is set, and the position comes from result[1] and
			// result[2].
			if ( Actor.moveOnGrid( xI, yI, regionIndex, slotIndex, movingForward, false ) ) {
				speed = Actor.getNextSpeed( regionIndex, slotIndex, speed, movingForward );
				if ( speed < 0 ) {
					speed = -speed;
				}
				slotIndex = Actor.result[ 0 ];
				if ( ( state & Integer.MIN_VALUE ) == 0 ) {
					if ( ( Actor.getRegionFlags( regionIndex ) & 0xf ) == 1
						&& ( Actor.getSlotFlags( regionIndex, slotIndex ) & 0x1000 ) == 0 ) {
						setState( 2, subState );
					}
					else {
						setState( 1, subState );
					}
				}
				realignSpeed();
				xI = Actor.result[ 1 ];
				yI = Actor.result[ 2 ];
				posX = xI;
				posY = yI;
				return false;
			}
		}
		else if ( checkInteraction() ) {
			return true;
		}
		switch ( state ) {
			case 1:
			case 2:
				// On reaching a point the slot does not cover, the unit leaves the slot as a
				// falling actor. A falling unit, outside subState 2, turns to face velX.
				if ( regionIndex >= 0
						&& !Actor.isPassable(
								xI, yI, regionIndex, slotIndex ) ) {
					// walked off the end of the slot
					int oldSubState = subState;
					setState( 16, 0 );
					stats[ 4 ] = 0;
					regionIndex = -1;
					Actor.currentRegion = -1;
					if ( velY > 0 && oldSubState != 2 ) {
						if ( velX < 0 ) {
							flagsB |= 0x1;
						}
						else {
							flagsB &= ~0x1;
						}
					}
					// If a walkable grid tile lies under the unit it stands at once. For example,
					// posY 51000 gives y = 10, so posY becomes 50944, one pixel above row 10.
					if ( Actor.isWalkableTile( GameScreen.getTile( x, y ) ) ) {
						setState( 0, 0 );
						posY = y * 5120 - 256;
						velY = 0;
					}
					return false;
				}
				break;
			default:
				break;
		}
		return true;
	}

	public final boolean checkInteraction() {
		// A swinging unit always reports true.
		if ( state == 7 ) {
			return true;
		}
		boolean busy = isBusy();
		// In state 0, a unit with no floor flags and no partner starts falling; frame 9 is set
		// unless the base action is 6 or 7.
		if ( state == 0 ) {
			if ( tileFlags[ 2 ][ 0 ] == 0 && partner == null ) {
				setState( 16, 0 );
				int baseAction = mapAction( getAction() );
				if ( baseAction != 6 && baseAction != 7 ) {
					setFrame( 9, 0 );
				}
				return true;
			}
			if ( hasActionFlag( 2 ) && ( getAction() == 2
					|| getAction() == 0 ) ) {
				byte[] below = tileFlags[ 2 ];
				// The low nibble of the first floor byte gives how many floor entries follow, and
				// holding brake cancels the ledge check.
				int count = below[ 0 ] & 0xf;
				if ( canBrake( false ) ) {
					count = 0;
				}
				// standing at a ledge
				if ( count >= 2 ) {
					byte edgeTile;
					byte innerTile;
					boolean atLedge;
					// Facing right looks at the last floor entry and the one before it; facing
					// left looks at entries 1 and 2. A ledge tile next to a walkable one gives the
					// edge frame 10.
					if ( ( flagsB & 0x1 ) == 0 ) {
						edgeTile = below[ count ];
						innerTile = below[ count - 1 ];
					}
					else {
						edgeTile = below[ 1 ];
						innerTile = below[ 2 ];
					}
					if ( Actor.isLedgeTile( edgeTile )
							&& Actor.isWalkableTile( innerTile ) ) {
						if ( kind == 196608 ) {
							setFrame( 10, 0 );
						}
						atLedge = true;
					}
					else {
						atLedge = false;
					}
					if ( atLedge ) {
						setFrame( 10, 0 );
					}
				}
			}
		}
		// The result is isBusy() as read before any state change above.
		return busy;
	}

	public final int resolveAction( int baseAction ) {
		// flagsB is stored in result[0] first, which realign uses after its setFrame call.
		Actor.result[ 0 ] = flagsB;
		if ( regionIndex < 0 || slotIndex < 0 ) {
			return baseAction;
		}
		int action = mapAction( baseAction );
		// Only these base actions get slope or ramp variants; any other action is returned after
		// mapAction.
		if ( action != 2
				&& action != 3
				&& action != 4
				&& action != 6
				&& action != 69
				&& action != 10
				&& action != 11
				&& action != 82
				&& action != 95
				&& action != 108
				&& action != 134
				&& action != 121
				&& action != 147 ) {
			return action;
		}
		Actor.computeDelta( regionIndex, slotIndex );
		boolean dirCheck = ( Actor.getSlotFlags( regionIndex, slotIndex )
				& 32768 ) != 0;
		boolean onRamp = ( Actor.getSlotFlags( regionIndex, slotIndex ) & 0x100 ) != 0;
		boolean facingRight = ( ( flagsB & 0x1 ) == 0 );
		int dirX = Math.abs( Actor.slotStartX - Actor.slotEndX ) >> 8;
		int dirY = Math.abs( Actor.slotStartY - Actor.slotEndY ) >> 8;
		int step = 2;
		int dir = Actor.getSlotDirection( regionIndex, slotIndex );
		// Ramp frames are the base frame plus the share of the ramp's height already covered,
		// scaled to 5 or 6 steps. For example, with height 5120 and posY 2560 below minY, a steep
		// rising ramp facing left gives 128 + 2560 * 6 / 5120 = 131.
		if ( onRamp ) {
			// ramp frames follow the height along the ramp
			boolean steep = ( Actor.getSlotFlags( regionIndex, slotIndex ) & 0xf ) == 1;
			Actor.computeDelta( regionIndex, slotIndex );
			int rampDir = Actor.getSlotDirection( regionIndex, slotIndex );
			int height = Math.abs( Actor.slotStartY - Actor.slotEndY );
			int minY = Math.min( Actor.slotStartY, Actor.slotEndY );
			int maxY = Math.max( Actor.slotStartY, Actor.slotEndY );
			boolean rising = velY >= 0;
			boolean special = isOnSpecialTile();
			int frame = 0;
			// Directions 1/3 and 2/4 swap which facing uses the 6-step and 5-step ranges; the
			// special tile picks the alternate base for each range.
			switch ( rampDir ) {
				case 1:
				case 3:
					if ( steep ) {
						if ( rising ) {
							if ( !facingRight ) {
								frame = ( special ? 154 : 128 ) + Math.abs( posY - minY ) * 6 / height;
							}
							else {
								frame = ( special ? 148 : 122 ) + Math.abs( posY - minY ) * 5 / height;
							}
						}
						else if ( !facingRight ) {
							frame = ( special ? 135 : 109 ) + Math.abs( posY - maxY ) * 6 / height;
						}
						else {
							frame = ( special ? 141 : 115 ) + Math.abs( posY - maxY ) * 5 / height;
						}
					}
					else if ( !facingRight ) {
						frame = ( special ? 83 : 96 ) + Math.abs( posY - maxY ) * 6 / height;
					}
					else {
						frame = ( special ? 89 : 102 ) + Math.abs( posY - minY ) * 5 / height;
					}
					break;
				case 2:
				case 4:
					if ( steep ) {
						if ( rising ) {
							if ( facingRight ) {
								frame = ( special ? 154 : 128 ) + Math.abs( posY - minY ) * 6 / height;
							}
							else {
								frame = ( special ? 148 : 122 ) + Math.abs( posY - minY ) * 5 / height;
							}
						}
						else if ( facingRight ) {
							frame = ( special ? 135 : 109 ) + Math.abs( posY - maxY ) * 6 / height;
						}
						else {
							frame = ( special ? 141 : 115 ) + Math.abs( posY - maxY ) * 5 / height;
						}
					}
					else if ( facingRight ) {
						frame = ( special ? 83 : 96 ) + Math.abs( posY - maxY ) * 6 / height;
					}
					else {
						frame = ( special ? 89 : 102 ) + Math.abs( posY - minY ) * 5 / height;
					}
					break;
				default:
					break;
			}
			return frame;
		}
		// Step 0 means no incline (dy <= dx), step 1 a moderate one (dy <= 2dx), and step 2
		// steeper. A vertical slot is step 2, or 7 with bit 32768.
		if ( dirX == 0 ) {
			step = 2;
			if ( dirCheck ) {
				step = 7;
			}
		}
		else {
			// pick the slope step from the incline
			if ( dirY <= dirX ) {
				step = 0;
			}
			else if ( dirY <= dirX << 1 ) {
				step = 1;
			}
			if ( step < 0 ) {
				step = 1 / 0;
			}
			// Directions 1 and 3 mirror the step into the 9 - step half, and bit 32768 moves the
			// step 5 higher.
			switch ( dir ) {
				case 1:
				case 3:
					if ( dirCheck ) {
						step += 5;
					}
					step = 9 - step;
					break;
				case 2:
				case 4:
					if ( dirCheck ) {
						step += 5;
					}
					break;
				default:
					break;
			}
		}
		// Steps 0 and 9 keep the base action, and facing left mirrors the step. Walking (2) on
		// direction 1 with step 1, facing right, gives step 8 and frame 8 + 17 - 1 = 24, which
		// mapAction turns back into 2.
		if ( action != 10 && action != 11 ) {
			if ( step != 0 && step != 9 ) {
				if ( !facingRight ) {
					step = 9 - step;
				}
				switch ( action ) {
					case 2:
						return step + 17 - 1;
					case 3:
						return step + 26 - 1;
					case 4:
					case 6:
						return step + ( action == 6 ? 44 : 35 ) - 1;
					case 69:
						return step + 70 - 1;
					default:
						return action;
				}
			}
			return action;
		}
		// Idle actions choose between 10 and 11 from the facing and from whether the slot runs in
		// direction 2 or 4.
		if ( facingRight ) {
			if ( dir != 2 && dir != 4 ) {
				return 10;
			}
			return 11;
		}
		if ( dir != 2 && dir != 4 ) {
			return 11;
		}
		return 10;
	}

	public final boolean tryMoveToTarget() {
		// No landing is attempted without motion, or while rising slowly in state 16 outside
		// action 6.
		if ( velY == 0 && velX == 0 ) {
			return false;
		}
		if ( state == 16
				&& velY < 0 && getAction() != 6
				&& Math.abs( velX ) < 1024 ) {
			return false;
		}
		int hitRegion = -1;
		int hitSlot = -1;
		boolean facingRight = ( ( flagsB & 0x1 ) == 0 );
		int xTemp = posX;
		int yTemp = posY;
		// currentRegion holds the slot group recorded at jump time; it is read here and cleared on
		// landing.
		int jumpGroup = Actor.currentRegion;
		search:
		for ( int region = 0; region < Actor.regionCount; region++ ) {
			// Regions flagged 0x4000 are never landed on, and the others are checked only when the
			// current position collides with their bounds.
			int regionFlags = Actor.getRegionFlags( region );
			if ( ( regionFlags & 0x4000 ) != 16384
					&& Actor.collide(
							xTemp, yTemp, Actor.regionBounds[ region ][ 2 ], Actor.regionBounds[ region ][ 3 ],
							Actor.regionBounds[ region ][ 4 ], Actor.regionBounds[ region ][ 5 ] ) ) {
				boolean oneWay = ( Actor.getRegionFlags( region ) & 0x800 ) != 0;
				boolean fastEntryOnly = ( Actor.getRegionFlags( region ) & 0x1000 ) != 0;
				// Regions flagged 0x1000 take a landing only at speed: |velX| at least 4505 and at
				// least three times |velY|.
				if ( !fastEntryOnly || Math.abs( velX / 3 ) >= Math.abs( velY ) && Math.abs( velX ) >= 4505 ) {
					boolean groupedRegion = ( regionFlags & 15 ) == 1;
					for ( int slot = 0; slot < Actor.regionBounds[ region ][ 1 ]; slot++ ) {
						int slotFlags = Actor.getSlotFlags( region, slot );
						// Slots flagged 0x8000 cannot be landed on.
						if ( ( slotFlags & 0x8000 ) != 0 ) {
							continue;
						}
						// On one-way regions (0x800) a slot catches the unit only while falling,
						// and only when the vertical line through the box crosses the slot's
						// bounding box. The landing point is at the slot's start y.
						if ( oneWay ) {
							Actor.computeDelta( region, slot );
							if ( velY > 0 && Actor.lineHitsRect( posX,
									posY + bounds[ 1 ], posX,
									posY + bounds[ 3 ],
									Actor.slotStartX < Actor.slotEndX
											? Actor.slotStartX : Actor.slotEndX,
									Actor.slotStartY < Actor.slotEndY
											? Actor.slotStartY : Actor.slotEndY,
									Actor.slotStartX > Actor.slotEndX
											? Actor.slotStartX : Actor.slotEndX,
									Actor.slotStartY > Actor.slotEndY
											? Actor.slotStartY : Actor.slotEndY ) ) {
								Actor.result[ 0 ] = posX;
								Actor.result[ 1 ] = Actor.slotStartY;
								hitRegion = region;
								hitSlot = slot;
								break;
							}
						}
						else {
							if ( ( slotFlags & 0x100 ) != 0 ) {
								// Ramps are skipped when the unit is past their far end in the
								// direction it faces, and otherwise catch it only when |velX| is
								// at least 3942 and at least three times |velY|.
								switch ( Actor.getSlotDirection( region, slot ) ) {
									case 1:
									case 3: {
										int farX = Math.abs( posX - Actor.slotStartX ) > Math.abs( posX - Actor.slotEndX ) ? Actor.slotStartX : Actor.slotEndX;
										if ( facingRight && posX > farX ) {
											continue;
										}
										break;
									}
									case 2:
									case 4:
										if ( !facingRight ) {
											int farX = Math.abs( posX - Actor.slotStartX ) > Math.abs( posX - Actor.slotEndX ) ? Actor.slotStartX : Actor.slotEndX;
											if ( posX < farX ) {
												continue;
											}
										}
										break;
									default:
										break;
								}
								// ramps are only caught at speed
								if ( Math.abs( velX / 3 ) < Math.abs( velY ) || Math.abs( velX ) < 3942 ) {
									continue;
								}
							}
							// In a grouped region a slot qualifies only with flag 0x1000, with no
							// recorded jump group, with a matching group nibble, or when the jump
							// began in another region. The slot must also not be the one in
							// lastTargetKey, and 0x200 slots are refused anywhere in that region;
							// moveTo makes the final test.
							if ( ( !groupedRegion
									|| ( slotFlags & 0x1000 ) != 0
									|| jumpGroup < 0
									|| ( Actor.getSlotFlags( region, slot ) & 0xf ) == jumpGroup
									|| lastTargetKey >> 16 != region )
									&& ( lastTargetKey < 0
											|| lastTargetKey != ( region << 16 | slot )
													&& ( ( slotFlags & 0x200 ) == 0 || lastTargetKey >> 16 != region ) )
									&& Actor.moveTo(
											xTemp, yTemp, region, slot, velX, velY ) ) {
								hitRegion = region;
								hitSlot = slot;
								break;
							}
						}
					}
					if ( hitRegion >= 0 ) {
						break search;
					}
				}
			}
		}
		// The first slot hit in region order wins, because the search stops at the first one.
		if ( hitRegion >= 0 ) {
			int oldState = state;
			Actor.currentRegion = -1;
			regionIndex = hitRegion;
			slotIndex = hitSlot;
			posX = Actor.result[ 0 ];
			posY = Actor.result[ 1 ];
			movingForward = ( ( flagsB & 0x1 ) == 0 );
			// faceToward leaves the speed along the slot in result[0], which replaces the air
			// velocity.
			faceToward( regionIndex,
					slotIndex,
					velX, velY, ( ( flagsB & 0x1 ) == 0 ) );
			speed = Actor.result[ 0 ];
			realignSpeed();
			// movingForward is flipped once if slot 0 runs right to left, and again if the landed
			// slot runs opposite to slot 0. The result is facing relative to that slot's own
			// direction.
			Actor.computeDelta( hitRegion, 0 );
			if ( Actor.slotStartX > Actor.slotEndX ) {
				movingForward = !movingForward;
			}
			boolean slot0Reversed = Actor.slotStartX > Actor.slotEndX;
			Actor.computeDelta( hitRegion, hitSlot );
			if ( slot0Reversed != ( Actor.slotStartX > Actor.slotEndX ) ) {
				movingForward = !movingForward;
			}
			// Regions flagged 8192 take their direction from isSlopeAhead and skip the landing
			// animation.
			boolean slopeFacing = false;
			if ( ( Actor.getRegionFlags( regionIndex )
					& 8192 ) != 0 ) {
				movingForward = isSlopeAhead( regionIndex, slotIndex );
				slopeFacing = true;
			}
			// Steep landings go straight to walking frame 2 and skip handleArrival below.
			if ( isSteepSlope() ) {
				setFrame( 2, 0 );
			}
			if ( ( state & Integer.MIN_VALUE ) == 0 ) {
				if ( ( Actor.getRegionFlags( regionIndex )
					& 0xf ) == 1
					&& ( Actor.getSlotFlags( regionIndex, slotIndex ) & 0x1000 ) == 0 ) {
					setState( 2, 0 );
				}
				else {
					setState( 1, 0 );
				}
				if ( oldState == 16 && !isSteepSlope()
						&& !slopeFacing ) {
					handleArrival();
				}
			}
			xI = posX;
			yI = posY;
			// Vertical velocity is cleared because the unit now moves along the slot with speed.
			velY = 0;
			if ( isOnSpecialTile() ) {
				if ( speed < 1536 ) {
					speed = 1536;
				}
				setFrame( 69, 14 );
			}
			else if ( ( isOnWater() ) ) {
				setFrame( 240, 0 );
			}
			return true;
		}
		return false;
	}

	private boolean setAnimationFrame( int velocity, boolean allowStop ) {
		// Only the magnitude counts; -3000 selects frame 3.
		if ( velocity < 0 ) {
			velocity = -velocity;
		}
		// Action 6 and its variants keep their frame, and the result is false.
		if ( mapAction( getAction() ) == 6 ) {
			return false;
		}
		// The thresholds match isActionAllowed: 4 at 5632 and above, 3 from 2048, 2 from 512.
		// Below 512 the frame becomes 0 only when allowStop is true.
		if ( velocity >= 5632 ) {
			setFrame( 4, 14 );
		}
		else if ( velocity >= 2048 ) {
			setFrame( 3, 14 );
		}
		else if ( velocity >= 512 ) {
			setFrame( 2, 14 );
		}
		else {
			if ( !allowStop ) {
				return false;
			}
			setFrame( 0, 0 );
		}
		return true;
	}

	private void handleArrival() {
		// The velocity is read before the frame is reset to its base action.
		int velocity = getVelocityX();
		setFrame( mapAction( getAction() ), 0 );
		Actor.currentRegion = -1;
		refreshAnim();
		// Landing with brake held keeps walking, at a speed of at least 512.
		if ( canBrake( true ) && getAction() != 182
				&& getAction() != 181 ) {
			setFrame( 2, 14 );
			if ( Math.abs( velocity ) < 512 ) {
				setSpeed( 512, true );
				velocity = 512;
			}
			setAnimationFrame( velocity, false );
			return;
		}
		// With action bit 2, landing from a falling frame keeps the run, using the band chosen by
		// speed.
		if ( hasActionFlag( 2 ) && ( getAction() == 9
				|| getAction() == 8 ) ) {
			setFrame( 4, 14 );
			setAnimationFrame( velocity, true );
			return;
		}
		// Landing in a moving frame keeps a band that matches speed; the idle fallbacks below
		// apply only when the speed is under 512.
		if ( ( getAction() == 8 || getAction() == 3
				|| getAction() == 4
				|| getAction() == 2
				|| getAction() == 69
				|| getAction() == 10 || getAction() == 11 )
				&& setAnimationFrame( velocity, false ) ) {
			return;
		}
		// Falling or jumping frames land into 174 with action bit 1, or into 0 otherwise.
		if ( getAction() == 9
				|| getAction() == 8
				|| getAction() == 6 ) {
			if ( hasActionFlag( 1 ) ) {
				setFrame( 174, 128 );
				return;
			}
			setFrame( 0, 128 );
			return;
		}
		else if ( getAction() == 181 ) {
			setFrame( 182, 128 );
			GameScreen.startShake( 3, 3, 7 );
		}
		else if ( getAction() == 9 ) {
			setFrame( 0, 0 );
		}
	}

	private void applyBoost( int boostSpeed ) {
		// Only units with action bit 2 can boost.
		if ( !hasActionFlag( 2 ) ) {
			return;
		}
		// The raised cap lasts until the next actorUpdate recomputes speedCap.
		if ( boostSpeed > speedCap ) {
			speedCap = boostSpeed;
		}
		// Every call costs one energy. Reaching zero with a boostSpeed of 7680 stops the boost and
		// clears hasWon.
		stats[ 15 ]--;
		if ( stats[ 15 ] <= 0 && boostSpeed == 7680 ) {
			GameScreen.hasWon = false;
			stats[ 15 ] = 0;
			return;
		}
		int current;
		if ( isGrounded() ) {
			current = speed;
		}
		else {
			current = velX;
		}
		// hitX records the position of the first boost until something resets it.
		if ( GameScreen.hitX == 0
				&& !GameScreen.hasWon ) {
			GameScreen.hitY = 0;
			GameScreen.hitX = posX;
			GameScreen.hasWon = true;
		}
		// The boost only raises speed: a current speed below boostSpeed is replaced by boostSpeed in the facing
		// direction. Ground keeps speed unsigned and air keeps a signed velX.
		if ( Math.abs( current ) < boostSpeed ) {
			if ( ( flagsB & 0x1 ) == 0 ) {
				current = boostSpeed;
			}
			else {
				current = -boostSpeed;
			}
		}
		if ( isGrounded() ) {
			speed = Math.abs( current );
		}
		else {
			velX = current;
		}
		// A fresh press of key mask 16416 spawns the boost effect and plays sample 16.
		if ( GameScreen.hasKey( 16416, false ) ) {
			Actor.spawn(
					1073741824, 3, 136, posX >> 8, posY >> 8, 30, flagsB );
			GameScreen.playSample( 1, 16, false );
		}
		// Starting the cooldown lets render arm the afterimage countdown when it runs out.
		cooldown = 30;
	}

	public final void copyPositionFrom() {
		// Records 1 and 2 move down to 0 and 1, so record 2 is always the newest and record 0 the
		// oldest.
		for ( int rec = 0; rec < 2; rec++ ) {
			history[ rec * 5 ] = history[ 5 * ( rec + 1 ) ];
			history[ rec * 5 + 1 ] = history[ 5 * ( rec + 1 ) + 1 ];
			history[ rec * 5 + 2 ] = history[ 5 * ( rec + 1 ) + 2 ];
			history[ rec * 5 + 3 ] = history[ 5 * ( rec + 1 ) + 3 ];
			history[ rec * 5 + 4 ] = history[ 5 * ( rec + 1 ) + 4 ];
		}
		history[ 10 ] = posX;
		history[ 11 ] = posY;
		history[ 12 ] = getAction();
		history[ 13 ] = getSubFrame();
		history[ 14 ] = flagsB;
	}

	private boolean isAfterimageActive() {
		// Afterimages show while waiting is set or while the boost cooldown is still running.
		if ( !waiting && cooldown <= 0 ) {
			return false;
		}
		return true;
	}

	public final void setWaiting( boolean start ) {
		// Starting only arms the timer and leaves waiting as it was; stopping clears all three
		// fields.
		if ( start ) {
			timerActive = true;
			return;
		}
		timerActive = false;
		waiting = false;
		cooldown = 0;
	}

	public final void dropToFloor( int i1, boolean boolean1 ) {
		// The action is saved before frame 9 replaces it, and restored when the unit lands.
		int savedAction = getAction();
		posY -= 5120;
		setState( 16, 0 );
		setFrame( 9, 0 );
		velY = 20480;
		// The unit is raised 20 pixels and sent down at 20480, and then ticks and updates run
		// within this call until it leaves state 16 or stops falling.
		while ( state == 16
				&& velY > 0 ) {
			tick();
			actorUpdate();
		}
		setFrame( savedAction, 0 );
	}

	final void lockInput() {
		// stats[10] = 1 makes actorUpdate restore the recorded position and end the tick early.
		stats[ 10 ] = 1;
	}

	final void unlockInput() {
		stats[ 10 ] = 0;
	}

	static void setPlayerFromSlot(
			int itemIndex ) {
		// Copies only the position; velocity and state are unchanged.
		Actor.player.posX = GameScreen.taskSprites[ itemIndex ].posX;
		Actor.player.posY = GameScreen.taskSprites[ itemIndex ].posY;
	}

	final void startHeldAction(
			Actor held, int heldFlags ) {
		// A hit is ignored while cheat 4 is active or while suspended.
		if ( GameScreen.isCheatActive( 4 )
				|| suspended ) {
			return;
		}
		// A partner of kind 45 is released into state 8 and any blocked keys are cleared.
		if ( partner != null && partner.kind == 45 ) {
			partner.setFrame( 2, 0 );
			partner.state = 8;
			unblockKeys();
			Actor.player.partner = null;
		}
		// While stats[25] runs, a hit from kind 65542 or 67 is passed back onto that actor.
		if ( stats[ 25 ] > 0 && ( held.kind == 65542
				|| held.kind == 67 ) ) {
			held.startHeldAction(
					Actor.player, 0 );
			return;
		}
		if ( state == 20 ) return;
		// Flag 5 kills at once; otherwise stats[17] > 0 gives 50 ticks of immunity after each hit
		// that uses a flag other than 6.
		if ( heldFlags == 5 ) {
			killSelf();
			return;
		}
		if ( stats[ 17 ] > 0 ) return;
		if ( heldFlags != 6 ) {
			stats[ 17 ] = 50;
		}
		if ( heldFlags != 6 ) {
			// Scattering stats[13] pieces saves the unit. With nothing to scatter, stats[18] is
			// set and checkHeldFall starts the death.
			if ( !spawnBurstAt( posX, posY, 0 ) ) {
				stats[ 18 ] = 1;
				stats[ 17 ] = 0;
				if ( checkHeldFall() ) {
					return;
				}
			}
			// stats[22] moves a quarter of the way toward 2000, so 5000 becomes 4250.
			stats[ 22 ] -= ( stats[ 22 ]
					- 2000 ) >> 2;
		}
		// With any flag other than 3, the unit is knocked back at 3072; the second argument to
		// setSpeed depends on whether |velX| was below 3072.
		if ( heldFlags != 3 ) {
			if ( Math.abs( getVelocityX() ) < 3072 ) {
				setSpeed( 3072, false );
			}
			else {
				setSpeed( 3072, true );
			}
		}
		// Knockback state 19 starts with velY -3072 and takes 768 of gravity per tick.
		setFrame( 79, 142 );
		velY = -3072;
		setState( 19, 0 );
	}

	final boolean checkHeldFall() {
		// stats[18] is set by startHeldAction when there was nothing to scatter.
		if ( stats[ 18 ] != 0 ) {
			setFrame( 80, 128 );
			setState( 20, 0 );
			partner = null;
			return true;
		}
		return false;
	}

	private void killSelf() {
		setFrame( 80, 128 );
		setState( 20, 0 );
		partner = null;
		GameScreen.playSample( 1, 17, false );
	}

	public final boolean spawnBurstAt(
			int x, int y, int count ) {
		// A stats[24] value of 1 absorbs one hit and is then cleared.
		if ( stats[ 24 ] == 1 && count <= 0 ) {
			stats[ 24 ] = 0;
			return true;
		}
		// With no pieces held and no explicit count there is nothing to scatter, and the result is
		// false.
		if ( stats[ 13 ] == 0 && count <= 0 ) {
			return false;
		}
		if ( stats[ 13 ] > 0 ) {
			GameScreen.playSample( 1, 19, false );
		}
		int remaining;
		if ( count <= 0 ) {
			remaining = stats[ 13 ];
		}
		else {
			remaining = count;
		}
		int ringSize = 18;
		// One ring holds up to 18 pieces. A remainder above 5 adds a ring, with at least 1 ring
		// and at most 3. With 40 pieces, 2 rings of 18 are spawned and the last 4 are not.
		int rings = remaining / 18;
		if ( remaining % 18 > 5 ) {
			rings++;
		}
		if ( rings == 0 ) {
			rings = 1;
		}
		if ( rings > 3 ) {
			rings = 3;
		}
		int radius = 10;
		// up to three rings of pieces spread around the point
		for ( int ring = 0; ring < rings; ring++ ) {
			// Each later ring gets a larger radius multiplier: 10, then 14, then 22.
			radius += ring * 4;
			if ( remaining < ringSize ) {
				ringSize = remaining;
			}
			for ( int j = 0; j < ringSize; j++ ) {
				short[] pieceData = new short[ 3 ];
				pieceData[ 0 ] = 0;
				pieceData[ 1 ] = 8;
				pieceData[ 2 ] = 10;
				// Pieces are placed every 20 degrees on a 256-step circle: j = 9 gives 128.
				int angle = ( j * 20 << 8 ) / 360;
				int vx = radius
						* GameBase.cos(
								angle );
				int vy = radius
						* GameBase.sin(
								angle );
				int spawnY;
				// Pieces scattered from stats[13] appear 20 pixels above the given point.
				if ( count <= 0 ) {
					spawnY = y - 5120;
				}
				else {
					spawnY = y;
				}
				Actor piece = new Actor(
						65543, 6,
						x >> 8, spawnY >> 8, pieceData );
				piece.stats[ 2 ] = 1;
				piece.flagsC = 123;
				piece.flagsB |= 0x40000000;
				piece.velX = vx;
				// A single ring flips the vertical component.
				if ( rings == 1 ) {
					piece.velY = -vy;
				}
				else {
					piece.velY = vy;
				}
				piece.activate();
			}
			remaining -= ringSize;
		}
		// Scattering the held count empties it.
		if ( count <= 0 ) {
			stats[ 13 ] = 0;
		}
		return true;
	}

	final void render() {
		// Flag bit 0x800000 hides the unit entirely.
		if ( ( flagsB & 0x800000 ) != 0 ) {
			return;
		}
		if ( hasActionFlag( 2 ) ) {
			if ( stats[ 25 ] > 0 ) {
				PlayerUnit self = this;
				animation.setMode( 0 );
				int scrollX = AudioTileManager.getScrollX( 1 );
				int scrollY = AudioTileManager.getScrollY( 1 );
				int steps = self.countdown;
				// The blend runs from 102 toward 255 across the recorded frames, with a midpoint
				// copy between each pair. With countdown 3 the loop draws rec = 0 and 1 at blends
				// 102, 132, 163 and 193. With countdown 2 only rec = 1 is drawn, and with countdown
				// 1 nothing is.
				for ( int rec = 3 - steps; rec < 2; rec++ ) {
					int next = rec + 1;
					// For action 81 the recorded sub-frame is used; otherwise the frame cycles
					// with frameCount.
					int frame = GameScreen.frameCount
							% GameScreen.sprites[ 39 ]
									.getFrameCount( self.history[ rec * 5 + 2 ] );
					if ( self.history[ rec * 5 + 2 ] == 81 ) {
						frame = self.history[ rec * 5 + 3 ];
					}
					GameScreen.sprites[ 39 ]
							.setBlend(
									GameScreen.sprites[ 39 ].getBlend(),
									102 + ( ( ( rec << 1 ) * 153 ) / ( ( steps << 1 ) - 1 ) ) );
					GameScreen.sprites[ 39 ].drawFrame(
							GameBase.graphics,
							self.history[ rec * 5 + 2 ],
							frame, ( self.history[ rec * 5 ] >> 8 ) - scrollX,
							( self.history[ rec * 5 + 1 ] >> 8 ) - scrollY,
							self.history[ rec * 5 + 4 ], 0, 0 );
					GameScreen.sprites[ 39 ]
							.setBlend(
									GameScreen.sprites[ 39 ].getBlend(),
									102 + ( ( ( ( rec << 1 ) + 1 ) * 153 ) / ( ( steps << 1 ) - 1 ) ) );
					GameScreen.sprites[ 39 ]
							.drawFrame( GameBase.graphics, self.history[ rec * 5 + 2 ],
									frame, ( ( self.history[ rec * 5 ] + self.history[ next * 5 ] ) / 2 >> 8 ) - scrollX, ( ( self.history[ rec * 5 + 1 ] + self.history[ next * 5 + 1 ] ) / 2 >> 8 ) - scrollY, self.history[ rec * 5 + 4 ], 0, 0 );
					GameScreen.sprites[ 39 ].setBlend(
							GameScreen.sprites[ 39 ].getBlend(), 255 );
				}
			}
			else {
				animation.setMode( 0 );
			}
		}
		// Drawing is skipped on odd stats[17] values, so the unit blinks while hit immunity runs.
		// The afterimage timers below advance only on frames that draw.
		if ( ( stats[ 17 ] % 2 ) == 0 ) {
			if ( hasActionFlag( 2 ) ) {
				PlayerUnit playerUnit = Actor.player;
				// When the boost cooldown expires, the countdown is armed. It then drops by one
				// per drawn frame from 3, and at 0 it stops the afterimages and resets to 3.
				if ( playerUnit.cooldown > 0 ) {
					playerUnit.cooldown--;
					if ( playerUnit.cooldown <= 0 ) {
						playerUnit.setWaiting( true );
						playerUnit.cooldown = 0;
					}
				}
				if ( playerUnit.timerActive ) {
					playerUnit.countdown--;
					if ( playerUnit.countdown <= 0 ) {
						playerUnit.waiting = false;
						playerUnit.countdown = 3;
						playerUnit.timerActive = false;
					}
				}
				// afterimages
				if ( playerUnit.isAfterimageActive() ) {
					// These trails use the unit's own animation and start at blend 51, where the
					// stats[25] trails start at 102.
					int scrollX = AudioTileManager.getScrollX( 1 );
					int scrollY = AudioTileManager.getScrollY( 1 );
					int steps = playerUnit.countdown;
					for ( int rec = 3 - steps; rec < 2; rec++ ) {
						int next = rec + 1;
						playerUnit.animation.setBlend(
								playerUnit.animation.getBlend(),
								51 + ( ( ( rec << 1 ) * 153 ) / ( ( steps << 1 ) - 1 ) ) );
						playerUnit.animation.drawFrame(
								GameBase.graphics, playerUnit.history[ rec * 5 + 2 ],
								playerUnit.history[ rec * 5 + 3 ],
								( playerUnit.history[ rec * 5 ] >> 8 ) - scrollX,
								( playerUnit.history[ rec * 5 + 1 ] >> 8 ) - scrollY,
								playerUnit.history[ rec * 5 + 4 ], 0, 0 );
						playerUnit.animation.setBlend(
								playerUnit.animation.getBlend(), 51 + ( ( ( ( rec << 1 ) + 1 ) * 153 ) / ( ( steps << 1 ) - 1 ) ) );
						playerUnit.animation.drawFrame(
								GameBase.graphics, playerUnit.history[ rec * 5 + 2 ],
								playerUnit.history[ rec * 5 + 3 ],
								( ( playerUnit.history[ rec * 5 ] + playerUnit.history[ next * 5 ] ) / 2 >> 8 ) - scrollX,
								( ( playerUnit.history[ rec * 5 + 1 ] + playerUnit.history[ next * 5 + 1 ] ) / 2 >> 8 ) - scrollY, playerUnit.history[ rec * 5 + 4 ], 0, 0 );
					}
					playerUnit.animation.setBlend(
							playerUnit.animation.getBlend(), 255 );
				}
			}
			super.render();
			// Overlays are drawn after the body: sprite 39 while stats[25] runs, sprites 2 and 3
			// while boosting with the key held, and sprite 29 while stats[24] is 1.
			if ( stats[ 25 ] > 0 ) {
				PlayerUnit self = this;
				GameScreen.sprites[ 39 ]
						.drawFrame(
								GameBase.graphics,
								self.getAction(),
								self.getSubFrame(),
								( self.posX >> 8 ) - GameScreen.cameraX,
								( self.posY >> 8 ) - GameScreen.cameraY,
								self.flagsB, 0, 0 );
			}
			if ( hasActionFlag( 2 ) && isAfterimageActive() && GameScreen
					.hasKey( 16416, true ) && getAction() != 166 ) {
				PlayerUnit playerUnit = Actor.player;
				GameScreen.sprites[ 2 ].setBlend(
						0, 179 );
				GameScreen.sprites[ 2 ]
						.setMode( 0 );
				GameScreen.sprites[ 2 ]
						.drawFrame( GameBase.graphics,
								playerUnit.getAction(),
								GameScreen.frameCount
										% playerUnit.animation.getFrameCount( playerUnit.getAction() ),
								( playerUnit.posX >> 8 ) - GameScreen.cameraX,
								( playerUnit.posY >> 8 ) - GameScreen.cameraY,
								playerUnit.flagsB, 0, 0 );
				GameScreen.sprites[ 3 ]
						.drawFrame( GameBase.graphics,
								playerUnit.getAction(),
								GameScreen.frameCount
										% playerUnit.animation.getFrameCount( playerUnit.getAction() ),
								( playerUnit.posX >> 8 ) - GameScreen.cameraX,
								( playerUnit.posY >> 8 ) - GameScreen.cameraY, playerUnit.flagsB, 0, 0 );
			}
			if ( stats[ 24 ] == 1 ) {
				PlayerUnit playerUnit = Actor.player;
				int frame = GameScreen.frameCount
						% GameScreen.sprites[ 29 ]
								.getFrameCount( playerUnit.getAction() );
				if ( playerUnit.getAction() == 81 ) {
					frame = playerUnit.getSubFrame();
				}
				GameScreen.sprites[ 29 ].drawFrame(
						GameBase.graphics, playerUnit.getAction(), frame,
						( playerUnit.posX >> 8 ) - GameScreen.cameraX,
						( playerUnit.posY >> 8 ) - GameScreen.cameraY, playerUnit.flagsB, 0, 0 );
			}
		}
	}

	public final void attachTo(
			Actor target, int mode, int comboAction ) {
		switch ( mode ) {
			// Mode 1 stands the unit on top of the target, one pixel above bounds[1]. For kind 47,
			// bounds[1] is used on its own as the y position; for other kinds it is added to the
			// target's posY.
			case 1:
				Actor.player.handleArrival();
				partner = target;
				if ( target.kind == 47 ) {
					posY = target.bounds[ 1 ] - 256;
				}
				else {
					posY = target.posY
							+ target.bounds[ 1 ] - 256;
				}
				if ( state == 19 ) {
					setFrame( 0, 0 );
				}
				setState( 3, 0 );
				velY = 0;
				return;
			// Mode 4 starts a grapple: state 11 carries the combo action in subState for
			// handleGrapple.
			case 4: {
				setState( 11, comboAction );
				PlayerUnit self = this;
				// All three records are filled with the current pose, so the trails begin at the
				// unit rather than at stale positions.
				for ( int rec = 0; rec < 3; rec++ ) {
					self.history[ rec * 5 ] = self.posX;
					self.history[ rec * 5 + 1 ] = self.posY;
					self.history[ rec * 5 + 2 ] = self.getAction();
					self.history[ rec * 5 + 3 ] = self.getSubFrame();
					self.history[ rec * 5 + 4 ] = self.flagsB;
				}
				self.waiting = true;
				self.countdown = 3;
				setFrame( 233, 0 );
				setSpeed( 1, true );
				attackTarget = target;
				break;
			}
			default:
				break;
		}
	}

	public static void blockKeys(
			int keyMask, int i3 ) {
		// A tick count of -1 is stored, and the second argument is not used.
		blockedKeys = keyMask;
		blockedKeyTicks = -1;
	}

	public static void unblockKeys() {
		blockedKeys = 0;
		blockedKeyTicks = 0;
	}

	final void clampToBounds() {
		// With stats[19] = 1, x is kept 20 pixels inside the view, and y moves by the amount the
		// box edge crosses the view edge.
		if ( stats[ 19 ] == 1 ) {
			if ( posX < GameScreen.viewBounds[ 0 ]
					+ 5120 ) {
				posX = GameScreen.viewBounds[ 0 ] + 5120;
			}
			else if ( posX > GameScreen.viewBounds[ 2 ]
					- 5120 ) {
				posX = GameScreen.viewBounds[ 2 ] - 5120;
			}
			if ( bounds[ 1 ] < GameScreen.viewBounds[ 1 ] ) {
				posY += GameScreen.viewBounds[ 1 ] - bounds[ 1 ];
			}
			else if ( bounds[ 3 ] > GameScreen.viewBounds[ 3 ] ) {
				posY -= bounds[ 3 ] - GameScreen.viewBounds[ 3 ];
			}
		}
		// An active sprite in state 1 then applies its state to this unit.
		if ( GameScreen.activeSprite != null
				&& GameScreen.activeSprite.state == 1 ) {
			GameScreen.activeSprite.applyState( this );
		}
	}

	private void drainFuel() {
		// Fuel does not drain while the HUD is hidden, or while a hazard of kind 65539 is in state
		// 12 or 35 and above.
		if ( GameScreen.hudHidden ) {
			return;
		}
		if ( Actor.hazard != null
				&& Actor.hazard.kind == 65539
				&& ( Actor.hazard.state >= 35
						|| Actor.hazard.state == 12 ) ) {
			return;
		}
		// Drains by frame time; if frameTime were 40, a full 40000 would last 1000 calls before
		// the death sequence.
		stats[ 20 ]
				-= GameBase.frameTime;
		if ( stats[ 20 ] < 0 ) {
			stats[ 20 ] = 0;
			setFrame( 80, 128 );
			setState( 20, 0 );
			partner = null;
		}
	}

	private int chooseWeapon() {
		targetUnit = findNearestTarget( true, false );
		// Without a target the throw goes straight ahead, at angle 0 facing right or halfTurn
		// facing left.
		int thrownAngle = ( ( flagsB
				& 0x1 ) == 0 )
						? 0 : GameBase.halfTurn;
		if ( targetUnit != null ) {
			int dist = Actor.distance( posX
					- targetUnit.posX, posY
							- targetUnit.posY );
			// too close to throw
			if ( dist <= 15360 ) {
				return -1;
			}
			// The y difference is reversed so that a target above the unit gives a positive sine.
			thrownAngle = GameBase.angle(
					targetUnit.posX
							- posX, posY
									- targetUnit.posY );
		}
		// Charge is capped at 6, so throw speed runs from 14336 to 14336 + 6 * 768 = 18944.
		int charge = Actor.thrownItem.stats[ 4 ];
		if ( charge > 6 ) {
			charge = 6;
		}
		Actor.thrownItem.setFrame( 0 + Actor.getWeaponFrame( thrownAngle ), 0 );
		int throwSpeed = 14336 + charge
				* 768;
		// The item copies the unit's facing bit, leaves from the bottom of the unit's box, and is
		// set in flight as state 1.
		Actor.thrownItem.flagsB &= ~1;
		Actor.thrownItem.flagsB |= ( flagsB & 0x1 );
		Actor.thrownItem.velX = throwSpeed
				* GameBase.cos( thrownAngle ) >> 8;
		Actor.thrownItem.velY = -throwSpeed
				* GameBase.sin( thrownAngle ) >> 8;
		Actor.thrownItem.stats[ 3 ] = thrownAngle;
		Actor.thrownItem.posX = posX;
		Actor.thrownItem.posY = posY
				+ bounds[ 3 ];
		Actor.thrownItem.state = 1;
		Actor.thrownItem.flagsB &= ~0x800000;
		Actor.thrownItem.flagsB |= 0x2000000;
		Actor.thrownItem.refreshAnim();
		return thrownAngle;
	}

	private Actor findNearestTarget(
			boolean ahead, boolean below ) {
		Actor nearest = null;
		// Search radius is 40960, which is 160 pixels. Actor.result[0] ends with the chosen
		// distance, or 40960 if none is found. ahead = false searches behind the unit. below
		// switches from targets at or above to targets at least 2 pixels below.
		int bestDist = 40960;
		Actor.result[ 0 ] = 40960;
		boolean rightward = ( ( flagsB
				& 0x1 ) == 0 );
		if ( !ahead ) {
			rightward = !rightward;
		}
		for ( int i = 0; i < GameScreen.activeCount; i++ ) {
			Actor candidate = GameScreen.activeActors[ i ];
			// Candidates need flagsA bit 262144; ties keep the first one found.
			if ( ( candidate.flagsA & 262144 ) != 0 ) {
				if ( below ? ( candidate.posY - posY >= 512 )
						: ( candidate.posY - posY <= 1280 ) ) {
					if ( rightward ? candidate.posX >= posX
							: candidate.posX <= posX ) {
						int dist = Actor.distance(
								posX - candidate.posX,
								posY - candidate.posY );
						if ( dist > 40960 ) {
							continue;
						}
						if ( nearest != null && !( dist < bestDist ) ) {
							continue;
						}
						bestDist = dist;
						nearest = candidate;
						Actor.result[ 0 ] = dist;
					}
				}
			}
		}
		return nearest;
	}

	private void handleCombo( boolean reset ) {
		// A reset clears the timing so a new combo does not chain from old presses.
		if ( reset ) {
			lastShotTick = 0;
			recentlyShot = false;
			return;
		}
		// A press within 6 frames of the previous one counts as rapid; pressing any other key
		// clears the last press.
		if ( GameScreen.hasKey(
				16416, false ) ) {
			recentlyShot = ( GameScreen.frameCount
					- lastShotTick < 6 );
			lastShotTick = GameScreen.frameCount;
		}
		else {
			if ( GameScreen.anyKeyPressed( false ) ) {
				lastShotTick = 0;
			}
			recentlyShot = false;
		}
		// Chaining also holds for 2 frames after any press: a press at frame 100 chains at frame
		// 101 but not at 103.
		boolean comboEnded = false;
		boolean chain = recentlyShot;
		if ( !recentlyShot && !( GameScreen.frameCount
				- lastShotTick >= 3 ) ) {
			chain = true;
		}
		switch ( getAction() ) {
			// The 226 chain runs 226, 227, then 228 or 229 (229 only with a target ahead, on half
			// of the random rolls), and stats[27] is set for each step. The 230 chain runs 230,
			// 231, 232.
			case 226:
				setSpeed( 512, true );
				stats[ 27 ] = 2;
				if ( hasLanded() ) {
					if ( chain ) {
						setFrame( 227, 0 );
						break;
					}
					comboEnded = true;
				}
				break;
			case 227:
				setSpeed( 512, true );
				stats[ 27 ] = 2;
				if ( hasLanded() ) {
					if ( chain ) {
						if ( findNearestTarget( true, false ) != null
								&& GameBase.random() % 2 == 0 ) {
							setFrame( 229, 0 );
							break;
						}
						setFrame( 228, 0 );
						break;
					}
					comboEnded = true;
				}
				break;
			case 228:
			case 229:
				setSpeed( 512, true );
				stats[ 27 ] = 5;
				if ( hasLanded() ) {
					comboEnded = true;
				}
				break;
			// The 230 chain clears the saved state, so when it ends the unit returns to state 0.
			case 230:
				if ( hasLanded() ) {
					previousState = 0;
					previousSubState = 0;
					if ( chain ) {
						setFrame( 231, 128 );
						break;
					}
					comboEnded = true;
				}
				break;
			case 231:
				if ( hasLanded() ) {
					previousState = 0;
					previousSubState = 0;
					if ( chain ) {
						setFrame( 232, 128 );
						break;
					}
					comboEnded = true;
				}
				break;
			case 232:
				if ( hasLanded() ) {
					previousState = 0;
					previousSubState = 0;
					comboEnded = true;
				}
				break;
			default:
				break;
		}
		// A finished combo clears the timing, returns to the saved state (state 11 becomes 0), and
		// resets the frame.
		if ( comboEnded ) {
			lastShotTick = 0;
			recentlyShot = false;
		}
		if ( comboEnded ) {
			if ( previousState == 11 ) {
				previousState = 0;
				previousSubState = 0;
			}
			setState( previousState, previousSubState );
			setFrame( 0, 0 );
		}
	}

	private void handleGrapple() {
		// Only action 233 is handled; all other actions pass through unchanged.
		switch ( getAction() ) {
			case 233:
				if ( velX != 0 ) {
					posX += velX;
					posX -= velX;
					// The goal is the near edge of the target's box in the direction of travel.
					int edgeX = attackTarget.posX;
					if ( velX > 0 ) {
						edgeX += attackTarget.bounds[ 0 ];
					}
					else {
						edgeX += attackTarget.bounds[ 2 ];
					}
					// Within 20 pixels the unit snaps flush against that edge, drops the target
					// and stops.
					boolean reached = reachedTarget( edgeX, posY, 20 << 8 );
					if ( reached ) {
						posX = edgeX;
						if ( velX > 0 ) {
							posX -= bounds[ 2 ];
						}
						else {
							posX -= bounds[ 0 ];
						}
						attackTarget = null;
						velX = 0;
						return;
					}
					break;
				}
				// subState carries the combo frame passed as comboAction to attachTo, so the combo starts
				// on that action.
				setFrame( subState, 128 );
				setState( 10, 1 );
				setWaiting( true );
				break;
			default:
				break;
		}
	}
}
