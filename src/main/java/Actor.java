/*
 * Holds one game object's position, stats and animation state, alongside static frame tables
 * shared by every actor. init sets the spawn point and defaults, setAnimation picks an animation
 * and loads the current frame's width and height, and updateAnimation is called once per step to
 * advance frames and count repeats. setPosition, isInWater, isBlockedByTiles and snapToGround read
 * the level's tile map through LevelLoader. frameData, tileData and tileOffsets must be filled
 * before any animation or frame lookup runs.
 */
import javax.microedition.lcdui.Image;

public class Actor {
	
	public byte direction = 0;
	public byte state;
	public byte groundTileX = 0;
	public byte groundTileY = 0;
	public static byte gravity = 20;
	
	public boolean active = false;
	public static byte[][][] frameData = null; //[spriteType][animation][frame]
	/**
	 * Five shorts per frame, starting at tileOffsets[spriteType]; entries 2 and 3 are read as
	 * frame width and height.
	 */
	public static short[] tileData = null;
	public static short[] tileOffsets = null;
	
	public byte animId = 0;
	public byte animRepeat;
	public boolean animDone = true;
	byte frameIndex = 0;
	
	public byte spriteType;
	public byte kind;
	public byte speed;
	public short size;
	public byte flags;
	public short respawnDelay;
	public byte frameCount;
	public short health;
	public short fullHealth;
	public short maxSpeed;
	public short minSpeed;

	public int	x;
	public int 	y;

	public int 	startX;
	public int 	startY;

	public int prevX = 0;
	public int prevY = 0;
	
	public boolean flipped;
	public boolean paused;
	
	public byte frameValue;
	
	public byte alpha;
	
	public byte weight;
	public byte gravityDir;
	
	public byte bounce;
	public byte priority;
	
	public boolean visible = false;
	public Image image;
	public short frameWidth;
	public short frameHeight;
	
	public short baseWidth;
	
	public int offsetX;
	public int offsetY;
	
	public short hitX;
	public short hitY;
	
	public byte lifetime;
	public short damage;
	

	public byte[] pixelData;
	
