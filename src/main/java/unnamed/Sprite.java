/*
 * A map character that moves under script control. advance runs once per frame and switches on
 * state: idle counting, walking a route string of two-character steps, greedy tile-by-tile
 * movement to a target tile, or wandering between points set by setMove; states 2 and 3 share
 * updateMove. A tile is 24 pixels and maps to the pixel at its bottom centre; each move sets a
 * target tile and pixel, slides pixelX/pixelY there, then commits the tile. callApi turns named
 * script commands into these moves, and a script held in stopListener or endListener resumes
 * through setRunning(true) when the move or call ends. save and load handle the movement fields in
 * one fixed order.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Sprite extends BaseObject implements ApiListener {

	/**
	 * Static, so one value is shared by every Sprite; faceToPlayer and backToPlayer read it.
	 */
	public static int faceDirection; // 朝向，0下，1左，2上，3右
	public int state; // 角色状态：0空闲，1按路径行走，2走到指定位置，3随机移动
	private int savedState; // 保存前一个状态，用于返回
	private boolean isSaved; // 是否保存了状态
	private int phase; // 寻路阶段，1寻路计算，2移动中
	private int targetX, targetY; // 目标瓦片坐标
	public int moveSpeedX = 6000; // 移动速度，除以1000为每帧移动的像素数
	public int moveSpeedY = 6000; // 移动速度，分母是1000
	private String[] routeSteps; // 路径步骤数组，如"D2","L1"
	private int routeIndex; // 路径步骤下标
	private int routeMode; // 路径模式，1计算下一步，2移动中
	public AnimSprite headPic; // 头像图片精灵
	int pixelTargetX, pixelTargetY; // 目标像素坐标
	/**
	 * Tile being moved to; copied into tileX/tileY only once the pixel position reaches
	 * pixelTargetX/pixelTargetY.
	 */
	int targetTileX, targetTileY;
	public AnimSprite sprite; // 附加绘制的精灵
	/**
	 * Added to the camera position in draw2, so the attached sprite is drawn 42 pixels above the
	 * anchor.
	 */
	private int offsetX = 0;
	private int offsetY = -42;
	private int lastX; // 上一次瓦片坐标
	private int lastY;
	public int pendingAction = -1; // 移动结束后要切换的动作，-1表示无
	public int appearanceArg = 0; // npc外观参数
	private short[] stepX; // 随机移动可选目标点的 targetX 坐标
	private short[] stepY; // 随机移动可选目标点的 targetY 坐标
	private short idleDelay; // 空闲多少帧后开始随机移动
	private short idleFrames; // 空闲帧计数
	private short wanderState; // 随机移动状态，2需要选取新目标，1已选好目标
	/**
	 * All three are set to the parsed count when a route step is read; on arrival the route index
	 * advances when stepProgress equals stepTarget.
	 */
	private int stepProgress = 0;
	private int stepSize = 1; // 当前步骤的格数，如U1只走一格
	private int stepTarget = 0;

	public final void setLookAction(int action) {
		if (this.sprite != null) {
			this.sprite.setAction(action);
		} else {
			Log.log("setLookAction wrong: null");
		}
	}

	/**
	 * Advances the attached sprite a frame before drawing, so each call animates and draws; unlike
	 * setLookAction there is no null check, so sprite must be set.
	 */
	public final void draw2(Graphics g, int cameraX, int cameraY) {
		this.sprite.nextFrame();
		this.sprite.draw(g, cameraX + this.offsetX, cameraY + this.offsetY);
	}

	/**
	 * Runs the base advance first, then one step of the current movement state.
	 */
	@Override
	public final void advance() {
		super.advance();
		switch (this.state) {
			case 0:
				// Idle counting runs only while no state is saved and random points exist. After
				// idleDelay idle frames, the sprite switches to random movement.
				if (this.isSaved || this.stepX == null || this.stepY == null) {
					return;
				}
				this.idleFrames++;
				if (this.idleFrames >= this.idleDelay) {
					this.idleFrames = 0;
					this.state = 3;
				}
				// Reset on every idle frame, so when state turns to 3 updateMove starts by
				// choosing a neighbour, not by sliding.
				this.phase = 1;
				break;
			case 1:
				if (this.routeMode == 1) { // 计算下一移动姿态
					if (this.routeIndex >= this.routeSteps.length) {
						this.state = 0; // 路径步骤进行完毕，进入站立空闲状态
						// Resumes the script that setRoute paused; clearing the field keeps it
						// from being resumed twice.
						if (this.stopListener != null) {
							this.stopListener.setRunning(true);
							this.stopListener = null;
						}
						faceByStep();
						if (this.pendingAction != -1) { // 移动结束后指定方向
							setFrame(this.pendingAction);
							this.pendingAction = -1;
						}
						break;
					} else {
						// 解析当前步骤，例如"D2"表示向下移动2格
						System.out.println(this.routeIndex);
						System.out.println(this.routeSteps[this.routeIndex].charAt(1));
						char direction = this.routeSteps[this.routeIndex].charAt(0);
						char stepChar = this.routeSteps[this.routeIndex].charAt(1);
						// Only the second character is read, so a step covers 0 to 9 tiles: "D2"
						// gives '2' - '0' = 2. A non-digit falls outside that range and returns
						// without advancing routeIndex.
						int steps = stepChar - '0';
						this.stepSize = this.stepTarget = steps;
						this.stepProgress = steps;
						if (steps < 0 || steps > 9) {
							Log.log("routeLogic step wrong:" + this.routeSteps[this.routeIndex]);
							return;
						}
						switch (direction) {
						// 下
							case 'd':
							case 'D':
								// A zero count only turns to a standing frame (0 down, 1 left, 2
								// up, 3 right) and moves to the next step in the same call; a
								// non-zero count uses walking frames 4 to 7.
								if (steps == 0) { // 原地朝下
									setFrame(0);
									this.routeIndex++;
								} else {
									setFrame(4);
									// setTile stores the destination in targetTileX/targetTileY and the
									// pixel target. The tile position itself is updated only when
									// the pixels arrive.
									setTile(getTileX(), getTileY() + this.stepSize);
									this.routeMode = 2;
								}
								break;
							// 左
							case 'l':
							case 'L':
								if (steps == 0) {
									setFrame(1);
									this.routeIndex++;
								} else {
									setFrame(5);
									setTile(getTileX() - stepSize, getTileY());
									this.routeMode = 2;
								}
								break;
							// 右
							case 'r':
							case 'R':
								if (steps == 0) {
									setFrame(3);
									this.routeIndex++;
								} else {
									setFrame(7);
									setTile(getTileX() + this.stepSize, getTileY());
									this.routeMode = 2;
								}
								break;
							// 上
							case 'u':
							case 'U':
								if (steps == 0) {
									setFrame(2);
									this.routeIndex++;
								} else {
									setFrame(6);
									setTile(getTileX(), getTileY() - this.stepSize);
									this.routeMode = 2;
								}
								break;
							// An unknown letter leaves routeMode at 1 and routeIndex unchanged.
							default:
								Log.log("routeLogic dir wrong:" + this.routeSteps[this.routeIndex]);

						}
					}

				} else if (this.routeMode == 2) { // 按当前步骤姿态执行动画
					// 插值
					if (this.pixelX < this.pixelTargetX) {
						this.pixelX = Math.min(this.pixelX + this.moveSpeedX / 1000, this.pixelTargetX);
					} else if (this.pixelX > this.pixelTargetX) {
						this.pixelX = Math.max(this.pixelX - this.moveSpeedX / 1000, this.pixelTargetX);
					}
					if (this.pixelY < this.pixelTargetY) {
						this.pixelY = Math.min(pixelTargetY, this.pixelY + this.moveSpeedY / 1000);
					} else if (pixelY > this.pixelTargetY) {
						this.pixelY = Math.max(pixelTargetY, this.pixelY - this.moveSpeedY / 1000);
					}
					setPixelPosition(this.pixelX, this.pixelY);
					if (this.pixelX == this.pixelTargetX && pixelY == this.pixelTargetY) { // 移动完成
						if (this.stepProgress == this.stepTarget) {
							this.routeIndex++;
							this.stepProgress = 0;
						}
						setTilePosition(this.targetTileX, this.targetTileY); // 确保瓦片坐标正确
						// Back to reading a step; the next frame parses routeSteps[routeIndex].
						this.routeMode = 1;
					}
				}
				break;
			case 2:
				updateMove();
				break;
			case 3: // 随机移动
				// A new random point is picked only after arriving. updateMove sets wanderState
				// back to 2 on arrival.
				if (this.wanderState == 2) { // 计算随机目标位置
					if (this.stepX != null && this.stepY != null) {
						// Picks one of the setMove points by index; wanderState goes to 1 so the
						// point is kept until updateMove reports arrival.
						int randomIndex = DataReader.nextInt(0, this.stepX.length - 1);
						targetX = this.stepX[randomIndex];
						targetY = this.stepY[randomIndex];
					}
					this.wanderState = 1;
				}
				updateMove();
			// Case 3 falls through to here, which only breaks.
			default:
				break;
		}
	}

	/**
	 * Greedy walk to targetX/targetY one tile at a time: phase 1 picks the walkable neighbour with
	 * the lowest routeCost, and phase 2 slides to it and then runs phase 1 again.
	 */
	private void updateMove() {
		if (this.phase == 1) { // 阶段1，计算移动
			if (tileX == targetX && tileY == targetY) { // 已到达目标
				this.state = 0; // 到达目标后可以设置为站立姿势
				if (stopListener != null) {
					this.stopListener.setRunning(true);
					this.stopListener = null;
					ResourceLoader.debugMode = false;
				}
				faceByStep();
				// Setting 2 makes state 3 pick a new random point the next time it runs.
				this.wanderState = 2;
				if (this.pendingAction != -1) { // 移动结束后切对应方向
					setFrame(this.pendingAction);
					this.pendingAction = -1;
				}
				return;
			}
			int x = tileX, y = tileY;
			int nextX = x, nextY = y;
			// If no neighbour qualifies, the next tile stays the current one and the frame is
			// kept, so the sprite slides to its own tile centre and tries again.
			int bestDir = frame;
			int cost;
			int curCost = Integer.MAX_VALUE;
			// 在可走的相邻格中选代价最小的一格
			if (MapScene.isWalkable(x, y - 1) && y >= targetY) { // up
				cost = routeCost(x, y - 1, targetX, targetY);
				// One point off when the remaining vertical gap is larger, otherwise only when
				// already facing up (frame 6); this favours the longer axis and keeps the current
				// heading on ties.
				if (Math.abs(x - targetX) >= Math.abs(y - 1 - targetY)) {
					cost -= this.frame == 6 ? 1 : 0;
				} else {
					cost--;
				}

				// Strict less-than means equal costs go to the earlier check: up, then down, left,
				// right.
				if (cost < curCost) {
					curCost = cost;
					bestDir = 6;
					nextX = x;
					nextY = y - 1;
				}
			}
			if (MapScene.isWalkable(x, y + 1) && y <= targetY) { // down
				cost = routeCost(x, y + 1, targetX, targetY);
				if (Math.abs(x - targetX) >= Math.abs(y + 1 - targetY)) {
					cost -= this.frame == 4 ? 1 : 0;
				} else {
					cost--;
				}

				if (cost < curCost) {
					curCost = cost;
					bestDir = 4;
					nextX = x;
					nextY = y + 1;
				}
			}
			if (MapScene.isWalkable(x - 1, y) && x >= targetX) { // left
				cost = routeCost(x - 1, y, targetX, targetY);
				// For horizontal moves the test is reversed: the point is always taken when the
				// horizontal gap after the step is the larger one.
				if (Math.abs(x - 1 - targetX) <= Math.abs(y - targetY)) {
					cost -= this.frame == 5 ? 1 : 0;
				} else {
					cost--;
				}

				if (cost < curCost) {
					curCost = cost;
					bestDir = 5;
					nextX = x - 1;
					nextY = y;
				}
			}
			if (MapScene.isWalkable(x + 1, y) && x <= targetX) { // right
				cost = routeCost(x + 1, y, targetX, targetY);
				if (Math.abs(x + 1 - targetX) <= Math.abs(y - targetY)) {
					cost -= this.frame == 7 ? 1 : 0;
				} else {
					cost--;
				}
				if (cost < curCost) {
					curCost = cost;
					bestDir = 7;
					nextX = x + 1;
					nextY = y;
				}
			}

			// Also sets the pixel target to the tile's bottom centre.
			setTile(nextX, nextY);
			setPixelTarget(nextX * 24 + 12, (nextY + 1) * 24);
			setFrame(bestDir);
			this.phase = 2;
		} else if (this.phase == 2) { // 阶段2，移动中
			if (this.pixelX < pixelTargetX) { // 插值运动
				this.pixelX = Math.min(this.pixelX + moveSpeedX / 1000, pixelTargetX);
			} else if (this.pixelX > pixelTargetX) {
				this.pixelX = Math.max(this.pixelX - moveSpeedX / 1000, pixelTargetX);
			}
			if (this.pixelY < pixelTargetY) {
				this.pixelY = Math.min(pixelTargetY, this.pixelY + moveSpeedY / 1000);
			} else if (pixelY > pixelTargetY) {
				this.pixelY = Math.max(pixelTargetY, this.pixelY - moveSpeedY / 1000);
			}
			if (pixelX == pixelTargetX && pixelY == pixelTargetY) {
				// Records the tile being left so routeCost can refuse to step straight back on the
				// next choice.
				lastX = tileX;
				lastY = tileY;
				setTilePosition(this.targetTileX, this.targetTileY); // 确保瓦片坐标正确
				this.phase = 1;
				// Choosing the next tile in the same frame avoids a pause between tiles.
				updateMove();
			}
		}
	}

	/**
	 * Walking speed in thousandths of a pixel per frame, across and down.
	 */
	public final void setSpeed(int speedX, int speedY) {
		this.moveSpeedX = speedX;
		this.moveSpeedY = speedY;
	}

	public final void setPixelTarget(int x, int y) {
		pixelTargetX = x;
		pixelTargetY = y;
	}

	/**
	 * Tile (2,3) gives pixel (2*24+12, 4*24) = (60, 96).
	 */
	public final void setTile(int x, int y) {
		targetTileX = x;
		targetTileY = y;
		pixelTargetX = x * 24 + 12;
		pixelTargetY = (y + 1) * 24;
	}

	public final void setAppearance(int mapObjectId, int appearanceArg) {
		this.mapObjectId = mapObjectId;
		this.appearanceArg = appearanceArg;
	}

	public final int getMapObjectId() {
		return this.mapObjectId;
	}

	@Override
	public final void callApi(ApiArgs args, String s) {
		System.out.println("NormalNpc" + " callApi:" + s);
		if (s.equals("addToMap")) {
			MapScene.addBgObject(this);
		} else if (s.equals("initKSpriteX")) {
			String path = args.readString();
			String familyName = args.readString();
			animation = ResourceLoader.loadSprite(familyName, path);
			// Resumes a script that runNPCMethod paused while waiting on this sprite.
			if (this.endListener != null) { // 有回调的话则让脚本继续执行
				this.endListener.setRunning(true);
				this.endListener = null;
			}
		} else if (s.equals("initHeadPic")) {
			String path = args.readString();
			String familyName = args.readString();
			this.headPic = ResourceLoader.loadSprite(familyName, path);
		} else if (s.equals("setRect")) {
			// Read order is height, width, cellY, cellX.
			this.hitHeight = (short) args.readInt();
			this.hitWidth = (short) args.readInt();
			this.cellY = (short) args.readInt();
			this.cellX = (short) args.readInt();
		} else if (s.equals("faceToPlayer")) {
			this.paused = false;
			// Turns to the standing frame opposite the player's facing: player facing down (0)
			// gives frame 2, up, so the two face each other.
			switch (faceDirection) {
				case 0:
					setFrame(2);
					break;
				case 1:
					setFrame(3);
					break;
				case 2:
					setFrame(0);
					break;
				case 3:
					setFrame(1);
					break;
				default:
			}
		} else if (s.equals("backToPlayer")) {
			this.paused = false;
			// Takes the player's own direction, so the sprite turns its back.
			setFrame(Sprite.faceDirection);
		} else if (s.equals("setAction")) {
			this.paused = false;
			int action = args.readInt();
			setFrame(action);
		} else if (s.equals("playAction")) {
			// Unlike setAction, it passes args to bindPaused instead of clearing paused.
			this.bindPaused(args);
			int action = args.readInt();
			setFrame(action);
		} else if (s.equals("getId")) {
			args.returnInt(this.mapObjectId);
		} else if (s.equals("setRoute")) {
			// With pause true the calling script is stopped here and resumed when the last step
			// ends.
			boolean pause = args.readBoolean();
			String path = args.readString();
			if (path.length() % 2 != 0) { // 每步占用两个字符
				Log.log("setRoute wrong:" + path);
				return;
			}
			this.routeSteps = new String[path.length() / 2];
			for (int i = 0; i < routeSteps.length; i++) {
				this.routeSteps[i] = path.substring(i << 1, (i << 1) + 2);
			}
			this.routeIndex = 0;
			this.routeMode = 1;
			this.state = 1;
			if (!pause) {
				this.stopListener = null;
			} else {
				this.stopListener = args;
				this.stopListener.setRunning(false);
			}

		} else if (s.equals("moveTo")) {
			// Arguments come as action, pause, then y before x.
			this.pendingAction = args.readInt();
			boolean pause = args.readBoolean();
			this.targetY = args.readInt();
			this.targetX = args.readInt();
			if (!pause) {
				this.stopListener = null;
			} else {
				this.stopListener = args;
				this.stopListener.setRunning(false);
			}
			this.state = 2; // moveto移动
			this.phase = 1;
		} else if (s.equals("setMove")) {
			// Reads the idle delay, the point count, then each point as y then x; wanderState 2
			// forces a fresh pick.
			this.idleDelay = (short) args.readInt();
			this.idleFrames = 0;
			this.wanderState = 2;
			int pathLength = args.readInt();
			this.stepX = new short[pathLength];
			this.stepY = new short[pathLength];
			for (int i = 0; i < pathLength; i++) {
				this.stepY[i] = (short) args.readInt();
				this.stepX[i] = (short) args.readInt();
			}
			this.state = 3; // setMove移动
			this.phase = 1;
		} else if (s.equals("setSpeed")) {
			int speedX = args.readInt();
			int speedY = args.readInt();
			this.moveSpeedY = speedX;
			this.moveSpeedX = speedY;
		} else if (s.equals("returnNormal")) {
			// Restores the state saveState kept; phase and routeMode were not touched, so movement
			// resumes where it stopped.
			this.state = this.savedState;
			isSaved = false;
		} else if (s.equals("saveState")) {
			this.savedState = this.state;
			// Idle while saved, and isSaved stops idle counting from starting a wander.
			this.state = 0;
			isSaved = true;
		} else if (s.equals("setPass")) {
			this.mirrored = args.readBoolean();
		} else if (s.equals("runNPCMethod")) {
			// Pauses the calling script and hands it to the sprite with id npcId as endListener,
			// so it resumes when that sprite gets initKSpriteX or runSuperKsp.
			args.setRunning(false);
			String methodName = args.readString();
			int npcId = args.readInt();
			Sprite npc = MapScene.findBgObject(npcId);
			if (npc != null) {
				npc.setCaption(methodName);
				npc.endListener = args;
			}
		} else if (s.equals("runSuperKsp")) {
			if (this.endListener != null) {
				this.endListener.setRunning(true);
				this.endListener = null;
			}
		}

	}

	/**
	 * Manhattan distance times 10, or Integer.MAX_VALUE for the tile just left. A one-point bonus
	 * can bring that to Integer.MAX_VALUE - 1, so stepping back is chosen only when no other
	 * neighbour scores lower.
	 */
	private int routeCost(int x, int y, int tx, int ty) {
		int cost = 0;
		cost = Math.abs(x - tx) * 10 + Math.abs(y - ty) * 10;
		if (x == lastX && y == lastY) { // 不走回上一次的位置
			return Integer.MAX_VALUE;
		}
		return cost;
	}

	// 按路径字符串行走，每两个字符一步
	public final void setRoute(boolean callback, String path, ApiArgs args) {
		if (path.length() % 2 != 0) {
			Log.log("setRoute wrong:" + path);
			return;
		}
		this.routeSteps = new String[path.length() / 2];
		for (int i = 0; i < routeSteps.length; i++) {
			this.routeSteps[i] = path.substring(i << 1, (i << 1) + 2);
		}
		this.routeIndex = 0;
		this.routeMode = 1;
		this.state = 1; // routelogic移动
		if (args != null) {
			if (!callback) {
				this.stopListener = null;
			} else {
				this.stopListener = args;
				this.stopListener.setRunning(false);
			}
		}
	}

	// 走到指定瓦片位置
	public final void moveTo(int x, int y, boolean pause, int action, ApiArgs args) {
		this.pendingAction = action;
		this.targetX = x;
		this.targetY = y;
		if (!pause) {
			this.stopListener = null;
		} else {
			this.stopListener = args;
			this.stopListener.setRunning(false);
		}
		this.state = 2; // moveto移动
		this.phase = 1;

	}

	/**
	 * Maps walking frames 4 to 7 onto standing frames 0 to 3; standing frames are left alone.
	 */
	public final void faceByStep() {
		if (frame == 4) {
			setFrame(0);
		} else if (frame == 6) {
			setFrame(2);
		}
		if (frame == 5) {
			setFrame(1);
		}
		if (frame == 7) {
			setFrame(3);
		}
	}

	@Override
	public void save(DataStream ds) throws IOException {
		super.save(ds);
		ds.writeInt(this.mapObjectId);
		ds.writeInt(this.state);
		ds.writeInt(this.phase);
		ds.writeInt(this.targetX);
		ds.writeInt(this.targetY);
		ds.writeInt(this.moveSpeedX);
		ds.writeInt(this.moveSpeedY);
		ds.writeInt(this.pixelTargetX);
		ds.writeInt(this.pixelTargetY);
		ds.writeInt(this.targetTileX);
		ds.writeInt(this.targetTileY);
		ds.writeInt(this.offsetX);
		ds.writeInt(this.offsetY);
		ds.writeInt(this.lastX);
		ds.writeInt(this.lastY);
		ds.writeInt(this.pendingAction);
		// the route being walked, so a loaded sprite walks on to its end
		String route = "";
		for (int i = 0; this.routeSteps != null && i < this.routeSteps.length; i++) {
			route += this.routeSteps[i];
		}
		ds.writeUTF(route);
		ds.writeInt(this.routeIndex);
		ds.writeInt(this.routeMode);
	}

	@Override
	public void load(DataStream ds) throws IOException {
		super.load(ds);
		this.mapObjectId = ds.readInt();
		this.state = ds.readInt();
		this.phase = ds.readInt();
		this.targetX = ds.readInt();
		this.targetY = ds.readInt();
		this.moveSpeedX = ds.readInt();
		this.moveSpeedY = ds.readInt();
		this.pixelTargetX = ds.readInt();
		this.pixelTargetY = ds.readInt();
		this.targetTileX = ds.readInt();
		this.targetTileY = ds.readInt();
		// The sprite is placed on its target at once, so a slide left unfinished when saved is
		// complete on load.
		this.pixelX = this.pixelTargetX;
		this.pixelY = this.pixelTargetY;
		this.tileX = this.targetTileX;
		this.tileY = this.targetTileY;
		this.offsetX = ds.readInt();
		this.offsetY = ds.readInt();
		this.lastX = ds.readInt();
		this.lastY = ds.readInt();
		this.pendingAction = ds.readInt();
		// setRoute forces state 1, so the saved state is kept and put back; an empty route string
		// gives an empty step array.
		int state = this.state;
		setRoute(false, ds.readUTF(), null);
		this.state = state;
		// Overwrites the 0 and 1 that setRoute set.
		this.routeIndex = ds.readInt();
		this.routeMode = ds.readInt();
	}

	/**
	 * Places the sprite on a tile and makes every target equal to the position, so no move is
	 * pending afterwards.
	 */
	public final void placeAt(int x, int y) {
		this.tileX = x;
		this.tileY = y;
		setPixelPosition(x * 24 + 12, (y + 1) * 24);
		pixelTargetX = this.pixelX;
		pixelTargetY = this.pixelY;
		targetTileX = this.tileX;
		targetTileY = this.tileY;
	}
}
