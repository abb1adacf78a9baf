final class PlayerUnit extends Actor {
	PlayerUnit() {
	}

	private int previousState;

	private int previousSubState;

	private int speedCap;

	// three recorded frames of five values each: x, y, action, sub-frame, flags
	private int[] history = new int[ 15 ];

	private boolean waiting;

	private boolean timerActive;

	private int countdown = 3;

	private int cooldown = 0;

	private static int flags;

	static int actionMask;

	static int lastTargetKey = -1;

	static int pendingIndex;

	static int pendingCount;

	private static Actor targetUnit;

	private static Actor attackTarget;

	static int turnCooldown;

	public static boolean suspended = false;

	private static int lastShotTick;

	private static boolean recentlyShot;

	static boolean hasActionFlag( int mask ) {
		if ( ( actionMask & mask ) != 0 ) {
			return true;
		}
		return false;
	}

	static void resetState() {
		lastTargetKey = -1;
		pendingIndex = 0;
		targetUnit = null;
		actionMask = 0;
	}

	/**
	 * Positions are stored in 1/256 pixel, so i2 and i3 are shifted by 8. stats[15] starts at 30
	 * or 60 depending on i5. The action mask starts at 10, 2 or 5 depending on i5 and the current
	 * level.
	 */
	final void init( int i1, int i2, int i3, boolean z1, int i5 ) {
		bounds = new int[ 4 ];
		state = 0;
		subState = 0;
		flagsB &= ~( 1 << 29 );
		flagsB &= ~( 1 << 23 );
		flagsB |= ( 1 << 25 );
		if ( z1 ) {
			flagsB |= ( 1 << 0 );
		}
		else {
			flagsB &= ~( 1 << 0 );
		}
		flagsB |= ( ( 1 << 31 ) | ( 1 << 30 ) );
		flagsA |= 0x100800;
		flagsC |= 4;
		posX = i2<<8;
		posY = i3<<8;
		cooldownTicks = 20;
		kind = i1;
		stats = new int[ 31 ];
		stats[ 14 ] = 3;
		stats[ 13 ] = 0;
		if ( i5 == 0 ) {
			stats[ 15 ] = 30;
		}
		else {
			stats[ 15 ] = 60;
		}
		stats[ 16 ] = 0;
		stats[ 20 ] = 40000;
		stats[ 21 ] = 7680;
		stats[ 22 ] = 5000;
		if ( Actor.nullActor == null ) {
			Actor.nullActor = new Actor();
		}
		GameScreen.addActor( this );
		activate();
		if ( i5 == 0 ) {
			if ( !GameScreen.isSpecialTile( GameScreen.currentLevel2 ) ) {
				actionMask = 10;
				return;
			}
			actionMask = 2;
			return;
		}
		actionMask = 5;
	}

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

	public final boolean isGrounded() {
		if ( state != 1 && state != 2 ) {
			return false;
		}
		return true;
	}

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

	final boolean isOnRamp() {
		if ( ( Actor.getSlotFlags( regionIndex, slotIndex )
				& 0x100 ) != 0 ) {
			return true;
		}
		return false;
	}

	final boolean isNextTileRamp() {
		int i1 = slotIndex;
		if ( facingLeft ) {
			i1++;
		}
		else {
			i1--;
		}
		if ( i1 >= 0 && i1 < Actor.getSlotCount( regionIndex ) ) {
			if ( ( Actor.getSlotFlags( regionIndex, i1 )
					& 0x100 ) != 0 ) {
				return true;
			}
			return false;
		}
		return false;
	}

	private boolean isOnWater() {
		if ( isGrounded() && ( Actor.getRegionFlags( regionIndex )
				& 2048 ) != 0 ) {
			return true;
		}
		return false;
	}

	public final void realign() {
		// Region and slot are packed as region << 16 plus slot. The frame is realigned only when
		// stepSpeed left the unit on the same slot, since a slot change is handled by
		// updatePosition.
		int i1 = ( regionIndex << 16 ) + slotIndex;
		stepSpeed( speed, 0 );
		if ( i1 != ( regionIndex << 16 ) + slotIndex ) {
			return;
		}
		setFrame( resolveAction( getAction() ), 14 );
		flagsB = Actor.result[ 0 ];
	}

	final void actorUpdate() {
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
		if ( stats[ 17 ] > 0 ) {
			stats[ 17 ]--;
		}
		if ( stats[ 25 ] == 1 ) {
			GameScreen.stopChannel( 0 );
			GameScreen.startChannel( 0 );
		}
		if ( stats[ 25 ] > 0 ) {
			stats[ 25 ]--;
		}
		if ( stats[ 30 ] > 0 ) {
			stats[ 30 ]--;
		}
		stats[ 0 ] = velX;
		stats[ 1 ] = velY;
		stats[ 11 ] = posX;
		stats[ 12 ] = posY;
		xI = posX;
		yI = posY;
		targetUnit = null;
		// free movement while the cheat is active
		if ( GameScreen.isCheatActive( 0 ) ) {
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
			// With input locked, position is pinned to the values stored at the top of this tick,
			// so nothing below can move the unit.
			posX = stats[ 11 ];
			posY = stats[ 12 ];
			return;
		}
		if ( isOnSpecialTile() ) {
			cooldownTicks = -10;
		}
		else {
			cooldownTicks = 20;
		}
		// While flag bit 0 is set, the facing direction key stays latched in heldKeys. Releasing
		// it clears both the flag and the latched bit.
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
		if ( state == 20 ) {
			flagsB &= -33554433;
			stats[ 25 ] = 0;
			stats[ 24 ] = 0;
			if ( hasLanded() ) {
				if ( stats[ 14 ] > 0 ) {
					// The life count is read before restoreState and written to Actor.player
					// afterwards, so the decrement comes from the value held before the restore.
					// With no lives left the game ends instead.
					int i1 = stats[ 14 ];
					GameScreen.restoreState();
					i1--;
					Actor.player.stats[ 14 ] = i1;
					return;
				}
				GameScreen.gameOver();
				return;
			}
			return;
		}
		// Row 2 of tileFlags is what is under the unit. Bit 0x20 kills it and ends the update.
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
			case 3: {
				PlayerUnit p3 = this;
				if ( partner != null && p3.partner.interact( p3, false ) ) {
					p3.handleControls();
					int a1 = p3.getAction();
					if ( a1 == 180 ) {
						p3.velX = 0;
						p3.velY = 0;
						if ( p3.hasLanded() ) {
							p3.setFrame( 181, 0 );
						}
						break;
					}
					if ( a1 == 181 ) {
						p3.setFrame( 182, 128 );
						GameScreen.startShake( 3, 3, 7 );
						break;
					}
					if ( a1 == 173 ) {
						p3.setFrame( 9, 46 );
					}
					break;
				}
				p3.partner = null;
				p3.setState( 16, 0 );
				break;
			}
			case 5: {
				PlayerUnit p5 = this;
				switch ( getAction() ) {
					case 176:
						if ( p5.hasLanded() ) {
							p5.setState( 16, 16 );
							p5.setFrame( 173, 0 );
							p5.velX = Math.max( Math.abs(
									3072 * GameBase.cos( p5.stats[ 23 ] ) >> 8
							), 512 );
							if ( ( p5.flagsB & 0x1 ) != 0 ) {
								p5.velX = -p5.velX;
							}
							p5.velY = -3072;
						}
						break;
					case 248:
						if ( p5.hasLanded() ) {
							if ( attackTarget.kind == 42 ) {
								p5.partner = attackTarget;
								p5.partner.stats[ 7 ] = 0;
								p5.partner.state = 1;
								p5.partner.setTarget( p5 );
								p5.partner.stats[ 9 ] = ( p5.flagsB & 0x1 ) == 0
										? 0 : 1;
								// The swing offset is the remaining part of the angle to the
								// target within one tileSize, signed by facing. It is shifted by 8
								// into fixed point.
								p5.partner.stats[ 6 ] = ( ( ( p5.flagsB & 0x1 ) == 0 )
										? -1 : 1 ) * ( GameBase.tileSize
												- GameBase.angle(
														Math.abs( p5.posX
																- attackTarget.posX ),
														Math.abs( attackTarget.posY
																- p5.posY ) )
														% GameBase.tileSize );
								p5.partner.stats[ 6 ] <<= 8;
								p5.state = 7;
								p5.setFrame( 81, 0 );
								p5.partner.releaseResources();
							}
							else {
								p5.posX = attackTarget.posX;
								p5.posY = attackTarget.posY;
								p5.velX = 1024;
								p5.stats[ 23 ] = GameBase.tileSize / 2;
								Actor.player.setState( 5, 0 );
								Actor.player.setFrame( 176, 128 );
							}
							attackTarget = null;
						}
						break;
					default:
						break;
				}
				break;
			}
			case 7: {
				PlayerUnit p7 = this;
				boolean left = GameScreen.hasKey( 1028, false );
				boolean right = GameScreen.hasKey( 2, false );
				boolean up = GameScreen.hasKey( 8, false );
				if ( p7.partner != null ) {
					p7.partner.setTarget( p7 );
				}
				if ( !left && !right && !up ) {
					break;
				}
				p7.setState( 16, 1537 );
				p7.stats[ 4 ] = 0;
				p7.velY -= 6400;
				if ( right ) {
					p7.velX -= 768;
					p7.flagsB |= 1;
				}
				if ( up ) {
					p7.velX += 768;
					p7.flagsB &= ~1;
				}
				p7.stats[ 5 ] = left ? 1028 : ( right ? 2 : 8 );
				int i2 = Actor.player.animation.getFrameCount( 81 );
				// partner.stats[6] was stored << 8 as an angle offset, and 1661 scales it to frame
				// steps. When it reaches half the swing animation, the launch is forced to a fixed
				// 2048/-6400 arc in the swing direction.
				int i3 = p7.partner.stats[ 6 ] / 1661;
				int i4 = ( i2 / 2 ) - 1;
				if ( Math.abs( i3 ) >= i4 ) {
					p7.flagsB &= ~1;
					p7.velX = 2048;
					p7.velY = -6400;
					if ( i3 < 0 ) {
						p7.flagsB |= 1;
						p7.velX = -p7.velX;
					}
				}
				if ( hasActionFlag( 4 ) ) {
					p7.setFrame( 173, 46 );
				}
				else {
					p7.setFrame( 6, 46 );
				}
				p7.partner.state = 2;
				p7.partner = null;
				break;
			}
			case 10:
				handleCombo( false );
				break;
			case 11:
				handleGrapple();
				break;
			case 16: {
				PlayerUnit p16 = this;
				int i5 = getAction();
				if ( p16.partner != null
						&& !p16.partner.interact( p16, true ) ) {
					p16.partner = null;
				}
				if ( i5 == 180 ) {
					p16.velX = 0;
					p16.velY = 0;
					if ( p16.hasLanded() ) {
						p16.setFrame( 181, 0 );
						p16.velY = 4608;
					}
					break;
				}
				int i6 = GameScreen.findRegion( p16 );
				// Bit 0x8000 marks being in a region, so the entry effect spawns only on the first
				// tick inside. The fuel budget refills to 40000 on leaving.
				if ( i6 >= 0 && ( p16.subState & 0x8000 ) == 0 ) {
					Actor.spawn(
							1073741824, 0, 165, p16.posX >> 8,
							GameScreen.colorGrid[ i6 ][ 1 ] >> 8, 30, 0
					);
				}
				if ( i6 >= 0 ) {
					p16.subState |= 0x8000;
					p16.drainFuel();
				}
				else {
					p16.subState &= ~0x8000;
					p16.stats[ 20 ] = 40000;
				}
				// drop down
				if ( ( p16.subState & 0x400 ) != 0 && hasActionFlag( 2 ) && GameScreen.hasKey( 16416, false )
						&& p16.getAction() == 6
						&& !GameScreen.isSpecialTile(
								GameScreen.currentLevel2 ) ) {
					Actor nearest = p16.findNearestTarget( true, true );
					if ( nearest != null ) {
						int i8 = Actor.distance(
								p16.posX - nearest.posX, p16.posY - nearest.posY );
						// A drop-down lock needs a target within 40960, which is 160 pixels. The
						// target point is kept in stats[28]/stats[29] until reached or until
						// vertical speed stops.
						if ( i8 <= 40960 ) {
							p16.stats[ 28 ] = nearest.posX;
							p16.stats[ 29 ] = nearest.posY;
							p16.cooldown = 30;
							p16.subState |= 0x800;
							break;
						}
					}
				}
				if ( ( p16.subState & 0x800 ) != 0 ) {
					if ( p16.reachedTarget(
							p16.stats[ 28 ], p16.stats[ 29 ], 7680 ) ) {
						p16.subState &= ~0x800;
					}
					if ( p16.velY == 0 ) {
						p16.setFrame( 9, 14 );
						p16.subState &= ~0x800;
					}
					if ( p16.velY != 0 ) {
						break;
					}
				}
				// attack
				if ( ( p16.subState & 0x10 ) == 0
						&& hasActionFlag( 4 )
						&& GameScreen.hasKey( 16416, true ) ) {
					Actor closest = null;
					// Melee reach is 15360, which is 60 pixels, and only actors with flagsA 0x2000
					// on the facing side count. Actor.result[0] ends with the chosen distance.
					int i9 = 15360;
					Actor.result[ 0 ] = 15360;
					boolean facingRight = ( p16.flagsB & 0x1 ) == 0;
					for ( int i12 = 0; i12 < GameScreen.activeCount; i12
							++ ) {
						Actor candidate = GameScreen.activeActors[ i12 ];
						if ( ( candidate.flagsA & 0x2000 ) == 0 ) {
							continue;
						}
						if ( facingRight ? candidate.posX >= p16.posX
								: candidate.posX <= p16.posX ) {
							int i7 = Actor.distance(
									p16.posX - candidate.posX, p16.posY - candidate.posY
							);
							if ( i7 > 15360 ) {
								continue;
							}
							if ( closest != null && !( i7 < i9 ) ) {
								continue;
							}
							i9 = i7;
							closest = candidate;
							Actor.result[ 0 ] = i7;
						}
					}
					if ( closest != null ) {
						Actor.player.setFrame( 248, 128 );
						Actor.player.setState( 5, 0 );
						// The unit is placed 7936 (31 pixels) below the target before the dive
						// action 248 resolves in state 5.
						Actor.player.posY = closest.posY + 7936;
						attackTarget = closest;
						break;
					}
				}
				// throw command
				if ( i5 != 180
						&& i5 != 181
						&& GameScreen.hasKey( 16416, true ) && hasActionFlag( 1 )
						&& p16.stats[ 15 ] >= 20 ) {
					p16.stats[ 15 ] -= 20;
					p16.setFrame( 180, 128 );
					p16.velX = 0;
					p16.velY = 0;
					break;
				}
				if ( p16.velY == 0 && ( p16.tileFlags[ 2 ][ 0 ] & 0x10 ) != 0 ) {
					p16.posY += p16.bounds[ 3 ];
					if ( p16.state == 16 ) {
						p16.setState( 0, 0 );
						p16.handleArrival();
						p16.velY = 0;
					}
					// This snaps the feet to the tile grid. 5120 is one tile of 20 pixels in 1/256
					// units, and the extra 256 puts the feet one pixel above the tile edge.
					p16.posY = ( ( ( p16.posY + p16.bounds[ 3 ] + 256 )
							/ 5120 ) * 5120 ) - 256 - p16.bounds[ 3 ];
					if ( GameScreen.hasKey( 2304, true ) ) {
						p16.setFrame( 15, 128 );
					}
					break;
				}
				// holding the jump key keeps rising
				if ( ( ( p16.subState & 0x40 ) == 0 || p16.velY > 0 )
						&& ( ( p16.subState & 0x80 ) == 0 || p16.velY < 0 )
						&& ( p16.subState & 0x200 ) != 0 ) {
					if ( GameScreen.hasKey( p16.stats[ 5 ], true )
							&& !hasActionFlag( 4 ) ) {
						// Holding the jump key keeps lifting by 320 per tick, or 224 in a region,
						// up to -7680. Releasing it clears 0x200 for good, so the rise cannot
						// restart mid-air.
						int i7 = 320;
						if ( ( p16.subState & 0x8000 ) != 0 ) {
							i7 = 224;
						}
						p16.velY -= i7;
						if ( p16.velY < -7680 ) {
							p16.velY = -7680;
						}
					}
					else {
						p16.subState &= ~0x200;
					}
				}
				if ( p16.getAction() == 173 ) {
					p16.flagsB |= 0x1000;
				}
				boolean bO3 = false;
				if ( p16.canAct( false ) || ( ( p16.flagsB & 0x1 ) == 0
						&& GameScreen.hasKey( 2, true ) ) || ( ( p16.flagsB & 0x1 ) != 0
								&& GameScreen.hasKey( 8, true ) ) ) {
					bO3 = true;
				}
				if ( bO3 && p16.getAction() != 6 ) {
					p16.turnAround();
				}
				if ( p16.hasLanded() ) {
					int i13 = p16.getAction();
					int i7 = mapAction( i13 );
					if ( i7 != i13 ) {
						// On landing a slope variant is stepped back one frame. If that leaves its
						// block, it falls back to the base action.
						i13--;
						switch ( i7 ) {
							case 2:
								if ( i13 < 17 ) {
									i13 = 2;
								}
								break;
							case 3:
								if ( i13 < 26 ) {
									i13 = 3;
								}
								break;
							case 4:
								if ( i13 < 35 ) {
									i13 = 4;
								}
								break;
							case 6:
								if ( i13 < 44 ) {
									i13 = 6;
								}
								break;
							default:
								break;
						}
						p16.setFrame( i13, 14 );
					}
				}
				if ( p16.velY >= 0 && p16.getAction() != 6
						&& p16.getAction() != 4
						&& p16.getAction() != 80
						&& p16.getAction() != 9
						&& ( p16.subState & 0x1c0 ) == 0
						&& p16.getAction() != 181
						&& ( p16.subState & 0x4 ) == 0 ) {
					if ( p16.getAction() != 240
							&& p16.getAction() != 239 ) {
						if ( ( p16.subState & 0x21 ) != 0 ) {
							p16.setFrame( 8, 14 );
						}
						else {
							p16.setFrame( 9, 14 );
						}
					}
					else {
						p16.setFrame( 9, 46 );
					}
					p16.flagsB |= 0x1000;
					if ( ( p16.flagsB & 0x1 ) == 0 && p16.velX < 0
							|| ( p16.flagsB & 0x1 ) != 0 && p16.velX > 0 ) {
						p16.turnAround();
					}
				}
				break;
			}
			case 19: {
				PlayerUnit p19 = this;
				handleControls();
				if ( p19.velY == 0 && ( p19.tileFlags[ 2 ][ 0 ] & 0x10 ) != 0 ) {
					p19.posY += p19.bounds[ 3 ];
					// This is the same snap as in state 16, done in whole pixels before scaling
					// back by 256.
					p19.posY = ( ( ( ( p19.posY + p19.bounds[ 3 ] + 256 )
							>> 8 ) / 20 ) << 8 ) * 20 - 256 - p19.bounds[ 3 ];
					p19.setState( 0, 0 );
					p19.setFrame( 0, 0 );
					if ( p19.checkHeldFall() ) {
						break;
					}
				}
				p19.velY += 768;
				break;
			}
			default:
				break;
		}
		if ( hasActionFlag( 2 ) ) {
			if ( !isOnSpecialTileCooldown() && getAction() != 6 ) {
				// Both branches set 6656; 7680 applies only while the afterimage cooldown or wait
				// is active, or during action 6.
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
		PlayerUnit p = this;
		switch ( state ) {
			case 0:
			case 3: {
				PlayerUnit q0 = p;
				if ( q0.getAction() != 12 && q0.getAction() != 13
						&& q0.getAction() != 199 && q0.getAction() != 200 ) {
					if ( q0.isActionAllowed( Math.abs( q0.velX ) ) ) {
						if ( !isSpecialAction( q0.getAction() ) && hasActionFlag( 1 )
								&& GameScreen.hasKey( 16416, true ) ) {
							q0.tryDodge();
						}
						if ( q0.canBrake( true ) ) {
							q0.setAction( 192, true, true, q0.speedCap );
							break;
						}
						if ( q0.canAct( true ) ) {
							if ( q0.getAction() == 6 ) {
								q0.setAction( 192, false, true, 7680 );
								break;
							}
							if ( q0.getAction() == 2 ) {
								q0.setFrame( 0, 0 );
							}
							if ( isSpecialAction( q0.getAction() ) ) {
								q0.turnAround();
								break;
							}
							if ( q0.getAction() != 2 ) {
								q0.tryAttack();
								break;
							}
						}
						else {
							if ( q0.velX > 6656 ) {
								q0.setAction( 25, false, true, q0.speedCap );
								break;
							}
							if ( q0.getAction() == 6 ) {
								if ( turnCooldown <= 0 ) {
									q0.setAction( 25, false, true, q0.speedCap );
									break;
								}
							}
							else {
								if ( q0.getAction() == 2 || q0.getAction() == 3 ) {
									q0.setAction( 336, false, true, q0.speedCap );
									break;
								}
								q0.setAction( 192, false, true, q0.speedCap );
							}
						}
					}
				}
				else {
					if ( !hasActionFlag( 2 ) ) {
						q0.setAction( 160, false, true, q0.speedCap );
						break;
					}
					q0.setAction( 672, false, true, q0.speedCap );
				}
				return;
			}
			case 1:
			case 2: {
				PlayerUnit q1 = p;
				if ( ( Actor.getRegionFlags( q1.regionIndex ) & 0x2000 ) != 0 ) {
					q1.speed = 5120;
					break;
				}
				boolean bO = q1.isActionAllowed( q1.speed );
				if ( q1.isOnRamp() ) {
					bO = true;
				}
				if ( bO ) {
					boolean springoscFlagged
							= ( Actor.getSlotFlags( q1.regionIndex, q1.slotIndex )
									& 0x8000 ) != 0;
					boolean leftX = ( ( q1.flagsB & 0x1 ) == 0 );
					boolean speedGtZero = q1.stats[ 0 ] > 0;
					boolean canBrake = q1.canBrake( true );
					boolean canAccel = q1.canAct( true );
					if ( canBrake ) {
						// Braking means pressing against the current travel direction: travel sign
						// from stats[0] (last velX) versus facing. Slots flagged 0x8000 invert the
						// sense.
						canBrake = q1.stats[ 0 ] == 0 ? true
								: ( leftX ? speedGtZero : !speedGtZero );
						if ( springoscFlagged ) {
							canBrake = !canBrake;
						}
						canAccel = !canBrake;
					}
					else if ( canAccel && q1.subState != 2 ) {
						if ( q1.stats[ 0 ] == 0 ) {
							canBrake = false;
						}
						else if ( leftX ) {
							canBrake = !speedGtZero;
						}
						else {
							canBrake = speedGtZero;
						}
						if ( springoscFlagged ) {
							canBrake = !canBrake;
						}
						canAccel = !canBrake;
					}
					if ( ( canBrake || canAccel ) && !springoscFlagged ) {
						Actor.computeDelta( q1.regionIndex, q1.slotIndex );
						if ( Actor.xIS != Actor.xIE ) {
							boolean startReversed = Actor.xIS > Actor.xIE;
							Actor.computeDelta( q1.regionIndex, 0 );
							// If this slot runs opposite to slot 0 of its region, or slot 0 itself
							// runs right to left, the brake and accelerate inputs are swapped to
							// match the screen direction.
							if ( startReversed != ( Actor.xIS > Actor.xIE )
									|| Actor.xIS > Actor.xIE ) {
								boolean swap = canBrake;
								canBrake = canAccel;
								canAccel = swap;
							}
						}
					}
					if ( !q1.isOnWater() && !isSpecialAction( q1.getAction() ) && hasActionFlag( 1 )
							&& GameScreen.hasKey( 16416, true ) ) {
						q1.tryDodge();
					}
					if ( canBrake ) {
						if ( ( Actor.getSlotFlags( q1.regionIndex, q1.slotIndex )
								& 0x800 ) != 0 && !q1.isOnRamp() ) {
							q1.speed += 512;
						}
						else if ( ( Actor.getSlotFlags( q1.regionIndex, q1.slotIndex )
								& 512 ) != 0 ) {
							q1.speed += 332;
						}
						else {
							q1.speed += 384;
						}
					}
					else if ( q1.isGrounded() && ( Actor.getSlotFlags( q1.regionIndex, q1.slotIndex )
							& 512 ) == 0 ) {
						if ( q1.getAction() != 13
								&& q1.getAction() != 12
								&& q1.getAction() != 199
								&& q1.getAction() != 200 ) {
							if ( canAccel ) {
								if ( q1.getAction() == 6 ) {
									q1.speed -= 691;
								}
								else if ( q1.isOnRamp() ) {
									q1.speed -= 1152;
								}
								else if ( q1.isOnWater() ) {
									q1.speed -= 768;
								}
								else {
									if ( isSpecialAction( q1.getAction() ) ) {
										System.out.println(
												"turn!!!!!!!!!!!!!!!!!!" );
										q1.turnAround();
										q1.speed = 384;
										break;
									}
									if ( !q1.isFacingTarget() ) {
										q1.tryAttack();
									}
								}
							}
							else if ( q1.speed > 6656 ) {
								if ( turnCooldown <= 0 ) {
									q1.speed -= 25;
								}
							}
							else if ( q1.subState == 2 ) {
								if ( !q1.isFacingTarget() ) {
									q1.speed -= 256;
								}
							}
							else if ( !q1.isFacingTarget() ) {
								if ( q1.getAction() != 2
										&& q1.getAction() != 3 ) {
									if ( q1.isOnRamp() ) {
										q1.speed -= 768;
									}
									else if ( q1.isOnWater() ) {
										q1.speed -= 256;
									}
									else {
										q1.speed -= 307;
									}
								}
								else {
									q1.speed -= 336;
								}
							}
						}
						else {
							if ( hasActionFlag( 2 ) ) {
								q1.speed -= 672;
							}
							else {
								q1.speed -= 160;
							}
						}
					}
					if ( q1.speed < 0 ) {
						q1.speed = 0;
					}
					// Speed is always clamped to [0, speedCap] after the adjustments above.
					if ( q1.speed > q1.speedCap ) {
						q1.speed = q1.speedCap;
					}
					if ( q1.getAction() == 13
							|| q1.getAction() == 12
							|| q1.getAction() == 199
							|| q1.getAction() == 200
							|| q1.getAction() == 240 ) {
						break;
					}
					if ( q1.getAction() == 239 ) {
						if ( q1.speed == 0 ) {
							q1.setFrame( 240, 0 );
						}
						break;
					}
				}
				// build up and slow down from moving
				if ( q1.isGrounded() ) {
					if ( q1.getAction() != 0
							&& q1.getAction() != 10
							&& q1.getAction() != 11
							&& ( q1.speed != 0
									|| ( Actor.getSlotFlags( q1.regionIndex, q1.slotIndex )
											& 512 ) != 0 ) ) {
						// turnRate from realignSpeed is the slope push. Downhill pushes (positive)
						// are multiplied by 6 while the unit is not rising and subState is not 2.
						int i17 = q1.turnRate;
						if ( q1.velY >= 0 && i17 > 0 && q1.subState != 2 ) {
							i17 *= 6;
						}
						q1.speed += i17;
					}
					if ( q1.speed < 0 ) {
						q1.speed = 0;
					}
					if ( q1.speed > q1.speedCap ) {
						q1.speed = q1.speedCap;
					}
					if ( q1.speed < 1536
							|| q1.speed < 4505
									&& ( Actor.getRegionFlags( q1.regionIndex )
											& 4096 ) != 0 ) {
						if ( ( Actor.getSlotFlags( q1.regionIndex, q1.slotIndex )
								& 512 ) != 0 ) {
							if ( q1.speed == 0 ) {
								q1.turnAround();
								q1.speed += 384;
								break;
							}
						}
						else if ( ( ( Actor.getSlotFlags( q1.regionIndex, q1.slotIndex )
								& 0x8000 ) != 0
								|| ( Actor.getSlotFlags( q1.regionIndex, q1.slotIndex )
										& 0x100 ) != 0 )
								&& ( q1.velY <= 0 || ( Actor
										.getSlotFlags( q1.regionIndex, q1.slotIndex ) & 0x100 ) != 0 ) ) {
							Actor.computeDelta(
									q1.regionIndex, q1.slotIndex );
							// The unit slides off only when the slot's run is more than a quarter
							// of its rise. Near-vertical slots hold it.
							if (
									Math.abs( Actor.xIS - Actor.xIE ) << 2
											> Math.abs(
													Actor.yIS - Actor.yIE ) ) {
								// too slow to hold on: slide off
								Actor.setupDirection(
										2560, q1.regionIndex, q1.slotIndex );
								q1.velX = Actor.result[ 0 ] * 3 / 4;
								if ( Math.abs( q1.velX ) < 768 ) {
									q1.velX = Actor.result[ 0 ];
								}
								if ( q1.isOnRamp() ) {
									q1.velX = 0;
								}
								q1.velY = Actor.result[ 1 ];
								q1.setState( 16, 192 );
								q1.stats[ 4 ] = 0;
								q1.posX += ( q1.bounds[ 0 ] + q1.bounds[ 2 ] ) / 2;
								q1.posY += q1.bounds[ 3 ];
								q1.setFrame( 9, 14 );
								q1.regionIndex = -1;
								break;
							}
						}
					}
					if ( q1.speed == 0 ) {
						if ( q1.subState == 2 ) {
							q1.facingLeft = !q1.facingLeft;
							q1.setFrame( 0, 0 );
						}
						q1.subState = 0;
						int i16 = 1;
						if ( q1.isFacingTarget() ) {
							if ( q1.turnRate < 0 ) {
								q1.turnAround();
								break;
							}
							q1.realignSpeed();
							q1.speed = 1024;
							i16 = 0;
						}
						else if ( q1.getAction() != 11
								&& q1.getAction() != 10
								&& q1.getAction() != 0
								&& q1.getAction() != 6
								&& q1.getAction() != 7
								&& q1.getAction() != 15
								&& q1.getAction() != 179
								&& q1.getAction() != 178
								&& q1.getAction() != 177
								&& q1.getAction() != 182
								&& ( q1.getAction() < 183
										|| q1.getAction() > 196 )
								&& q1.getAction() != 197
								&& q1.getAction() != 198
								&& q1.getAction() != 199
								&& q1.getAction() != 200
								&& q1.getAction() != 201
								&& q1.getAction() != 202
								&& q1.getAction() != 203
								&& q1.getAction() != 240
								&& q1.getAction() != 239 ) {
							if ( q1.isTargetNear() ) {
								q1.setFrame(
										q1.resolveAction( 10 ),
										256
								);
							}
							else {
								q1.setFrame( 0, 256 );
							}
						}
						if ( i16 != 0 ) {
							q1.facingLeft
									= q1.faceToward(
											q1.regionIndex,
											q1.slotIndex,
											0, 0,
											( q1.flagsB & 0x1 )
													== 0 );
						}
					}
				}
				return;
			}
			case 7:
				p.velY = 0;
				p.velX = 0;
				break;
			case 16: {
				PlayerUnit q16 = p;
				if ( ( p.subState & 0x100 ) == 0 ) {
					// gravity
					int i18 = 512;
					int i19 = 1024;
					int i20 = 1536;
					if ( ( q16.subState & 0x8000 ) != 0 ) {
						i18 = 409;
						i19 = 819;
						i20 = 1228;
					}
					if ( ( q16.subState & 0x1 ) != 0 ) {
						q16.velY += i19;
					}
					else if ( ( q16.subState & 0x2 ) != 0 ) {
						q16.velY += i20;
					}
					else {
						if ( ( q16.subState & 0x10 ) != 0 ) {
							q16.velY += i18;
							break;
						}
						q16.velY += i18;
					}
				}
				if ( ( q16.subState & 0xc0 ) != 192 ) {
					int i18 = mapAction( q16.getAction() );
					int i19 = 1536;
					if ( i18 == 4 ) {
						// Action 4 effectively removes the air speed limit by passing a
						// near-maximal int.
						i19 = 2139062143;
					}
					boolean bO2 = ( ( q16.flagsB & 0x1 ) == 0 )
							&& GameScreen.hasKey( 8776, true );
					boolean bO3 = ( ( q16.flagsB & 0x1 ) != 0 )
							&& GameScreen.hasKey( 4242, true );
					if ( ( ( q16.subState & 0x40 ) == 0 || q16.velY > 0 )
							&& ( ( q16.subState & 0x80 ) == 0 || q16.velY < 0 )
							&& i18 != 181 ) {
						if ( bO2 || bO3 ) {
							int i20 = 768;
							if ( ( q16.subState & 0x4000 ) != 0 && q16.velY < 0 ) {
								i20 = 128;
							}
							q16.setAction( i20, true, false, 1536 );
							break;
						}
						if ( q16.canAct( true ) ) {
							q16.setAction( 768, false, false, i19 );
							break;
						}
						if ( ( q16.subState & 0x204 ) == 0 ) {
							q16.setAction( 128, false, true, i19 );
						}
					}
				}
				return;
			}
			default:
				break;
		}
	}

	public final void setState( int i1, int i2 ) {
		if ( kind == 196608 ) {
			previousState = state;
			previousSubState = subState;
		}
		state = i1;
		subState = i2;
		if ( kind == 196608 ) {
			// Only the player (kind 196608) records the previous state and picks ground frames.
			// The top state bit exempts a state from the airborne handling.
			if ( !Actor.player.isGrounded()
					&& ( state & 0x80000000 ) == 0 ) {
				flagsC |= 0x70;
				regionIndex = -1;
			}
			else {
				flagsC &= ~0x70;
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
				// Returning to state 0 forgets the slot last left, so any slot may be grabbed
				// again.
				lastTargetKey = -1;
			}
		}
	}

	private boolean isActionAllowed( int i1 ) {
		boolean result = false;
		int i3;
		int i2 = i3 = getAction();
		boolean bO = canBrake( true );
		if ( isGrounded() ) {
			i2 = mapAction( getAction() );
		}
		switch ( i2 ) {
			case 0:
			case 10:
			case 11:
				if ( i1 != 0 ) {
					setFrame( 2, 14 );
					result = true;
				}
				break;
			case 2:
				// Speed bands in 1/256 units: below 2048 is walk (2), 2048 to 5631 is action 3,
				// and 5632 and up is action 4. Falling below or rising above a band swaps the
				// frame one step.
				if ( i1 < 2048 ) {
					result = true;
				}
				else {
					setFrame( 3, 14 );
				}
				break;
			case 3:
				if ( i1 < 5632 ) {
					if ( i1 >= 2048 || bO ) {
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
				if ( i1 < 5632 && !bO ) {
					setFrame( 3, 14 );
				}
				else {
					result = true;
				}
				break;
			case 6:
				if ( i1 < 512 && !bO ) {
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
			case 69:
				if ( i1 < speedCap ) {
					result = true;
				}
				break;
			case 82:
			case 95:
			case 108:
			case 121:
			case 134:
			case 147:
				return false;
			case 182:
				return false;
			case 239:
				result = true;
				break;
			case 240:
				if ( i1 != 0 ) {
					setFrame( 239, 10 );
					result = true;
				}
				break;
			default:
				break;
		}
		// If the switch changed the action through setFrame without allowing it, the check is
		// rerun against the new action. Each case chains to the speed band that fits i1.
		if ( !result && i3 != getAction() ) {
			return isActionAllowed( i1 );
		}
		return result;
	}

	private boolean isFacingTarget() {
		if ( regionIndex < 0 ) {
			return false;
		}
		int i3 = Actor.getSlotFlags( regionIndex, slotIndex );
		if ( ( i3 & 32768 ) != 0 ) {
			return true;
		}
		Actor.computeDelta( regionIndex, slotIndex );
		int i7 = Math.abs(
				Actor.xIS - Actor.xIE ) >> 8;
		int i9 = Math.abs(
				Actor.yIS - Actor.yIE ) >> 8;
		if ( ( Actor.getRegionFlags( regionIndex )
				& 0xf ) == 1
				&& ( Actor.getSlotFlags( regionIndex, slotIndex )
						& 0x1000 ) == 0 ) {
			if ( ( i3 & 0x400 ) == 0 ) {
				if ( resolveAction( 2 ) != 2 ) {
					return true;
				}
				return false;
			}
			if ( Actor.yIS > Actor.yIE && posX > ( Actor.xIS + Actor.xIE ) / 2
					|| Actor.yIS < Actor.yIE && posX < ( Actor.xIS + Actor.xIE ) / 2 ) {
				return false;
			}
			if ( i9 >= i7 / 2 ) {
				return true;
			}
			return false;
		}
		int i10;
		if ( ( i10 = GameBase.sinOrDist(
				GameBase.angle( i7, i9 ) ) ) >= 50 ) {
			return true;
		}
		return false;
	}

	private boolean isTargetNear() {
		int i2 = Actor.getSlotFlags( regionIndex, slotIndex );
		if ( ( i2 & 32768 ) != 0 ) {
			return true;
		}
		Actor.computeDelta( regionIndex, slotIndex );
		int i3;
		if ( ( i3 = GameBase.sinOrDist(
				GameBase.angle(
						Math.abs( Actor.xIS - Actor.xIE ) >> 8,
						Math.abs( Actor.yIS - Actor.yIE ) >> 8
				)
		) ) <= 40 || i3 >= 50 ) {
			return false;
		}
		return true;
	}

	private void tryAttack() {
		if ( getAction() == 13
				|| getAction() == 12
				|| getAction() == 199
				|| getAction() == 200 ) {
			return;
		}
		GameScreen.playSample( 1, 12, false );
		Actor arE2 = null;
		if ( hasActionFlag( 1 ) ) {
			arE2 = findNearestTarget( false, false );
			if ( arE2 != null ) {
				if ( arE2.kind != Integer.MIN_VALUE ) {
					setFrame( 200, 14 );
					return;
				}
			}
		}
		int i3;
		if ( ( i3 = getVelocityX() ) < 5632 ) {
			setFrame( 12, 14 );
		}
		else {
			setFrame( 13, 14 );
		}
	}

	private static boolean isSpecialAction( int i1 ) {
		if ( i1 != 199
				&& i1 != 201
				&& i1 != 202
				&& i1 != 203 ) {
			return false;
		}
		return true;
	}

	private void tryDodge() {
		if ( !isSpecialAction( getAction() )
				&& getAction() != 13 && getAction() != 12
				&& getAction() != 199
				&& getAction() != 200 ) {
			setFrame( 199, 14 );
			GameScreen.playSample( 1, 22, false );
		}
	}

	public final void setCooldown( int i1 ) {
		stats[ 30 ] = i1;
	}

	public final boolean canAct( boolean z ) {
		if ( isGrounded() ) {
			// On the ground the direction keys act relative to facingLeft. canBrake is the mirror
			// test, and a pending stats[30] cooldown counts as braking.
			if ( !facingLeft
					&& GameScreen.hasKey( 8776, true ) || facingLeft
							&& GameScreen.hasKey( 4242, true ) ) {
				return true;
			}
			return false;
		}
		return super.canAct( z );
	}

	public final boolean canBrake( boolean z ) {
		if ( stats[ 30 ] > 0 ) {
			return true;
		}
		if ( isGrounded() ) {
			if ( facingLeft
					&& GameScreen.hasKey( 8776, true ) || !facingLeft
							&& GameScreen.hasKey( 4242, true ) ) {
				return true;
			}
			return false;
		}
		return super.canBrake( z );
	}

	public final void realignSpeed() {
		int i1 = 512;
		if ( state == 2 ) {
			i1 = 384;
		}
		if ( ( Actor.getSlotFlags( regionIndex, slotIndex )
				& 0x4000 ) != 0 ) {
			i1 = 2560;
		}
		// Ramps get no slope push, so speed there changes only through the acceleration rules.
		if ( isOnRamp() ) {
			i1 = 0;
		}
		// project the push onto the slope of the current slot
		int i3 = i1;
		Actor.computeDelta( regionIndex, slotIndex );
		int i6;
		if ( Actor.yIS == Actor.yIE ) {
			i6 = 0;
		}
		else if ( Actor.xIS == Actor.xIE ) {
			if ( Actor.yIS < Actor.yIE ^ facingLeft ) {
				i3 = -i3;
			}
			i6 = i3;
		}
		else {
			int dx = Math.abs( Actor.xIS - Actor.xIE );
			int dy = Math.abs( Actor.yIS - Actor.yIE );
			// This projects the push i1 onto the slot incline as i1 * dy / length, using
			// 1/256-reduced deltas. For example, a push of 512 on a 3-4-5 slope gives 512 * 4 / 5
			// = 409.
			int i7 = i3 * ( dy >> 8 ) / ( Actor.distance( dx, dy ) >> 8 );
			switch ( Actor.getSlotDirection( regionIndex, slotIndex ) ) {
				case 1:
				case 3:
					if ( Actor.xIS < Actor.xIE ^ facingLeft ) {
						i7 = -i7;
					}
					i6 = i7;
					break;
				case 2:
				case 4:
					if ( Actor.xIS > Actor.xIE ^ facingLeft ) {
						i7 = -i7;
					}
					i6 = i7;
					break;
				default:
					i6 = i7;
					break;
			}
		}
		turnRate = i6;
	}

	public static int mapAction( int i1 ) {
		// This folds the slope-specific variants of an action back to its base action. The 17..24,
		// 26..33, 35..42 and 44..51 blocks are the eight slope steps of actions 2, 3, 4 and 6. The
		// 83..159 ramp blocks all fold to 4.
		if ( i1 >= 17 && i1 <= 24 ) {
			return 2;
		}
		if ( i1 >= 26 && i1 <= 33 ) {
			return 3;
		}
		if ( i1 >= 35 && i1 <= 42 ) {
			return 4;
		}
		if ( i1 >= 44 && i1 <= 51 ) {
			return 6;
		}
		if ( i1 >= 70 && i1 <= 77 ) {
			return 69;
		}
		if ( i1 >= 83 && i1 <= 94 ) {
			return 4;
		}
		if ( i1 >= 96 && i1 <= 107 ) {
			return 4;
		}
		if ( i1 >= 135 && i1 <= 146 ) {
			return 4;
		}
		if ( i1 >= 109 && i1 <= 120 ) {
			return 4;
		}
		if ( i1 >= 122 && i1 <= 133 ) {
			return 4;
		}
		if ( i1 >= 148 && i1 <= 159 ) {
			return 4;
		}
		return i1;
	}

	private void handleControls() {
		boolean left = GameScreen.hasKey( 2304, true );
		boolean right = GameScreen.hasKey( 128, true );
		boolean up = GameScreen.hasKey( 512, true );
		if ( getAction() < 0 ) {
			setFrame( 0, 0 );
		}
		if ( partner != null
				&& !partner.interact( this, false ) ) {
			partner = null;
		}
		int action = getAction();
		if ( GameScreen.hasKey( 16416, true ) && state != 19 ) {
			setCooldownLimit( 7680 );
		}
		int i5 = action;
		if ( isGrounded() ) {
			i5 = mapAction( getAction() );
		}
		PlayerUnit self = this;
		boolean handledA;
		jump: {
			if ( i5 == 0 || i5 == 2 || i5 == 3 || i5 == 4 || i5 == 6 || i5 == 69
					|| i5 == 10 || i5 == 11 || i5 == 160
					|| i5 == 240 || i5 == 239 ) {
				boolean grounded = self.isGrounded();
				boolean left2 = GameScreen.hasKey( 1028, false );
				boolean right2 = GameScreen.hasKey( 2, false );
				boolean up2 = GameScreen.hasKey( 8, false );
				if ( left2 || right2 || up2 ) {
					if ( grounded ) {
						Actor.currentRegion = Actor.getSlotFlags(
								self.regionIndex, self.slotIndex ) & 0xf;
						// Remembered here so tryMoveToTarget will not immediately reattach to the
						// slot being jumped from.
						lastTargetKey = ( self.regionIndex << 16 ) | self.slotIndex;
						if ( ( Actor.getRegionFlags( self.regionIndex ) & 4096 )
								!= 0 ) {
							handledA = false;
							break jump;
						}
						if ( ( Actor.getSlotFlags(
								self.regionIndex,
								self.slotIndex ) & 0x2000 ) != 0 ) {
							self.velX >>= 1;
						}
					}
					if ( grounded && ( Actor.getSlotFlags(
							self.regionIndex,
							self.slotIndex ) & 0x2000 ) == 0 ) {
						self.stats[ 4 ] = i5;
						int i16 = self.regionIndex;
						int i17 = self.slotIndex;
						boolean waterJump = hasActionFlag( 4 ) && self.isOnWater();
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
						if ( !waterJump ) {
							Actor.setupDirection(
									4096, i16, i17 );
							self.velX = Actor.result[ 0 ];
							self.velY = Actor.result[ 1 ];
						}
						self.stats[ 5 ] = left2 ? 1028 : ( right2 ? 2 : 8 );
						handledA = true;
					}
					else if ( i5 != 0
							&& i5 != 10
							&& i5 != 11 ) {
						self.setState( 16, 1537 );
						self.stats[ 4 ] = i5;
						self.velY = -6400;
						self.stats[ 5 ] = left2 ? 1028 : ( right2 ? 2 : 8 );
						if ( i5 == 4
								|| i5 == 6 ) {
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
						int i10 = ( ( self.flagsB & 0x1 ) == 0 ) ? 1 : 0;
						self.stats[ 5 ] = left2 ? 1028 : ( right2 ? 2 : 8 );
						if ( i10 != 0 && right2 || i10 == 0 && up2 ) {
							self.turnAround();
						}
						self.setState( 16, 1537 );
						self.velY = -6400;
						if ( left2 ) {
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
							if ( right2 ) {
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
				boolean idle = i5 == 0 || i5 == 2 || i5 == 10 || i5 == 11;
				if ( !idle || Actor.thrownItem.state != 0 && Actor.thrownItem.state != 3 ) {
					handledD = false;
				}
				else {
					Actor target = findNearestTarget( true, false );
					if ( !isGrounded() && target != null
							&& ( target.kind == 65542 || target.kind == 67 )
							&& Actor.result[ 0 ] <= 27306 ) {
						int i16 = ( target.flagsC & 0x80 ) != 0 ? 230 : 226;
						if ( Actor.result[ 0 ] <= 15360 ) {
							handleCombo( true );
							setState( 10, 1 );
							setFrame( i16, 128 );
						}
						else {
							Actor.player.attachTo( target, 4, i16 );
						}
						handledD = true;
					}
					else if ( target != null
							&& ( isGrounded()
									|| ( target.flagsA & 0x402000 ) != 0 )
							&& Math.abs( posY - target.posY ) > 5120 ) {
						if ( Actor.thrownItem.state == 0 ) {
							setFrame( 178, 257 );
							handledD = true;
						}
						else {
							handledD = false;
						}
					}
					else {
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
		int a2 = getAction();
		if ( ( a2 == 0 || a2 == 2 || a2 == 3 || a2 == 4 || a2 == 10 || a2 == 11 )
				&& ( left || right || up ) ) {
			stats[ 8 ] = left ? 2304 : ( right ? 128 : 512 );
			if ( canAct( true ) && a2 == 0 ) {
				turnAround();
			}
			if ( hasActionFlag( 8 ) ) {
				if ( a2 != 2 && a2 != 3 && a2 != 4 || getVelocityX() == 0 ) {
					setFrame( 15, 142 );
					stats[ 9 ] = 1;
					return;
				}
				setFrame( 6, 14 );
				return;
			}
			if ( a2 != 2 && a2 != 3 && a2 != 4 ) {
				setFrame( 15, 142 );
				return;
			}
		}
		switch ( a2 ) {
			case 9:
				setFrame( 0, 0 );
			// Action 9 falls through into the idle handling after resetting to frame 0.
			case 0:
			case 10:
			case 11:
				if ( isGrounded() && isTargetNear() ) {
					setFrame( resolveAction( 10 ), 256 );
				}
				else if ( !isGrounded() && a2 == 10 ) {
					if ( canAct( false ) ) {
						setFrame( 0, 0 );
					}
					if ( canBrake( false ) ) {
						setFrame( 2, 17 );
						break;
					}
				}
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
						setCooldownLimit( 7679 );
						turnCooldown = 22;
						stats[ 9 ] = 0;
					}
					setFrame( 6, 14 );
				}
				break;
			case 12:
			case 13:
			case 200:
				if ( hasLanded() ) {
					if ( a2 == 200 ) {
						turnAround();
					}
					setFrame( 0, 0 );
				}
				break;
			case 15:
				if ( !GameScreen.hasKey( stats[ 8 ], true ) ) {
					// check whether standing up is possible
					int i6 = getSubFrame();
					int i7 = velY;
					setFrame( 0, -1 );
					refreshAnim();
					// This is a probe: the code briefly switches to the standing frame and an
					// upward nudge, rechecks collisions, then restores the crouch frame, sub-frame
					// and velY. A ceiling (tileFlags row 1) keeps the crouch.
					velY = -256;
					resetPath();
					setFrame( 15, 128 );
					setSubFrame( i6 );
					refreshAnim();
					velY = i7;
					if ( tileFlags[ 1 ][ 0 ] != 0 && state == 0 ) {
						break;
					}
					setFrame( 0, 0 );
					if ( isGrounded() && subState == 2 ) {
						subState = 0;
					}
					break;
				}
				if ( hasLanded() && hasActionFlag( 8 ) ) {
					setFrame( 7, 14 );
					GameScreen.playSample( 1, 16, false );
				}
				break;
			case 69:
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
				Actor.thrownItem.stats[ 4 ] = 0;
				if ( !GameScreen.hasKey( 16416, true ) ) {
					int i1 = chooseWeapon();
					if ( i1 == -1 ) {
						setFrame( 197, 128 );
						break;
					}
					setFrame( 190 + Actor.getWeaponFrame( i1 ), 128 );
					break;
				}
				if ( hasLanded() ) {
					setFrame( 179, 0 );
				}
				break;
			case 179:
				Actor.thrownItem.stats[ 4 ]++;
				if ( !GameScreen.hasKey( 16416, true ) ) {
					int i1 = chooseWeapon();
					if ( i1 == -1 ) {
						setFrame( 198, 128 );
						break;
					}
					setFrame( 190 + Actor.getWeaponFrame( i1 ), 128 );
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
		if ( GameScreen.findRegion( this ) >= 0 ) {
			if ( Math.abs( getVelocityX() ) < 3840 ) {
				// Inside a region, slow horizontal speed decays 10% per tick. For example, 3000
				// becomes 2700. Region time also drains the fuel budget.
				int i1 = getVelocityX() * 90 / 100;
				setSpeed( isGrounded() ? Math.abs( i1 ) : i1, ( flagsB & 0x1 ) == 0 );
			}
			drainFuel();
			return;
		}
		stats[ 20 ] = 40000;
	}

	public final void turnAround() {
		flagsB ^= 0x1;
		facingLeft = !facingLeft;
		refreshAnim();
		if ( isGrounded() ) {
			realignSpeed();
			// In subState 2 the frame is reapplied for the new facing, then facingLeft is flipped
			// back. Only flagsB keeps the turn.
			if ( subState == 2 ) {
				applyAction( resolveAction( getAction() ) );
				refreshAnim();
				subState = 0;
				facingLeft = !facingLeft;
			}
		}
	}

	private void handleMove() {
		int region = Actor.getRegionFlags( regionIndex );
		if ( ( region & 8192 ) != 0 ) {
			setFrame( 6, 14 );
			setFacingLeft( velX < 0 );
			return;
		}
		handleControls();
	}

	public final boolean updatePosition() {
		int x = posX / 5120;
		int y = ( posY + 512 ) / 5120;
		if ( isGrounded() ) {
			if ( Actor.moveOnGrid( xI, yI, regionIndex, slotIndex, facingLeft, false ) ) {
				speed = Actor.getNextSpeed( regionIndex, slotIndex, speed, facingLeft );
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
				if ( regionIndex >= 0
						&& !Actor.isPassable(
								xI, yI, regionIndex, slotIndex ) ) {
					// walked off the end of the slot
					int subStateA = subState;
					setState( 16, 0 );
					stats[ 4 ] = 0;
					regionIndex = -1;
					Actor.currentRegion = -1;
					// Walking off a slot turns the unit to face its fall direction, unless
					// subState 2 locked facing.
					if ( velY > 0 && subStateA != 2 ) {
						if ( velX < 0 ) {
							flagsB |= 0x1;
						}
						else {
							flagsB &= ~0x1;
						}
					}
					if ( Actor.isWalkableTile( GameScreen.getTile( x, y ) ) ) {
						setState( 0, 0 );
						// If the tile below is walkable, the unit stays grounded and is snapped
						// one pixel above that tile row.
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
		if ( state == 7 ) {
			return true;
		}
		boolean bO = isBusy();
		if ( state == 0 ) {
			if ( tileFlags[ 2 ][ 0 ] == 0 && partner == null ) {
				setState( 16, 0 );
				int i2 = mapAction( getAction() );
				if ( i2 != 6 && i2 != 7 ) {
					setFrame( 9, 0 );
				}
				return true;
			}
			if ( hasActionFlag( 2 ) && ( getAction() == 2
					|| getAction() == 0 ) ) {
				byte[] below = tileFlags[ 2 ];
				// The low 4 bits of row 2 count the tiles under the unit. At least two are needed
				// to test the edge on the facing side for a ledge next to walkable ground.
				int count = below[ 0 ] & 0xf;
				if ( canBrake( false ) ) {
					count = 0;
				}
				// standing at a ledge
				if ( count >= 2 ) {
					byte b1;
					byte b2;
					boolean atLedge;
					if ( ( flagsB & 0x1 ) == 0 ) {
						b1 = below[ count ];
						b2 = below[ count - 1 ];
					}
					else {
						b1 = below[ 1 ];
						b2 = below[ 2 ];
					}
					if ( Actor.isLedgeTile( b1 )
							&& Actor.isWalkableTile( b2 ) ) {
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
		return bO;
	}

	public final int resolveAction( int baseAction ) {
		// Callers read Actor.result[0] as the flags to apply, as realign does. The value is set
		// before the early return so it is valid on every path.
		Actor.result[ 0 ] = flagsB;
		if ( regionIndex < 0 || slotIndex < 0 ) {
			return baseAction;
		}
		int action = mapAction( baseAction );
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
		boolean leftX = ( ( flagsB & 0x1 ) == 0 );
		int dirX = Math.abs( Actor.xIS - Actor.xIE ) >> 8;
		int dirY = Math.abs( Actor.yIS - Actor.yIE ) >> 8;
		int sgnResult = 2;
		int dir = Actor.getSlotDirection( regionIndex, slotIndex );
		if ( onRamp ) {
			// ramp frames follow the height along the ramp
			boolean steep = ( Actor.getSlotFlags( regionIndex, slotIndex ) & 0xf ) == 1;
			Actor.computeDelta( regionIndex, slotIndex );
			int rampDir = Actor.getSlotDirection( regionIndex, slotIndex );
			int height = Math.abs( Actor.yIS - Actor.yIE );
			int minY = Math.min( Actor.yIS, Actor.yIE );
			int maxY = Math.max( Actor.yIS, Actor.yIE );
			boolean rising = velY >= 0;
			boolean special = isOnSpecialTile();
			int frame = 0;
			switch ( rampDir ) {
				case 1:
				case 3:
					if ( steep ) {
						if ( rising ) {
							if ( !leftX ) {
								// Ramp frames index by height along the ramp: 6 or 5 frames across
								// the full height, measured from the low or high end depending on
								// direction of travel. For example, standing halfway up a rising
								// ramp gives base + 3 with 6 frames.
								frame = ( special ? 154 : 128 ) + Math.abs( posY - minY ) * 6 / height;
							}
							else {
								frame = ( special ? 148 : 122 ) + Math.abs( posY - minY ) * 5 / height;
							}
						}
						else if ( !leftX ) {
							frame = ( special ? 135 : 109 ) + Math.abs( posY - maxY ) * 6 / height;
						}
						else {
							frame = ( special ? 141 : 115 ) + Math.abs( posY - maxY ) * 5 / height;
						}
					}
					else if ( !leftX ) {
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
							if ( leftX ) {
								frame = ( special ? 154 : 128 ) + Math.abs( posY - minY ) * 6 / height;
							}
							else {
								frame = ( special ? 148 : 122 ) + Math.abs( posY - minY ) * 5 / height;
							}
						}
						else if ( leftX ) {
							frame = ( special ? 135 : 109 ) + Math.abs( posY - maxY ) * 6 / height;
						}
						else {
							frame = ( special ? 141 : 115 ) + Math.abs( posY - maxY ) * 5 / height;
						}
					}
					else if ( leftX ) {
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
		if ( dirX == 0 ) {
			sgnResult = 2;
			if ( dirCheck ) {
				sgnResult = 7;
			}
		}
		else {
			// pick the slope step from the incline
			if ( dirY <= dirX ) {
				sgnResult = 0;
			}
			else if ( dirY <= dirX << 1 ) {
				sgnResult = 1;
			}
			if ( sgnResult < 0 ) {
				sgnResult = 1 / 0;
			}
			switch ( dir ) {
				case 1:
				case 3:
					if ( dirCheck ) {
						sgnResult += 5;
					}
					// Slots with direction 1 or 3 mirror the step as 9 - step. The dirCheck flag
					// first shifts it into the upper half by adding 5.
					sgnResult = 9 - sgnResult;
					break;
				case 2:
				case 4:
					if ( dirCheck ) {
						sgnResult += 5;
					}
					break;
				default:
					break;
			}
		}
		if ( action != 10 && action != 11 ) {
			// Steps 0 and 9 map to the plain action. Any other step picks the variant as base +
			// step - 1, so action 2 at step 3 becomes frame 19.
			if ( sgnResult != 0 && sgnResult != 9 ) {
				if ( !leftX ) {
					sgnResult = 9 - sgnResult;
				}
				switch ( action ) {
					case 2:
						return sgnResult + 17 - 1;
					case 3:
						return sgnResult + 26 - 1;
					case 4:
					case 6:
						return sgnResult + ( action == 6 ? 44 : 35 ) - 1;
					case 69:
						return sgnResult + 70 - 1;
					default:
						return action;
				}
			}
			return action;
		}
		if ( leftX ) {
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
		if ( velY == 0 && velX == 0 ) {
			return false;
		}
		if ( state == 16
				&& velY < 0 && getAction() != 6
				&& Math.abs( velX ) < 1024 ) {
			return false;
		}
		int i9 = -1;
		int i10 = -1;
		boolean facingRight = ( ( flagsB & 0x1 ) == 0 );
		int xTemp = posX;
		int yTemp = posY;
		int i18 = Actor.currentRegion;
		search:
		for ( int i20 = 0; i20 < Actor.regionCount; i20++ ) {
			int regionFlags = Actor.getRegionFlags( i20 );
			if ( ( regionFlags & 0x4000 ) != 16384
					&& Actor.collide(
							xTemp, yTemp, Actor.regionBounds[ i20 ][ 2 ], Actor.regionBounds[ i20 ][ 3 ],
							Actor.regionBounds[ i20 ][ 4 ], Actor.regionBounds[ i20 ][ 5 ] ) ) {
				boolean oneWay = ( Actor.getRegionFlags( i20 ) & 0x800 ) != 0;
				boolean glitchFlag = ( Actor.getRegionFlags( i20 ) & 0x1000 ) != 0;
				// Regions flagged 0x1000 are only entered at mostly horizontal speeds of at least
				// 4505.
				if ( !glitchFlag || Math.abs( velX / 3 ) >= Math.abs( velY ) && Math.abs( velX ) >= 4505 ) {
					boolean snowRegion = ( regionFlags & 15 ) == 1;
					for ( int i25 = 0; i25 < Actor.regionBounds[ i20 ][ 1 ]; i25++ ) {
						int i26 = Actor.getSlotFlags( i20, i25 );
						if ( ( i26 & 0x8000 ) != 0 ) {
							continue;
						}
						if ( oneWay ) {
							Actor.computeDelta( i20, i25 );
							// One-way regions catch the unit only while it falls (velY > 0) and
							// its vertical extent crosses the slot's box. It lands at the slot
							// start height.
							if ( velY > 0 && Actor.lineHitsRect( posX,
									posY + bounds[ 1 ], posX,
									posY + bounds[ 3 ],
									Actor.xIS < Actor.xIE
											? Actor.xIS : Actor.xIE,
									Actor.yIS < Actor.yIE
											? Actor.yIS : Actor.yIE,
									Actor.xIS > Actor.xIE
											? Actor.xIS : Actor.xIE,
									Actor.yIS > Actor.yIE
											? Actor.yIS : Actor.yIE ) ) {
								Actor.result[ 0 ] = posX;
								Actor.result[ 1 ] = Actor.yIS;
								i9 = i20;
								i10 = i25;
								break;
							}
						}
						else {
							if ( ( i26 & 0x100 ) != 0 ) {
								switch ( Actor.getSlotDirection( i20, i25 ) ) {
									case 1:
									case 3: {
										int i34 = Math.abs( posX - Actor.xIS ) > Math.abs( posX - Actor.xIE ) ? Actor.xIS : Actor.xIE;
										if ( facingRight && posX > i34 ) {
											continue;
										}
										break;
									}
									case 2:
									case 4:
										if ( !facingRight ) {
											int i32 = Math.abs( posX - Actor.xIS ) > Math.abs( posX - Actor.xIE ) ? Actor.xIS : Actor.xIE;
											if ( posX < i32 ) {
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
							// lastTargetKey holds the region << 16 | slot the unit last jumped
							// from. This keeps the unit from snapping straight back onto that
							// slot, or onto a 0x200 slot of the same region. -1 disables the
							// check.
							if ( ( !snowRegion
									|| ( i26 & 0x1000 ) != 0
									|| i18 < 0
									|| ( Actor.getSlotFlags( i20, i25 ) & 0xf ) == i18
									|| lastTargetKey >> 16 != i20 )
									&& ( lastTargetKey < 0
											|| lastTargetKey != ( i20 << 16 | i25 )
													&& ( ( i26 & 0x200 ) == 0 || lastTargetKey >> 16 != i20 ) )
									&& Actor.moveTo(
											xTemp, yTemp, i20, i25, velX, velY ) ) {
								i9 = i20;
								i10 = i25;
								break;
							}
						}
					}
					if ( i9 >= 0 ) {
						break search;
					}
				}
			}
		}
		if ( i9 >= 0 ) {
			int i20 = state;
			Actor.currentRegion = -1;
			regionIndex = i9;
			slotIndex = i10;
			posX = Actor.result[ 0 ];
			posY = Actor.result[ 1 ];
			facingLeft = ( ( flagsB & 0x1 ) == 0 );
			faceToward( regionIndex,
					slotIndex,
					velX, velY, ( ( flagsB & 0x1 ) == 0 ) );
			speed = Actor.result[ 0 ];
			realignSpeed();
			// facingLeft is flipped once if slot 0 runs right to left, and again if the landed
			// slot runs opposite to slot 0. The result is facing relative to that slot's own
			// direction.
			Actor.computeDelta( i9, 0 );
			if ( Actor.xIS > Actor.xIE ) {
				facingLeft = !facingLeft;
			}
			boolean i21 = Actor.xIS > Actor.xIE;
			Actor.computeDelta( i9, i10 );
			if ( i21 != ( Actor.xIS > Actor.xIE ) ) {
				facingLeft = !facingLeft;
			}
			boolean bO3 = false;
			if ( ( Actor.getRegionFlags( regionIndex )
					& 8192 ) != 0 ) {
				facingLeft = isSlopeAhead( regionIndex, slotIndex );
				bO3 = true;
			}
			if ( isFacingTarget() ) {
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
				if ( i20 == 16 && !isFacingTarget()
						&& !bO3 ) {
					handleArrival();
				}
			}
			xI = posX;
			yI = posY;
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

	private boolean setAnimationFrame( int i2, boolean z3 ) {
		if ( i2 < 0 ) {
			i2 = -i2;
		}
		if ( mapAction( getAction() ) == 6 ) {
			return false;
		}
		if ( i2 >= 5632 ) {
			setFrame( 4, 14 );
		}
		else if ( i2 >= 2048 ) {
			setFrame( 3, 14 );
		}
		else if ( i2 >= 512 ) {
			setFrame( 2, 14 );
		}
		else {
			if ( !z3 ) {
				return false;
			}
			setFrame( 0, 0 );
		}
		return true;
	}

	private void handleArrival() {
		int velocity = getVelocityX();
		setFrame( mapAction( getAction() ), 0 );
		Actor.currentRegion = -1;
		refreshAnim();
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
		if ( hasActionFlag( 2 ) && ( getAction() == 9
				|| getAction() == 8 ) ) {
			setFrame( 4, 14 );
			setAnimationFrame( velocity, true );
			return;
		}
		if ( ( getAction() == 8 || getAction() == 3
				|| getAction() == 4
				|| getAction() == 2
				|| getAction() == 69
				|| getAction() == 10 || getAction() == 11 )
				&& setAnimationFrame( velocity, false ) ) {
			return;
		}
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

	private void setCooldownLimit( int i2 ) {
		if ( !hasActionFlag( 2 ) ) {
			return;
		}
		if ( i2 > speedCap ) {
			speedCap = i2;
		}
		stats[ 15 ]--;
		// Each boost costs 1 from stats[15]. Running out during a full 7680 boost cancels it and
		// clears hasWon without changing speed.
		if ( stats[ 15 ] <= 0 && i2 == 7680 ) {
			GameScreen.hasWon = false;
			stats[ 15 ] = 0;
			return;
		}
		int i3;
		if ( isGrounded() ) {
			i3 = speed;
		}
		else {
			i3 = velX;
		}
		if ( GameScreen.hitX == 0
				&& !GameScreen.hasWon ) {
			GameScreen.hitY = 0;
			GameScreen.hitX = posX;
			GameScreen.hasWon = true;
		}
		// The boost only raises speed: a current speed below i2 is replaced by i2 in the facing
		// direction. Ground keeps speed unsigned and air keeps a signed velX.
		if ( Math.abs( i3 ) < i2 ) {
			if ( ( flagsB & 0x1 ) == 0 ) {
				i3 = i2;
			}
			else {
				i3 = -i2;
			}
		}
		if ( isGrounded() ) {
			speed = Math.abs( i3 );
		}
		else {
			velX = i3;
		}
		if ( GameScreen.hasKey( 16416, false ) ) {
			Actor.spawn(
					1073741824, 3, 136, posX >> 8, posY >> 8, 30, flagsB );
			GameScreen.playSample( 1, 16, false );
		}
		// This starts a 30-tick window. When it runs out in render, setWaiting(true) starts the
		// three-step afterimage countdown.
		cooldown = 30;
	}

	public final void copyPositionFrom() {
		// This shifts the three five-value records down one slot, so index 0 is always the oldest
		// and index 2 the newest. The newest record is then rewritten from the current position,
		// action, sub-frame and flags.
		for ( int i1 = 0; i1 < 2; i1++ ) {
			history[ i1 * 5 ] = history[ 5 * ( i1 + 1 ) ];
			history[ i1 * 5 + 1 ] = history[ 5 * ( i1 + 1 ) + 1 ];
			history[ i1 * 5 + 2 ] = history[ 5 * ( i1 + 1 ) + 2 ];
			history[ i1 * 5 + 3 ] = history[ 5 * ( i1 + 1 ) + 3 ];
			history[ i1 * 5 + 4 ] = history[ 5 * ( i1 + 1 ) + 4 ];
		}
		history[ 10 ] = posX;
		history[ 11 ] = posY;
		history[ 12 ] = getAction();
		history[ 13 ] = getSubFrame();
		history[ 14 ] = flagsB;
	}

	private boolean isOnSpecialTileCooldown() {
		// Active while waiting is set or the boost window still has ticks.
		if ( !waiting && cooldown <= 0 ) {
			return false;
		}
		return true;
	}

	public final void setWaiting( boolean z ) {
		if ( z ) {
			timerActive = true;
			return;
		}
		timerActive = false;
		waiting = false;
		cooldown = 0;
	}

	public final void dropToFloor( int i1, boolean boolean1 ) {
		int i3 = getAction();
		posY -= 5120;
		setState( 16, 0 );
		setFrame( 9, 0 );
		velY = 20480;
		// This runs physics ticks until the unit leaves state 16 or stops falling, then restores
		// the action it had.
		while ( state == 16
				&& velY > 0 ) {
			tick();
			actorUpdate();
		}
		setFrame( i3, 0 );
	}

	final void lockInput() {
		stats[ 10 ] = 1;
	}

	final void unlockInput() {
		stats[ 10 ] = 0;
	}

	static void setPlayerFromSlot(
			int i2 ) {
		Actor.player.posX = GameScreen.itemList[ i2 ].posX;
		Actor.player.posY = GameScreen.itemList[ i2 ].posY;
	}

	final void startHeldAction(
			Actor held, int heldFlags ) {
		if ( GameScreen.isCheatActive( 4 )
				|| suspended ) {
			return;
		}
		if ( partner != null && partner.kind == 45 ) {
			partner.setFrame( 2, 0 );
			partner.state = 8;
			clearTarget();
			Actor.player.partner = null;
		}
		if ( stats[ 25 ] > 0 && ( held.kind == 65542
				|| held.kind == 67 ) ) {
			held.startHeldAction(
					Actor.player, 0 );
			return;
		}
		if ( state == 20 ) return;
		if ( heldFlags == 5 ) {
			killSelf();
			return;
		}
		if ( stats[ 17 ] > 0 ) return;
		if ( heldFlags != 6 ) {
			stats[ 17 ] = 50;
		}
		if ( heldFlags != 6 ) {
			if ( !spawnBurstAt( posX, posY, 0 ) ) {
				stats[ 18 ] = 1;
				stats[ 17 ] = 0;
				if ( checkHeldFall() ) {
					return;
				}
			}
			// This moves stats[22] a quarter of the way toward 2000 on each hit. For example, 5000
			// becomes 4250.
			stats[ 22 ] -= ( stats[ 22 ]
					- 2000 ) >> 2;
		}
		if ( heldFlags != 3 ) {
			if ( Math.abs( getVelocityX() ) < 3072 ) {
				setSpeed( 3072, false );
			}
			else {
				setSpeed( 3072, true );
			}
		}
		setFrame( 79, 142 );
		velY = -3072;
		setState( 19, 0 );
	}

	final boolean checkHeldFall() {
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
			int i2, int i3, int i4 ) {
		// A pending shield (stats[24] == 1) absorbs the hit and is consumed. A zero stats[13] with
		// no explicit count means nothing drops, and the caller treats false as unprotected.
		if ( stats[ 24 ] == 1 && i4 <= 0 ) {
			stats[ 24 ] = 0;
			return true;
		}
		if ( stats[ 13 ] == 0 && i4 <= 0 ) {
			return false;
		}
		if ( stats[ 13 ] > 0 ) {
			GameScreen.playSample( 1, 19, false );
		}
		int i5;
		if ( i4 <= 0 ) {
			i5 = stats[ 13 ];
		}
		else {
			i5 = i4;
		}
		int i6 = 18;
		// Pieces come in rings of up to 18. The ring count rounds up only when more than 5 are
		// left over and is clamped to 1..3. For example, 40 pieces give 40/18 = 2 with remainder
		// 4, so 2 rings. 42 pieces give 2 with remainder 6, so 3 rings.
		int i7 = i5 / 18;
		if ( i5 % 18 > 5 ) {
			i7++;
		}
		// Guarantees at least one ring even when fewer than 18 pieces are requested.
		if ( i7 == 0 ) {
			i7 = 1;
		}
		if ( i7 > 3 ) {
			i7 = 3;
		}
		int i8 = 10;
		// up to three rings of pieces spread around the point
		for ( int i9 = 0; i9 < i7; i9++ ) {
			// Each later ring gets a larger radius multiplier: 10, then 14, then 22.
			i8 += i9 * 4;
			if ( i5 < i6 ) {
				i6 = i5;
			}
			for ( int i10 = 0; i10 < i6; i10++ ) {
				short[] pieceData = new short[ 3 ];
				pieceData[ 0 ] = 0;
				pieceData[ 1 ] = 8;
				pieceData[ 2 ] = 10;
				// This spaces pieces 20 degrees apart and scales the angle by 256/360. Piece 9
				// gives 180 * 256 / 360 = 128.
				int i11 = ( i10 * 20 << 8 ) / 360;
				int i12 = i8
						* GameBase.cos(
								i11 );
				int i13 = i8
						* GameBase.sin(
								i11 );
				int i14;
				if ( i4 <= 0 ) {
					i14 = i3 - 5120;
				}
				else {
					i14 = i3;
				}
				Actor piece = new Actor(
						65543, 6,
						i2 >> 8, i14 >> 8, pieceData );
				piece.stats[ 2 ] = 1;
				piece.flagsC = 123;
				piece.flagsB |= 0x40000000;
				piece.velX = i12;
				// A single ring throws its pieces upward by negating the sine. Multi-ring bursts
				// keep the sign as computed.
				if ( i7 == 1 ) {
					piece.velY = -i13;
				}
				else {
					piece.velY = i13;
				}
				piece.activate();
			}
			i5 -= i6;
		}
		if ( i4 <= 0 ) {
			stats[ 13 ] = 0;
		}
		return true;
	}

	final void render() {
		if ( ( flagsB & 0x800000 ) != 0 ) {
			return;
		}
		if ( hasActionFlag( 2 ) ) {
			if ( stats[ 25 ] > 0 ) {
				PlayerUnit lj = this;
				animation.setMode( 0 );
				int i3 = AudioTileManager.getScrollX( 1 );
				int i4 = AudioTileManager.getScrollY( 1 );
				int i5 = lj.countdown;
				// The blend runs from 102 toward 255 across the recorded frames, with a midpoint
				// copy between each pair. With countdown 3 the loop draws i9 = 0 and 1 at blends
				// 102, 132, 163 and 193. With countdown 2 only i9 = 1 is drawn, and with countdown
				// 1 nothing is.
				for ( int i9 = 3 - i5; i9 < 2; i9++ ) {
					int i10 = i9 + 1;
					int i11 = GameScreen.frameCount
							% GameScreen.sprites[ 39 ]
									.getFrameCount( lj.history[ i9 * 5 + 2 ] );
					if ( lj.history[ i9 * 5 + 2 ] == 81 ) {
						i11 = lj.history[ i9 * 5 + 3 ];
					}
					GameScreen.sprites[ 39 ]
							.setBlend(
									GameScreen.sprites[ 39 ].getBlend(),
									102 + ( ( ( i9 << 1 ) * 153 ) / ( ( i5 << 1 ) - 1 ) ) );
					GameScreen.sprites[ 39 ].drawFrame(
							GameBase.graphics,
							lj.history[ i9 * 5 + 2 ],
							i11, ( lj.history[ i9 * 5 ] >> 8 ) - i3,
							( lj.history[ i9 * 5 + 1 ] >> 8 ) - i4,
							lj.history[ i9 * 5 + 4 ], 0, 0 );
					GameScreen.sprites[ 39 ]
							.setBlend(
									GameScreen.sprites[ 39 ].getBlend(),
									102 + ( ( ( ( i9 << 1 ) + 1 ) * 153 ) / ( ( i5 << 1 ) - 1 ) ) );
					GameScreen.sprites[ 39 ]
							.drawFrame( GameBase.graphics, lj.history[ i9 * 5 + 2 ],
									i11, ( ( lj.history[ i9 * 5 ] + lj.history[ i10 * 5 ] ) / 2 >> 8 ) - i3, ( ( lj.history[ i9 * 5 + 1 ] + lj.history[ i10 * 5 + 1 ] ) / 2 >> 8 ) - i4, lj.history[ i9 * 5 + 4 ], 0, 0 );
					GameScreen.sprites[ 39 ].setBlend(
							GameScreen.sprites[ 39 ].getBlend(), 255 );
				}
			}
			else {
				animation.setMode( 0 );
			}
		}
		if ( ( stats[ 17 ] % 2 ) == 0 ) {
			if ( hasActionFlag( 2 ) ) {
				PlayerUnit lj = Actor.player;
				if ( lj.cooldown > 0 ) {
					lj.cooldown--;
					if ( lj.cooldown <= 0 ) {
						lj.setWaiting( true );
						lj.cooldown = 0;
					}
				}
				if ( lj.timerActive ) {
					lj.countdown--;
					if ( lj.countdown <= 0 ) {
						lj.waiting = false;
						lj.countdown = 3;
						lj.timerActive = false;
					}
				}
				// afterimages
				if ( lj.isOnSpecialTileCooldown() ) {
					int i3 = AudioTileManager.getScrollX( 1 );
					int i4 = AudioTileManager.getScrollY( 1 );
					int i5 = lj.countdown;
					// This is the same afterimage scheme with a base of 51. With countdown 3 the
					// four copies get blends 51, 81, 112 and 142.
					for ( int i9 = 3 - i5; i9 < 2; i9++ ) {
						int i10 = i9 + 1;
						lj.animation.setBlend(
								lj.animation.getBlend(),
								51 + ( ( ( i9 << 1 ) * 153 ) / ( ( i5 << 1 ) - 1 ) ) );
						lj.animation.drawFrame(
								GameBase.graphics, lj.history[ i9 * 5 + 2 ],
								lj.history[ i9 * 5 + 3 ],
								( lj.history[ i9 * 5 ] >> 8 ) - i3,
								( lj.history[ i9 * 5 + 1 ] >> 8 ) - i4,
								lj.history[ i9 * 5 + 4 ], 0, 0 );
						lj.animation.setBlend(
								lj.animation.getBlend(), 51 + ( ( ( ( i9 << 1 ) + 1 ) * 153 ) / ( ( i5 << 1 ) - 1 ) ) );
						lj.animation.drawFrame(
								GameBase.graphics, lj.history[ i9 * 5 + 2 ],
								lj.history[ i9 * 5 + 3 ],
								( ( lj.history[ i9 * 5 ] + lj.history[ i10 * 5 ] ) / 2 >> 8 ) - i3,
								( ( lj.history[ i9 * 5 + 1 ] + lj.history[ i10 * 5 + 1 ] ) / 2 >> 8 ) - i4, lj.history[ i9 * 5 + 4 ], 0, 0 );
					}
					lj.animation.setBlend(
							lj.animation.getBlend(), 255 );
				}
			}
			super.render();
			if ( stats[ 25 ] > 0 ) {
				PlayerUnit lj = this;
				GameScreen.sprites[ 39 ]
						.drawFrame(
								GameBase.graphics,
								lj.getAction(),
								lj.getSubFrame(),
								( lj.posX >> 8 ) - GameScreen.cameraX,
								( lj.posY >> 8 ) - GameScreen.cameraY,
								lj.flagsB, 0, 0 );
			}
			if ( hasActionFlag( 2 ) && isOnSpecialTileCooldown() && GameScreen
					.hasKey( 16416, true ) && getAction() != 166 ) {
				PlayerUnit lj = Actor.player;
				GameScreen.sprites[ 2 ].setBlend(
						0, 179 );
				GameScreen.sprites[ 2 ]
						.setMode( 0 );
				GameScreen.sprites[ 2 ]
						.drawFrame( GameBase.graphics,
								lj.getAction(),
								GameScreen.frameCount
										% lj.animation.getFrameCount( lj.getAction() ),
								( lj.posX >> 8 ) - GameScreen.cameraX,
								( lj.posY >> 8 ) - GameScreen.cameraY,
								lj.flagsB, 0, 0 );
				GameScreen.sprites[ 3 ]
						.drawFrame( GameBase.graphics,
								lj.getAction(),
								GameScreen.frameCount
										% lj.animation.getFrameCount( lj.getAction() ),
								( lj.posX >> 8 ) - GameScreen.cameraX,
								( lj.posY >> 8 ) - GameScreen.cameraY, lj.flagsB, 0, 0 );
			}
			if ( stats[ 24 ] == 1 ) {
				PlayerUnit lj = Actor.player;
				int i3 = GameScreen.frameCount
						% GameScreen.sprites[ 29 ]
								.getFrameCount( lj.getAction() );
				if ( lj.getAction() == 81 ) {
					i3 = lj.getSubFrame();
				}
				GameScreen.sprites[ 29 ].drawFrame(
						GameBase.graphics, lj.getAction(), i3,
						( lj.posX >> 8 ) - GameScreen.cameraX,
						( lj.posY >> 8 ) - GameScreen.cameraY, lj.flagsB, 0, 0 );
			}
		}
	}

	public final void attachTo(
			Actor arE2, int i3, int i4 ) {
		switch ( i3 ) {
			case 1:
				Actor.player.handleArrival();
				partner = arE2;
				if ( arE2.kind == 47 ) {
					posY = arE2.bounds[ 1 ] - 256;
				}
				else {
					posY = arE2.posY
							+ arE2.bounds[ 1 ] - 256;
				}
				if ( state == 19 ) {
					setFrame( 0, 0 );
				}
				setState( 3, 0 );
				velY = 0;
				return;
			case 4: {
				setState( 11, i4 );
				PlayerUnit lj = this;
				// All three history records are filled with the current pose, so the first
				// afterimages draw on top of the unit instead of at stale positions.
				for ( int i6 = 0; i6 < 3; i6++ ) {
					lj.history[ i6 * 5 ] = lj.posX;
					lj.history[ i6 * 5 + 1 ] = lj.posY;
					lj.history[ i6 * 5 + 2 ] = lj.getAction();
					lj.history[ i6 * 5 + 3 ] = lj.getSubFrame();
					lj.history[ i6 * 5 + 4 ] = lj.flagsB;
				}
				lj.waiting = true;
				lj.countdown = 3;
				setFrame( 233, 0 );
				setSpeed( 1, true );
				attackTarget = arE2;
				break;
			}
			default:
				break;
		}
	}

	public static void setPending(
			int i2, int i3 ) {
		pendingIndex = i2;
		pendingCount = -1;
	}

	public static void clearTarget() {
		pendingIndex = 0;
		pendingCount = 0;
	}

	final void clampToBounds() {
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
		if ( GameScreen.activeSprite != null
				&& GameScreen.activeSprite.state == 1 ) {
			GameScreen.activeSprite.applyState( this );
		}
	}

	private void drainFuel() {
		if ( GameScreen.debugOn ) {
			return;
		}
		if ( Actor.hazard != null
				&& Actor.hazard.kind == 65539
				&& ( Actor.hazard.state >= 35
						|| Actor.hazard.state == 12 ) ) {
			return;
		}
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
		int thrownAngle = ( ( flagsB
				& 0x1 ) == 0 )
						? 0 : GameBase.defaultAngle;
		if ( targetUnit != null ) {
			int i3 = Actor.distance( posX
					- targetUnit.posX, posY
							- targetUnit.posY );
			// too close to throw
			if ( i3 <= 15360 ) {
				return -1;
			}
			thrownAngle = GameBase.angle(
					targetUnit.posX
							- posX, posY
									- targetUnit.posY );
		}
		int charge = Actor.thrownItem.stats[ 4 ];
		// Throw speed is 14336 plus 768 per charge tick, with charge capped at 6. Full charge
		// gives 14336 + 4608 = 18944.
		if ( charge > 6 ) {
			charge = 6;
		}
		Actor.thrownItem.setFrame( 0 + Actor.getWeaponFrame( thrownAngle ), 0 );
		int i4 = 14336 + charge
				* 768;
		Actor.thrownItem.flagsB &= ~1;
		Actor.thrownItem.flagsB |= ( flagsB & 0x1 );
		Actor.thrownItem.velX = i4
				* GameBase.cos( thrownAngle ) >> 8;
		Actor.thrownItem.velY = -i4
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
			boolean z, boolean boolean1 ) {
		Actor nearest = null;
		// Search radius is 40960, which is 160 pixels. Actor.result[0] ends with the chosen
		// distance, or 40960 if none is found. z = false searches behind the unit. boolean1
		// switches from targets at or above to targets at least 2 pixels below.
		int i5 = 40960;
		Actor.result[ 0 ] = 40960;
		boolean bO8 = ( ( flagsB
				& 0x1 ) == 0 );
		if ( !z ) {
			bO8 = !bO8;
		}
		for ( int i7 = 0; i7 < GameScreen.activeCount; i7++ ) {
			Actor candidate = GameScreen.activeActors[ i7 ];
			if ( ( candidate.flagsA & 262144 ) != 0 ) {
				if ( boolean1 ? ( candidate.posY - posY >= 512 )
						: ( candidate.posY - posY <= 1280 ) ) {
					if ( bO8 ? candidate.posX >= posX
							: candidate.posX <= posX ) {
						int i10 = Actor.distance(
								posX - candidate.posX,
								posY - candidate.posY );
						if ( i10 > 40960 ) {
							continue;
						}
						if ( nearest != null && !( i10 < i5 ) ) {
							continue;
						}
						i5 = i10;
						nearest = candidate;
						Actor.result[ 0 ] = i10;
					}
				}
			}
		}
		return nearest;
	}

	private void handleCombo( boolean z ) {
		if ( z ) {
			lastShotTick = 0;
			recentlyShot = false;
			return;
		}
		if ( GameScreen.hasKey(
				16416, false ) ) {
			// A press within 6 frames of the previous one counts as a chain. A press in the 3
			// frames after lastShotTick also counts. Any other key resets the timer.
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
		boolean bO1 = false;
		boolean bO2 = recentlyShot;
		if ( !recentlyShot && !( GameScreen.frameCount
				- lastShotTick >= 3 ) ) {
			bO2 = true;
		}
		switch ( getAction() ) {
			case 226:
				setSpeed( 512, true );
				stats[ 27 ] = 2;
				if ( hasLanded() ) {
					if ( bO2 ) {
						setFrame( 227, 0 );
						break;
					}
					bO1 = true;
				}
				break;
			case 227:
				setSpeed( 512, true );
				stats[ 27 ] = 2;
				if ( hasLanded() ) {
					if ( bO2 ) {
						if ( findNearestTarget( true, false ) != null
								&& GameBase.random() % 2 == 0 ) {
							setFrame( 229, 0 );
							break;
						}
						setFrame( 228, 0 );
						break;
					}
					bO1 = true;
				}
				break;
			case 228:
			case 229:
				setSpeed( 512, true );
				stats[ 27 ] = 5;
				if ( hasLanded() ) {
					bO1 = true;
				}
				break;
			case 230:
				if ( hasLanded() ) {
					previousState = 0;
					previousSubState = 0;
					if ( bO2 ) {
						setFrame( 231, 128 );
						break;
					}
					bO1 = true;
				}
				break;
			case 231:
				if ( hasLanded() ) {
					previousState = 0;
					previousSubState = 0;
					if ( bO2 ) {
						setFrame( 232, 128 );
						break;
					}
					bO1 = true;
				}
				break;
			case 232:
				if ( hasLanded() ) {
					previousState = 0;
					previousSubState = 0;
					bO1 = true;
				}
				break;
			default:
				break;
		}
		if ( bO1 ) {
			lastShotTick = 0;
			recentlyShot = false;
		}
		if ( bO1 ) {
			// Combos end by restoring the state saved in setState. Grapple state 11 is not
			// restored and falls back to 0.
			if ( previousState == 11 ) {
				previousState = 0;
				previousSubState = 0;
			}
			setState( previousState, previousSubState );
			setFrame( 0, 0 );
		}
	}

	private void handleGrapple() {
		switch ( getAction() ) {
			case 233:
				if ( velX != 0 ) {
					// The add and subtract cancel, so posX is unchanged while the reach test runs
					// against the target's near edge within 20 pixels.
					posX += velX;
					posX -= velX;
					int i2 = attackTarget.posX;
					if ( velX > 0 ) {
						i2 += attackTarget.bounds[ 0 ];
					}
					else {
						i2 += attackTarget.bounds[ 2 ];
					}
					boolean bO2 = reachedTarget( i2, posY, 20 << 8 );
					if ( bO2 ) {
						posX = i2;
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
				// subState carries the combo frame passed as i4 to attachTo, so the combo starts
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