	public Actor(byte spriteType, byte imageId, int x, int y, byte kind, short size, byte speed, short health, short maxSpeed, short minSpeed, byte alpha) {
		init(spriteType, imageId, x, y, kind, size, speed, health, maxSpeed, minSpeed, alpha);
	}

	
	public final void init(byte spriteType, byte imageId, int x, int y, byte kind, short size, byte speed, short health, short maxSpeed, short minSpeed, byte alpha) {
		image = GameScreen.sprites[imageId];
		
		this.spriteType = spriteType; //Sprite Type
		if (this.spriteType == 12) {
			// segmented sprite: shift the spawn point by the segment count
			try {
				// Segment count is size/20, so size 60 gives 3 segments: x moves left by 2 times
				// (frame entry 2 minus 8) and y moves up by 15. frameValue here is whatever the
				// field already holds, which is 0 on a new actor.
				this.x = x - ((size/20 - 1) * (getFrameValue(this.spriteType, frameValue, 2) - 8));
				this.y = y - (size/20) * 5;
				this.startX = this.x;
				this.startY = this.y;
				// The segment arrays are static on GameScreen, so each new segmented actor
				// replaces the previous one's arrays.
				GameScreen.segmentX = new short[size/20];
				GameScreen.segmentY = new short[size/20];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			this.x = x; 
			this.startX = x;
			this.y = y;
			this.startY = y;
		} //Spawn Position
		
		this.kind = kind; //Actor Type
		this.size = size;
		this.speed = speed;
		this.health = health; //Starting health
		this.fullHealth = this.health;
		this.maxSpeed = maxSpeed;
		this.minSpeed = minSpeed;
		paused = false;
		animRepeat = 0;
		// Stored doubled, and the byte cast wraps for inputs above 63.
		this.alpha = (byte) (alpha*2); //Alpha
		flipped = false;
		weight = 1;
		bounce = 1;
		gravityDir = (byte) ((this.kind == 12) ? 2 : -2);
		state = 0;
		lifetime = 50;
		active = true;
		// -1 means no ground tile has been recorded yet.
		groundTileX = -1;
		groundTileY = -1;
	}
	
	/**
	 * For example, offset 100, frame 3 and entry 2 read tileData[107].
	 */
	public static final short getFrameValue(int spriteType, int frameIndex, int frameDataIndex) {
		// 5 values per frame
		return tileData[(tileOffsets[spriteType]) + (frameIndex * 5) + frameDataIndex];
	}

	public static void setAnimation(Actor actor, byte animation, boolean startAtFirstFrame, byte repeat) {
		try {
			actor.animId = animation;
			actor.animRepeat = repeat;
			if (startAtFirstFrame) {
				actor.frameIndex = 0;
			}
			// Keeping the old frame index can overrun a shorter animation, so it is reset to 0.
			if (actor.frameIndex >= frameData[actor.spriteType][actor.animId].length) {
				actor.frameIndex = 0;
			}
			actor.frameValue = frameData[actor.spriteType][actor.animId][actor.frameIndex];
			actor.frameWidth = getFrameValue(actor.spriteType, actor.frameValue, 2);
			actor.frameHeight = getFrameValue(actor.spriteType, actor.frameValue, 3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the current frame's size before advancing, so the size reflects the frame before the
	 * step. A positive animRepeat counts down on each wrap and stops at 0; -1 loops but reports an
	 * end on every wrap; other negatives loop without ending.
	 */
	public static boolean updateAnimation(Actor actor) {
		boolean ended = false;
		actor.frameValue = frameData[actor.spriteType][actor.animId][actor.frameIndex];
		actor.frameWidth = getFrameValue(actor.spriteType, actor.frameValue, 2);
		actor.frameHeight = getFrameValue(actor.spriteType, actor.frameValue, 3);
		if (actor.animRepeat != 0) {
			if (frameData[actor.spriteType][actor.animId].length > 0) {
				actor.frameIndex++;
				
				if (actor.frameIndex >= frameData[actor.spriteType][actor.animId].length) {
					actor.frameIndex = 0;
					
					if (actor.animRepeat > 0) {
						actor.animRepeat--;
					}
					
					if (actor.animRepeat == -1) {
						ended = true;
					}
				}
			}
		}
		
		// With 3 frames and repeat 2, the second wrap brings repeat to 0, and from then on the
		// index stays pinned to the last frame.
		if (actor.animRepeat == 0) {
			ended = true;
			actor.frameIndex = (byte) (frameData[actor.spriteType][actor.animId].length - 1);
		}
		
		actor.animDone = ended;
		
		return ended;
	}

	/**
	 * x is accepted only in 0 to levelWidth-21, and prevX and prevY change only when their
	 * coordinate changes.
	 */
	public final void setPosition(int vx, int vy) {
		if (vx >= 0 && vx < LevelLoader.levelWidth - 20) {
			prevX = x;
			x = vx;
		}
		if (vy > 0 && vy < LevelLoader.levelHeight) {
			prevY = y;
			y = vy;
		} else if(vy < LevelLoader.levelHeight) {
			return;
		} else {
			prevY = y;
			y = LevelLoader.levelHeight - 10;
		}
	}
	
	public final boolean isInWater() {
		try {
			// Samples the tile under the horizontal middle of baseWidth; a lookup exception counts
			// as not in water.
			if (LevelLoader.getTileFlags(LevelLoader.tileMap[LevelLoader.tileIndexAt(x + (baseWidth >> 1), y)]) == 4) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	public boolean isBlockedByTiles() {
		byte centerTile = LevelLoader.tileMap[LevelLoader.tileIndexAt(x + (frameWidth >> 1), y)];
		byte leftTile = LevelLoader.tileMap[LevelLoader.tileIndexAt(x, y)];
		// True when in water, or when the centre tile's flags are not 3 and the left tile is
		// non-negative with flags not 3. Unlike isInWater, an out-of-range index is not caught
		// here.
		return ((LevelLoader.getTileFlags(centerTile) != 3 || isInWater()) && (leftTile > -1 && LevelLoader.getTileFlags(leftTile) != 3 || isInWater()));
	}
	
	public void snapToGround() {
		// Uses the same centre column as isInWater.
		int tileY = LevelLoader.groundYAt(x + (baseWidth >> 1), y);
		y = tileY;
	}
	
}
