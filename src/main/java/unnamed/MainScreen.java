/*
 * Routes every frame to one of two screens: screenState 0 drives GameFlow and 1 drives
 * LevelScreen, with update doing input and logic and render drawing the same screen. onStateChange
 * handles lifecycle codes: 0 builds the screens, 1 stops sound and may open the in-game menu, 5
 * restarts timing and music, and 3, when not subscribed, stops playback and saves. When
 * BloonsMIDlet.subscribed is set, update and render run a subscription check instead: update
 * starts a network task, onData records the reply, and a later update picks the invalid or
 * launching screen. Music goes through one static SoundControl.
 */
package unnamed;

import game.BloonsMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MainScreen extends AppCanvas {

	private static SoundControl soundPlayer;
	public static int screenWidth = 176;
	public static int screenHeight = 204;
	/**
	 * Computed once at class initialization, 176 >> 1 = 88 and 204 >> 1 = 102; later changes to
	 * the size fields don't update them.
	 */
	public static int centerX = screenWidth >> 1;
	public static int centerY = screenHeight >> 1;
	/**
	 * Anchors are MIDP Graphics flag sums: TOP 16 plus HCENTER 1 gives 17, plus LEFT 4 gives 20,
	 * plus RIGHT 8 gives 24; BOTTOM 32 gives 33, 36 and 40 the same way.
	 */
	public static int anchorTopCenter = 17;
	public static int anchorTopLeft = 20;
	public static int anchorTopRight = 24;
	public static int anchorBottomLeft = 36;
	public static int anchorBottomRight = 40;
	public static int anchorBottomCenter = 33;
	/**
	 * 0 routes update and render to gameBoard, 1 to gameController; any other value updates and
	 * draws neither.
	 */
	public byte screenState = 0;
	public GameFlow gameBoard;
	public LevelScreen gameController;
	public BloonsMIDlet bloonsMidlet;
	public static boolean soundEnabled = false;
	private static boolean soundPlaying = false;
	private static int currentTrack;
	private static int musicVolume;
	/**
	 * 1 while validating, 2 when the reply was not accepted, 3 when it was; render shows one
	 * message per value.
	 */
	private static int subscriptionState = 1;
	public boolean clearBackground = true;
	public String subscriptionUrl;
	private static boolean subscribed = false;
	/**
	 * 0 before the request, 1 while it is in flight, 2 once onData has run.
	 */
	private int networkState = 0;

	public MainScreen(BloonsMIDlet midlet) {
		super(midlet);
		// Done before the MIDlet is stored, so nothing in it can reach bloonsMidlet.
		this.requestPlaybackInit();
		this.bloonsMidlet = midlet;
		this.networkState = 0;
	}

	/**
	 * Handles codes 0, 1, 2, 3 and 5; every code, handled or not, ends by passing to the
	 * superclass.
	 */
	public final void onStateChange(int state) {
		if (state == 0) {
			// Creating an instance makes GameState's static fields initialize on the first call;
			// later calls leave their current values as they are.
			new GameState();
			setFastMode();
			setSlowMode();
			// With a level screen active, the board is rebuilt and fully loaded, its list widgets
			// ensured, and a new LevelScreen built; otherwise only a fresh GameFlow is made.
			if (screenState != 0) {
				gameBoard = new GameFlow(this);
				// Ten load steps are run up front so everything is loaded before the first paint.
				for (int i = 0; i < 10; i++) {
					gameBoard.loadNextStep();
				}
				if (gameBoard.levelSelect == null) {
					gameBoard.levelSelect = new BlinkingIcon(gameBoard.display);
				}
				if (gameBoard.slideMenu == null) {
					gameBoard.slideMenu = new ScrollList(gameBoard.display);
				}

				loadStringTable(9216);
				gameController = new LevelScreen(this, 5133);

			} else {
				gameBoard = new GameFlow(this);
			}
		} else if (state == 1) {
			if (screenState == 1) {
				GameState.keyHeld = false;
				// A charge in progress is cancelled and its power reset to minPower, so no partial
				// charge survives the interruption.
				if ((gameController != null) && (gameController.mainSprite != null) && (gameController.mainSprite.charging)) {
					gameController.mainSprite.charging = false;
					gameController.mainSprite.pulsePower = gameController.mainSprite.minPower;
				}

				// The in-game menu opens only during normal play: not on game over, the title, an
				// intro step, level complete, or when a menu is already open.
				if ((!GameState.gameOver)
						&& (!GameState.showingTitle) && (GameState.introStep == 0)
						&& (!GameState.levelComplete)
						&& (!GameState.inMenu) && (!GameState.introRunning)) {
					stopSound();
					GameState.inMenu = true;
					gameController.slideProgress = 0;
					gameController.canvas.gameBoard.selection = 0x27;
				}
			}
			System.currentTimeMillis();
			// Null-checked because loadSounds creates the player and may not have run yet.
			if (soundPlayer != null) {
				soundPlayer.stopPlayback();
				soundPlayer.setEnabled(false);
			}
		} else if (state == 2) {
		} else if (state == 5) {
			// Restarts gameBoard.timer when the board is in state 1 or 3, so time measured from it
			// begins again now.
			if ((screenState == 0)
					&& ((gameBoard.state == 1) || (gameBoard.state == 3))) {
				gameBoard.timer = System.currentTimeMillis();
			}

			// Music resumes only if it was playing, the stored track is neither 1 nor 2, and no
			// menu is open.
			if ((soundPlaying) && (currentTrack != 1) && (currentTrack != 2) && (!GameState.inMenu)) {
				playSound(currentTrack);
			}
		} else if ((state == 3) &&
				(!BloonsMIDlet.subscribed)) {
			// soundPlayer is used here without a null check, so state 3 assumes loadSounds
			// already ran.
			soundPlayer.stopPlayback();
			if ((gameBoard != null) && (gameBoard.textEntry != null) && (!BloonsMIDlet.subscribed)) {
				gameBoard.textEntry.saveEntries();
			}

		}

		super.onStateChange(state);
	}

	/**
	 * Runs once per frame: reads keys, advances the active screen's logic, then steps animFrame.
	 * During the subscription check only keys 29 and 3 count, and only on the invalid screen,
	 * where they exit.
	 */
	public final void update() {
		swapKeyStates();
		int keyPressed = 0;
		GameState.selectHeld = false;
		if (BloonsMIDlet.subscribed) {
			if ((subscriptionState != 2)) {
			} else if ((isKeyPressed((byte) 29))
					|| (isKeyPressed((byte) 3))) {
				exitGame();
			}
		} else {
			if (screenState == 0) {
				gameBoard.handleInput();
			} else if (screenState == 1) {
				// Key 16 skips to the next level only with cheats on and no intro running. The
				// tests below run in a fixed order and the first hit wins, so at most one key per
				// frame reaches the level.
				if ((isKeyPressed((byte) 16)) && (!GameState.introRunning) && (GameState.cheatsEnabled)) {
					gameController.advanceLevel();
				} else if (isKeyPressed((byte) 8)) {
					keyPressed = 8;
				} else if (isKeyPressed((byte) 21)) {
					keyPressed = 21;
				} else if (isKeyPressed((byte) 27)) {
					// A press of 27 is handled as 29 and a press of 29 as 27; the release tests
					// below swap them the same way.
					keyPressed = 29;
				} else if (isKeyPressed((byte) 29)) {
					keyPressed = 27;
				} else if (isKeyPressed((byte) 10)) {
					keyPressed = 10;
				} else if (isKeyPressed((byte) 3)) {
					keyPressed = 3;
				} else if (isKeyHeld((byte) 2)) {
					keyPressed = 2;
				} else if (isKeyHeld((byte) 20)) {
					keyPressed = 20;
				} else if (isKeyHeld((byte) 1)) {
					keyPressed = 1;
				} else if (isKeyPressed((byte) 18)) {
					keyPressed = 18;
				} else if (isKeyHeld((byte) 6)) {
					keyPressed = 6;
				} else if (isKeyPressed((byte) 24)) {
					keyPressed = 24;
				} else if (isKeyHeld((byte) 5)) {
					keyPressed = 5;
				} else if (isKeyHeld((byte) 22)) {
					keyPressed = 22;
				} else if (isKeyHeld((byte) 8)) {
					// A held 8 or 21 comes after every press test, so selectHeld is set only when no
					// new press was seen.
					keyPressed = 8;
					GameState.selectHeld = true;
				} else if (isKeyHeld((byte) 21)) {
					keyPressed = 21;
					GameState.selectHeld = true;
				}
				// Only the first released key in this order is forwarded, and the pressed or held
				// key above is acted on only in a frame with none of these releases.
				if (isKeyReleased((byte) 1)) {
					gameController.onKeyEvent((byte) 1);
				} else if (isKeyReleased((byte) 18)) {
					gameController.onKeyEvent((byte) 18);
				} else if (isKeyReleased((byte) 6)) {
					gameController.onKeyEvent((byte) 6);
				} else if (isKeyReleased((byte) 24)) {
					gameController.onKeyEvent((byte) 24);
				} else if (isKeyReleased((byte) 2)) {
					gameController.onKeyEvent((byte) 2);
				} else if (isKeyReleased((byte) 20)) {
					gameController.onKeyEvent((byte) 20);
				} else if (isKeyReleased((byte) 5)) {
					gameController.onKeyEvent((byte) 5);
				} else if (isKeyReleased((byte) 22)) {
					gameController.onKeyEvent((byte) 22);
				} else if (isKeyReleased((byte) 29)) {
					gameController.onKeyEvent((byte) 27);
				} else if (isKeyReleased((byte) 27)) {
					gameController.onKeyEvent((byte) 29);
				} else if (isKeyReleased((byte) 16)) {
					gameController.onKeyEvent((byte) 16);
				} else if (isKeyReleased((byte) 8)) {
					gameController.onKeyEvent((byte) 8);
				} else if (isKeyReleased((byte) 21)) {
					gameController.onKeyEvent((byte) 21);
				} else {
					// keyPressed stays 0 when no key matched, and that 0 still reaches
					// mainSprite.keyPressed during play.
					LevelScreen level = gameController;
					int key = keyPressed;
					if ((!GameState.inMenu) && (!level.finished)) {
						switch (key) {
							case 3:
								// Cheat keys: 3 lowers the goal but never below 1 (goal 2 becomes
								// 1, goal 1 stays 1), and 10 raises it with no upper limit.
								if ((level.levelInfo.goal > 1) && (!GameState.introRunning) && (GameState.cheatsEnabled)) {
									level.levelInfo.goal -= 1;
								}
								break;
							case 10:
								if ((!GameState.introRunning) && (GameState.cheatsEnabled)) {
									level.levelInfo.goal += 1;
								}
								break;
						}

						if (level.mainSprite != null) {
							// While the level is complete, key 29 passes only once the dialog is in state 1
							// (percent 100) or the banner has slid to center.
							if (key == 29) {
								if (!GameState.levelComplete) {
									level.mainSprite.keyPressed((byte) key);
								} else if ((level.levelInfo.percent == 100) ? level.dialog.index == 1 : GameState.baseX <= centerX - (level.frames[1].getTransformedWidth(0) >> 1)) {
									level.mainSprite.keyPressed((byte) key);
								}
							} else {
								level.mainSprite.keyPressed((byte) key);
							}
						}
					}
				}
			}
		}

		// In state 1 the request starts once, as networkState moves from 0 to 1; after onData sets
		// it to 2, subscribed picks state 3 or 2. State 2 only waits for the exit key, and state 3
		// calls clearSubscription on each update.
		if (BloonsMIDlet.subscribed) {
			switch (subscriptionState) {
				case 1:
					if (networkState != 1) {
						if (networkState == 0) {
							networkState = 1;
							startTask(subscriptionUrl, "Content-Type: application/x-www-form-urlencoded");
						}

						if ((networkState == 2)) {
							if (subscribed) {
								subscriptionState = 3;
							} else {
								subscriptionState = 2;
							}

						}
					}
					break;
				case 3:
					BloonsMIDlet.clearSubscription();
			}
		} else {
			if (screenState == 0) {
				gameBoard.tick();
			} else if (screenState == 1) {
				LevelScreen level = gameController;
				GameFlow.animateBackground();
				if ((!GameState.inMenu) && (level.mainSprite != null) && (!level.finished)) {
					if (GameState.levelComplete) {
						// At 100 percent the dialog drives the finish: once its count is 0, index
						// 0 or 1 selects 1 and index 2 ends the level, while advance(40) runs on
						// every update that the dialog exists.
						if (level.levelInfo.percent == 100) {
							if (level.dialog.getCount() == 0) {
								switch (level.dialog.index) {
									case 2:
										// In demo mode at level 5135, play ends here: scores are
										// cleared, images released, and control returns to
										// gameBoard in state 18 with message 58 or 59, chosen by
										// hasDemoUrl.
										if ((BloonsMIDlet.demoMode)
												&& (GameState.levelId == 5135)) {
											GameState.pendingScore = 0;
											GameState.score = 0;
											level.releaseImages();
											level.canvas.screenState = 0;
											level.canvas.gameBoard.state = 18;
											level.canvas.gameBoard.startTransition();
											level.canvas.gameBoard.startSlideIn();
											if (BloonsMIDlet.hasDemoUrl) {
												level.canvas.gameBoard.messageBar.setTextFromKey(58, screenWidth - (level.canvas.gameBoard.margin << 2), level.canvas.gameBoard.panelLines);
											} else {
												level.canvas.gameBoard.messageBar.setTextFromKey(59, screenWidth - (level.canvas.gameBoard.margin << 2), level.canvas.gameBoard.panelLines);
											}

											GameState.inMenu = false;
											level.quitPromptOpen = false;
											level.scorePromptOpen = false;
										} else {
											level.advanceLevel();
											level.mainSprite.update();
											UiHelper.setPaused(true);
											level.clearImages();
										}
										break;
									case 1:
										level.dialog.select(1);
										break;
									case 0:
										if (level.dialog.getCount() == 0) {
											level.dialog.select(1);
										}
										break;
								}
							}
							if (level.dialog != null) {
								level.dialog.advance(40);
							}
						}
					} else if (GameState.gameOver) {
						// Game-over banner: it slides left 5 pixels per update until its center
						// reaches centerX, holds for 10 updates counted in stepCount, then slides
						// on; the level restarts once its right edge passes 0. With width 80 it
						// holds at baseX <= 48.
						if (GameState.baseX + (GameState.hudSprites[7].getTransformedWidth(0) >> 1) <= centerX && level.stepCount < 10) {
							level.stepCount += 1;
						} else {
							GameState.baseX -= 5;
						}
						if (GameState.baseX + GameState.hudSprites[7].getTransformedWidth(0) <= 0) {
							level.restart();
							level.mainSprite.update();
						}
					} else if (GameState.showingTitle) {
						level.mainSprite.update();
						level.canvas.setGlyphs(GameState.menuFont);
						if (level.label != null) {
							level.label = level.levelInfo.label;
							// Title label: it slides left 10 pixels per update, is snapped to the
							// centered x for 13 updates once it gets there, then slides on; the
							// pause lifts when baseX reaches minus twice the label width.
							if (GameState.baseX <= centerX - (level.canvas.measureText(level.label) >> 1) && level.stepCount < 13) {
								level.stepCount += 1;
								GameState.baseX = centerX - (level.canvas.measureText(level.label) >> 1);
							} else {
								GameState.baseX -= 10;
							}
							if (GameState.baseX <= -(level.canvas.measureText(level.label) << 1)) {
								UiHelper.setPaused(false);
							}
						}
					} else {
						level.mainSprite.update();
						// Side sprites update only during multi-ball, when no shot is awaited and
						// both exist.
						if (GameState.multiBallInPlay && !GameState.awaitingShot && level.leftSprite != null && level.rightSprite != null) {
							if (level.leftSprite != null) {
								level.leftSprite.update();
							}
							if (level.rightSprite != null) {
								level.rightSprite.update();
							}
						}
					}
				}
			}
		}
		GameState.animFrame += 1;
		if (GameState.animFrame >= 6) {
			GameState.animFrame = 0;
		}
	}

	/**
	 * Creates the player only once; repeated calls reuse it, reload slots 0 to 4 and enable
	 * playback.
	 */
	public final void loadSounds() {
		if (soundPlayer == null) {
			soundPlayer = new MusicPlayer(this);
		}
		soundPlayer.load(0, 8198, -1);
		soundPlayer.load(1, 8201, 1);
		soundPlayer.load(2, 8197, 1);
		soundPlayer.load(2, 8197, 1);
		soundPlayer.load(3, 8199, 1);
		soundPlayer.load(4, 8200, 1);
		
		soundPlayer.setEnabled(true);
	}

	/**
	 * Clears to black when clearBackground is set, then draws either the subscription message
	 * screen or the active screen.
	 */
	public final void render(Graphics graphics) {
		if (clearBackground) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}
		if (BloonsMIDlet.subscribed) {
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(16777215);
			int fHeight = graphics.getFont().getHeight();
			int fWidth;
			switch (subscriptionState) {
				case 1:
					// The width comes from the one-dot text and is reused, so the left edge stays
					// fixed as dots are added: one dot in frames 0–1, two in 2–3, three in 4–5.
					fWidth = graphics.getFont().stringWidth("Validating subscription .");
					if ((GameState.animFrame == 0) || (GameState.animFrame == 1)) {
						graphics.drawString("Validating subscription .", centerX - (fWidth >> 1), centerY - fHeight, anchorTopLeft);
					} else if ((GameState.animFrame == 2) || (GameState.animFrame == 3)) {
						graphics.drawString("Validating subscription ..", centerX - (fWidth >> 1), centerY - fHeight, anchorTopLeft);
					} else {
						graphics.drawString("Validating subscription ...", centerX - (fWidth >> 1), centerY - fHeight, anchorTopLeft);
					}
					break;
				case 2:
					graphics.drawString("Invalid subscription", centerX, centerY - fHeight - (fHeight >> 1), anchorTopCenter);
					graphics.drawString("Please go to your", centerX, centerY - (fHeight >> 1), anchorTopCenter);
					graphics.drawString("account to renew", centerX, centerY + (fHeight >> 1), anchorTopCenter);
					graphics.drawString("(#)Exit", screenWidth, screenHeight, anchorBottomRight);
					break;
				case 3:
					graphics.drawString("Launching application", centerX, centerY - fHeight, anchorTopCenter);
			}
		} else{
			if (screenState == 0) {
				gameBoard.render(graphics);
			} else if (screenState == 1) {
				gameController.render(graphics);
			}
		}
	}

	/**
	 * Saves the high scores, then runs the state-3 teardown, which ends the MIDlet.
	 */
	public final void exitGame() {
		if ((gameBoard != null) && (gameBoard.textEntry != null) && (!BloonsMIDlet.subscribed)) {
			gameBoard.textEntry.saveEntries();
		}

		onStateChange(3);
	}

	/**
	 * The track is recorded before the enabled check, except id 3, so id 3 plays without replacing
	 * the track onStateChange(5) resumes. Any exception is printed and swallowed.
	 */
	public static void playSound(int soundId) {
		try {
			if (soundId != 3) {
				currentTrack = soundId;
			}
			System.out.println(new StringBuffer().append("vol is ").append(soundPlayer.nowPlaying()).toString());
			if (!soundEnabled) {
				return;
			}
			stopSound();
			soundPlaying = true;
			soundPlayer.setEnabled(true);
			if (soundId == 0) {
				soundPlayer.queue(soundId);
			} else {
				soundPlayer.queue(soundId);
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("error while playing the sound ").append(e).toString());
		}

	}

	/**
	 * Clearing soundPlaying keeps onStateChange(5) from restarting music.
	 */
	public static void stopSound() {
		try {
			soundPlaying = false;
			soundPlayer.stopPlayback();
			soundPlayer.setEnabled(false);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("error while stopping the sound ").append(e).toString());
		}

	}

	/**
	 * Steps of 30, clamped to 100: 90 becomes 120 and then 100.
	 */
	public static void increaseVolume() {
		musicVolume += 30;
		if (musicVolume > 100) {
			musicVolume = 100;
		}
		soundPlayer.flush();

	}

	public static void decreaseVolume() {
		musicVolume -= 30;
		if (musicVolume < 0) {
			musicVolume = 0;
		}
		soundPlayer.flush();

	}

	/**
	 * Drawn only in demo mode once mapTypes is loaded. The box is the text width plus 3, and its
	 * border is red for frames 0–2 and black for 3–5 of animFrame's cycle.
	 */
	public final void paintDemoBanner(Graphics g) {
		if ((GameState.mapTypes == null) || (!BloonsMIDlet.demoMode)) {
			return;
		}
		String msg = getString(64);
		setGlyphs(GameState.textFont);
		int paintWidth = measureText(msg) + 3;
		int paintHeight = getTextHeight();
		g.setColor(6386559);
		fillRoundRect(g, 0, 0, paintWidth, paintHeight + 1, 0, 0);
		if (GameState.animFrame == 0 || GameState.animFrame == 1 || GameState.animFrame == 2) {
			g.setColor(0xff0000);
		} else {
			g.setColor(0);
		}
		drawRoundRect(g, 0, 0, paintWidth - 1, paintHeight, 0, 0);
		drawText(g, msg, 2, 0, anchorTopLeft);
	}

	public final void paintOverlay(Graphics g) {
		paintDemoBanner(g);
	}

	public final void onData(int code, byte[] response) {
		// A failed fetch or an empty body arrives as null.
		response = response == null ? new byte[0] : response;
		System.out.println(new StringBuffer().append("in network transfer complete ").append(code).append(",").append(new String(response)).toString());
		// A negative code clears subscribed; otherwise only the exact body "X" clears it and only
		// the exact body "S20500101" sets it, and any other body leaves it unchanged. networkState
		// becomes 2 in every case, which the next update reads.
		if (code < 0) {
			subscribed = false;
		} else {
			String r = new String(response);
			if ("X".equals(r)) {
				subscribed = false;
			} else if ("S20500101".equals(r)) {
				subscribed = true;
			}
		}

		networkState = 2;
	}
}
