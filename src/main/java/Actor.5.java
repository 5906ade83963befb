/**
 * Positions are fixed point with 8 fraction bits; posX >> 12 is a tile index, so a tile is 4096
 * units. The static fields are shared by all actors.
 */
public final class Actor
{
	public int posX;
	public int posY;
	public int originX;
	public int direction;
	public int kind;
	public int flags;
	public int frame;
	public int state;
	public int subState;
	public int timer;
	public int health;
	public int cooldown;
	public static int[] origin = { 0, 0 };
	public static Actor activeInstance;
	public static Actor focus;
	public static int targetX;
	public static int targetY;
	public static int pendingX;
	public static int bottomBound;
	public int arg;
	public int height;
	public int baseHeight;
	public static final short[][] rangeTable = { { 2500, 2800, 3100, 3500, 3900, 4400, 4400 },
			{ -2200, 0, 1000, 1500, 2200, 3300, 3800 } };
	// (x, y) unit vectors scaled by 256 for 16 directions
	public static final int[] directionVectors = { 256, 0, 236, -98, 181, -181, 98, -236, 0, -256, -98, -236, -181, -181, -236, -98,
			-256, 0, -236, 98, -181, 181, -98, 236, 0, 256, 98, 236, 181, 181, 236, 98 };
	public Animation animation;
	public int animIndex2;
	public int frameIndex;
	public int altFrame;
	public int[] bounds;
	public int[] data;
	public Actor parent;
	public Actor follower;
	public static Actor player;
	public static Actor blocker;
	public static Actor blocker2;

	private static int tileAt(int x, int y)
	{
		return GameCanvas.getTileProperty(x, y);
	}

	private static boolean isSolidKind(int i)
	{
		if (i == 8)
			return true;
		if (i == 4)
			return true;
		return false;
	}

	private static boolean isOpenKind(int i)
	{
		if (i == 8)
			return true;
		if (i == -1)
			return true;
		return false;
	}

	public static final boolean isKindSix(int i)
	{
		if (i == 6)
			return true;
		return false;
	}

	private static boolean isKindFour(int i)
	{
		if (i == 4)
			return true;
		return false;
	}

	private void updateState()
	{
		switch (state)
		{
			case 0:
				if (isFinished())
				{
					// With subState 1 the actor is removed as soon as the animation finishes;
					// otherwise it moves to state 1 and is removed on the next update.
					if (subState == 1)
					{
						state = 3;
						GameCanvas.removeEntity(this);
						return;
					}
					state = 1;
				}
				break;
			case 1:
				GameCanvas.removeEntity(this);
				return;
			case 2:
				state = 0;
				break;
		}
	}

	private void updateInView()
	{
		if (player.health <= 0)
		{
			subState = 0;
			return;
		}
		if (kind == 1025 && (data[2] == 231 || data[2] == 252 || data[2] == 253 || data[2] == 230))
		{
			// These 1025 triggers only watch the camera. They turn on once posY is at or below
			// -camera.y and within 16384 of it, and nothing here turns them off while the player
			// lives.
			if (-GameCanvas.camera.y <= posY && GameCanvas.abs(-GameCanvas.camera.y
					- posY) < 16384)
				subState = 1;
			return;
		}
		int[] box = player.getBounds();
		int hx = data[0];
		int hy = data[1];
		if (subState != 0)
		{
			// Once on, the trigger stays on until the player box leaves the area grown by 0x1000
			// on every side.
			if (box[0] > hx + 0x1000 || box[2] < posX - 0x1000 || box[1] > hy
					+ 0x1000 || box[3] < posY - 0x1000)
				subState = 0;
		}
		else if (box[0] <= hx && box[2] >= posX && box[1] <= hy
				&& box[3] >= posY)
		{
			// Shifts bind looser than division, so screenHeight 320 gives (5120 / 22) << 8 = 232
			// << 8 = 59392.
			if (kind == 1025 && data[2] == 255 && focus != null && Math
					.abs(focus.posY - player.posY) < (GameCanvas.screenHeight << 4)
					/ 22 << 8
					&& focus.posX < player.posX)
			{
				player.setState(6);
				return;
			}
			subState = 1;
		}
	}

	private void updateNearbyTrigger()
	{
		int prevSub = subState;
		updateInView();
		if (prevSub == 0 && subState == 1)
		{
			// health works as a skip counter. With a blocker within 24576 of the player, the next
			// 30 entries are ignored, and each one resets subState so the trigger can fire again.
			if (data[2] == 255 && (blocker != null && GameCanvas.abs(blocker.posX
					- player.posX) < 24576 || blocker2 != null && GameCanvas.abs(blocker2.posX
					- player.posX) < 24576))
				health = 30;
			if (health > 0)
			{
				health--;
				subState = 0;
				return;
			}
			if (data[2] == 255 && player.animIndex2 == 101)
			{
				subState = prevSub;
				return;
			}
			if (data[2] != 0)
			{
				if (data[2] == 254 || data[2] == 231 || data[2] == 252 || data[2] == 230)
				{
					GameCanvas.cameraTargetX2 = posX;
					GameCanvas.cameraTargetY2 = posY;
				}
				GameCanvas.runCommand(data[2], data[3]);
			}
			// A nonzero data[4] makes the trigger fire only once.
			if (data[4] != 0)
				GameCanvas.removeEntity(this);
		}
	}

	public static boolean bonusPending;

	private void updateAction()
	{
		if (frozen)
			return;
		if (player.kind != 20510 && player.state == 4)
			return;
		int prevSub = subState;
		updateInView();
		if (prevSub == 0 && subState == 1)
		{
			boolean flag = false;
			switch (data[5])
			{
				case 0:case 1:
					flag = (player.flags & 1) != 0;
					break;
				case 2:case 3:
					flag = true;
					break;
				case 4:case 5:
					flag = false;
					break;
			}
			// Removal comes before startScene; with data[5] at 0 the actor stays and can fire
			// again.
			if (data[5] != 0)
				GameCanvas.removeEntity(this);
			GameCanvas.startScene(data[2], data[3], flag, data[4]);
		}
	}

	private void applyBonus()
	{
		if (subState == 4)
		{
			player.health = 100;
			GameCanvas.redrawFlags |= 0xffff0000;
		}
		else if (subState == 0)
		{
			// bonusPending is consumed: it sets bit 0 of player.data[6] once and is cleared.
			if (bonusPending)
				player.data[6] |= 1;
			bonusPending = false;
			player.data[6] |= 2;
			player.data[13] += 30;
			// These bonuses only ever raise player.data[5].
			if (player.data[5] <= 2)
				player.data[5] = 2;
			if (player.data[5] == 2)
				GameCanvas.redrawFlags |= 0xffff0000;
		}
		else if (subState == 1)
		{
			if (bonusPending)
				player.data[6] |= 1;
			bonusPending = false;
			player.data[6] |= 4;
			player.data[14] += 4;
			if (player.data[5] <= 4)
				player.data[5] = 4;
			if (player.data[5] == 4)
				GameCanvas.redrawFlags |= 0xffff0000;
		}
		else if (subState == 2 && (player.data[6] & 2) != 0)
		{
			player.data[13] += 30;
			if (player.data[5] == 2)
				GameCanvas.redrawFlags |= 0xffff0000;
		}
		else if (subState == 3 && (player.data[6] & 4) != 0)
		{
			player.data[14] += 4;
			if (player.data[5] == 4)
				GameCanvas.redrawFlags |= 0xffff0000;
		}
		// The effect argument is 3 + subState, so 3 to 7 for subStates 0 to 4.
		int[] args = { 3 + subState, 0, 1000 };
		new Actor(9, 10, posX >> 8, posY >> 8, args);
		GameCanvas.runCommand(data[0], data[1]);
	}

	private void updateLaps()
	{
		if (state == 0)
		{
			if (subState != 5)
			{
				if (overlaps(player.getBounds(), bounds))
					setAnimIndex(10);
				else
					setAnimIndex(0);
				return;
			}
			if (overlaps(player.getBounds(), bounds))
			{
				applyBonus();
				GameCanvas.removeEntity(this);
			}
		}
		else if (state == 1)
		{
			if (frameIndex == 4 && altFrame == 0)
			{
				applyBonus();
				return;
			}
			if (isFinished())
			{
				setAnimIndex(9);
				animation.play(bounds, animIndex2, frameIndex, posX, posY, flags,
						0, 0);
				state = 4;
			}
		}
	}

	public static boolean frozen = false;

	private boolean canTarget(Actor other)
	{
		// Actors without bit 0x100, other than 18954, qualify whatever their health; 18954 and
		// 0x100 actors qualify only while health > 0.
		if ((other.kind & 0x100) == 0 && other.kind != 18954 || other.kind == 18954 && other.health > 0 || (other.kind & 0x100) != 0 && other.health > 0)
		{
			if (parent != null)
			{
				// With a parent, only actors strictly past it qualify: to its right when flags bit
				// 0 is clear, to its left when set.
				if ((flags & 1) == 0)
				{
					if (other.posX <= parent.posX)
						return false;
				}
				else if (other.posX >= parent.posX)
					return false;
			}
			int[] box = other.getBounds();
			if (other.kind == 18954 || other.kind == 19211)
			{
				box[0] = other.posX - 2048;
				box[2] = other.posX + 2048;
			}
			if (other.kind == 23 && (other.animIndex2 == 14 || other.animIndex2 == 15 || other.animIndex2 == 16))
			{
				box[1] -= 10240;
				box[0] -= 4096;
				box[2] -= 4096;
			}
			if (other.kind == 14)
			{
				box[1] -= 10240;
				box[0] -= 4096;
				box[2] -= 4096;
			}
			if (overlaps(bounds, box))
				return true;
		}
		return false;
	}

	private void seekTarget(int tx, int ty)
	{
		int oldX = posX;
		int oldY = posY;
		Actor hit = null;
		int mode = data[4];
		// The box sits 0x300 either side of the current point. Except in modes 2 and 4 it is
		// stretched to cover the whole step from (tx, ty), so an actor passed during the step
		// still overlaps.
		bounds[0] = posX - 0x300;
		bounds[2] = posX + 0x300;
		bounds[1] = posY;
		bounds[3] = posY;
		if (mode != 2 && mode != 4)
		{
			if (oldX > tx)
				bounds[0] -= oldX - tx;
			else
				bounds[2] += tx - oldX;
			if (oldY > ty)
				bounds[1] -= oldY - ty;
			else
				bounds[3] += ty - oldY;
		}
		if (player.kind == 18954)
		{
			for (int idx = 0; idx < GameCanvas.actorCount; idx++)
			{
				Actor other = GameCanvas.actors[idx];
				// Of all matching actors, the one whose posX is closest to tx wins.
				if ((GameCanvas.difficulty <= 0 || parent.kind != 19211 || other.kind != 19211) && (other.kind == 18954 || other.kind == 19211 || other.kind == 19224 || other.kind == 14 || other.kind == 56 || other.kind == 23 && (other.kind != 23 || parent == null || parent.kind != 19211) || other.kind == 1045 && other.state == 0 || other.kind == 1046 && other.state == 0) && (other.kind != 19211 || other.state != 2 && other.state != 12 && (other.state != 8 || other.isFinished()) && other.state != 13 && (other.state != 3 || other.animIndex2 == 68 || other.animIndex2 == 70)) && (other.kind != 23 || other.state != 2 && other.state != 1) && (other.kind == 1045 || other.kind == 1046 || other.hasFlag(4)) && (other.kind != 1045 && other.kind != 1046 || other.hasFlag(1)) && other != parent && ((other.flags & 0x40000000) != 0 || other.hasFlag(1)) && canTarget(other) && (hit == null || GameCanvas.abs(tx - hit.posX) > GameCanvas.abs(tx - other.posX)))
					hit = other;
			}
		}
		if (hit != null)
		{
			// follower points at this actor only for the setMotion call.
			hit.follower = this;
			if (mode == 1)
				hit.setMotion(5, flags & 1, 5);
			else if (mode == 2 && parent.kind == 19211)
				hit.setMotion(5, flags & 1, 5);
			else if (mode == 0)
				hit.setMotion(5, flags & 1, 7);
			else if (mode == 4)
				hit.setMotion(10, flags & 1, 4);
			else if (mode == 10)
				hit.setMotion(10, flags & 1, 4);
			else if (mode == 7 || mode == 8)
				hit.setMotion(5, flags & 1, 11);
			else if (mode == 2 && parent.kind == 18954)
				hit.setMotion(1, flags & 1, 5);
			hit.follower = null;
			if (hit.kind == 18954)
			{
				state = 1;
				timer = -1;
			}
			else
				GameCanvas.removeEntity(this);
			return;
		}
		if (player.kind == 18954)
		{
			// Walk the tiles along the travelled path looking for an open one
			int tileX = tx >> 12;
			int endTile = posX >> 12;
			int tileY = ty - 1792 >> 12;
			int cur = tileX;
			// endTile moves one tile past the current one in the direction of travel, so the loop
			// also tests the tile reached this step.
			if (tx > posX)
				endTile--;
			else
				endTile++;
			while (cur != endTile)
			{
				if (isOpenKind(tileAt(cur, tileY)))
				{
					int[] spawn = { 0, 0, 1 };
					// Pixel units, like the posY >> 8 passed below: 4096 / 256 gives 16 pixels per
					// tile, so (cur + 1) << 4 is the right edge of tile cur and (cur << 4) + 8 its
					// centre.
					if ((flags & 1) != 0)
						posX = cur + 1 << 4;
					else
						posX = (cur << 4) + 8;
					Actor made = new Actor(8, 2, posX, posY >> 8, spawn);
					if ((flags & 1) != 0)
						made.flags |= 1;
					else
						made.flags &= ~1;
					GameCanvas.removeEntity(this);
					return;
				}
				if (tx > posX)
					cur--;
				else
					cur++;
			}
		}
	}

	private void updateMotion()
	{
		if (player.kind == 18954 && state == 1)
		{
			GameCanvas.removeEntity(this);
			return;
		}
		if (data[4] == 0)
			if (frozen)
				setAnimIndex(5);
			else
				setAnimIndex(0);
		int oldX = posX;
		int oldY = posY;
		// data[5..6] keep the position before this step; data[0..1] are the velocity and
		// data[2..3] the acceleration.
		data[5] = posX;
		data[6] = posY;
		if (!hasFlag(1))
		{
			GameCanvas.removeEntity(this);
			return;
		}
		if (frozen && timer <= 0)
		{
			// When frozen with no timer left, step and acceleration drop to a third, truncated: a
			// velocity of 10 moves 3.
			posX += data[0] / 3;
			posY += data[1] / 3;
			data[0] += data[2] / 3;
			data[1] += data[3] / 3;
		}
		else
		{
			posX += data[0];
			posY += data[1];
			data[0] += data[2];
			data[1] += data[3];
		}
		seekTarget(oldX, oldY);
	}

	// Reflects the velocity depending on the neighbouring tiles stored in data[10..18]
	private boolean bounceOff(int cellA, int cellB, int cellC)
	{
		// Cells index the row-major 3x3 grid in data[10..18], 4 being the centre. Only the second
		// branch can return false, when the vertical velocity ends up zero or positive; the
		// callers here ignore the result.
		if (data[10 + cellB] == data[10 + cellC] && data[10 + cellA] != 8)
		{
			// Division comes before multiplication, so a component below 100 becomes 0; 250 gives
			// 250 / 100 * 50 = 100, negated to -100.
			data[0] = -(data[0] / 100) * 50;
			data[1] = -(data[1] / 100) * 33;
		}
		else if (data[10 + cellB] != 8 && data[10 + cellC] == 8)
		{
			data[0] = data[0] / 100 * 50;
			data[1] = -(data[1] / 100) * 33;
			if (data[1] >= 0)
				return false;
		}
		else if (data[10 + cellB] == 8 && data[10 + cellC] != 8)
		{
			data[0] = -(data[0] / 100) * 50;
			data[1] = data[1] / 100 * 33;
		}
		else
		{
			data[0] = 0;
			data[1] = 0;
		}
		return true;
	}

	private boolean hitArea(int[] box, int action, int delay)
	{
		boolean hit = false;
		int[] spawnData = { 2, 0, 1 };
		// For other kinds, data[9] latches, so only the first call spawns the effect and applies
		// the hit; later calls return false.
		if (kind != 1042 && kind != 1053 && kind != 1079 && kind != 1081)
		{
			new Actor(8, 2, posX >> 8, posY >> 8, spawnData);
			GameCanvas.setCamera(8, 8);
			if (data[9] == 1)
				return false;
			data[9] = 1;
		}
		int[] area;
		if (box == null)
		{
			// The default area reaches 0x3000, three tiles, from the centre on each side.
			area = new int[4];
			area[0] = posX - 0x3000;
			area[1] = posY - 0x3000;
			area[2] = posX + 0x3000;
			area[3] = posY + 0x3000;
		}
		else
			area = box;
		for (int idx = 0; idx < GameCanvas.countD; idx++)
		{
			Actor target = GameCanvas.actorRefs[idx];
			if (overlaps(area, target.getBounds()) && (parent != target || target.kind != 19224))
			{
				target.follower = this;
				// The direction is 0 when the target is right of this actor and 1 otherwise.
				target.setMotion(action, posX < target.posX ? 0 : 1, delay);
				target.follower = null;
				hit = true;
			}
		}
		for (int idx = 0; idx < GameCanvas.actorCount; idx++)
		{
			Actor target = GameCanvas.actors[idx];
			if (target.kind == 14 && overlaps(area, target.getBounds()))
			{
				target.follower = this;
				target.setMotion(action, posX < target.posX ? 0 : 1, delay);
				target.follower = null;
				hit = true;
			}
			else if (target.kind == 23 && overlaps(area, target.getBounds()))
			{
				target.setMotion(action, 0, delay);
				hit = true;
			}
			else if (target.kind == 1046 && overlaps(area, target.getBounds()) && target.state == 0)
			{
				target.setMotion(action, 0, delay);
				hit = true;
			}
			else if (target.kind == 1045 && overlaps(area, target.getBounds()) && target.state == 0 && GameCanvas.categoryType != 0 && GameCanvas.categoryType != 1)
			{
				target.follower = this;
				target.setMotion(action, 0, delay);
				hit = true;
				target.follower = null;
			}
		}
		if (!frozen && (!GameCanvas.cinematicMode || GameCanvas.allowSpecial))
		{
			// The player is tested against the default area shrunk to 0x2000 on each side; a
			// passed box is left as it is.
			if (box == null)
			{
				area[0] += 0x1000;
				area[1] += 0x1000;
				area[2] -= 0x1000;
				area[3] -= 0x1000;
			}
			if (overlaps(area, player.getBounds()))
			{
				if (parent == player)
					action /= 5;
				player.setMotion(action, posX < player.posX ? 0 : 1, delay);
				hit = true;
			}
			if ((kind == 1042 || kind == 1053) && hit)
			{
				spawnData[0] = 1;
				new Actor(8, 2, posX >> 8, posY >> 8, spawnData);
			}
			return hit;
		}
		return hit;
	}

	private void hitAround(int action)
	{
		int[] box = getBounds();
		for (int idx = 0; idx < GameCanvas.countD; idx++)
		{
			Actor target = GameCanvas.actorRefs[idx];
			if (overlaps(box, target.getBounds()))
			{
				target.follower = this;
				target.setMotion(action, posX < target.posX ? 0 : 1, 6);
				target.follower = null;
			}
		}
		for (int idx = 0; idx < GameCanvas.actorCount; idx++)
		{
			Actor target = GameCanvas.actors[idx];
			if (target.kind == 14 && overlaps(box, target.getBounds()))
			{
				target.follower = this;
				target.setMotion(action, posX < target.posX ? 0 : 1, 6);
				target.follower = null;
			}
			else if (target.kind == 23 && overlaps(box, target.getBounds()))
				target.setMotion(action, 0, 6);
		}
		if (!frozen && (!GameCanvas.cinematicMode || GameCanvas.allowSpecial))
			if (overlaps(box, player.getBounds()))
				player.setMotion(action, posX < player.posX ? 0 : 1, 6);
	}

	private void updatePhysics2()
	{
		int oldX = posX;
		int oldY = posY;
		// seekTarget accepts this bit in place of hasFlag(1) when choosing targets.
		flags |= 0x40000000;
		// Speed test on velocities shifted down by 6 so the squares stay small. An x velocity of
		// 320 gives 5 * 5 = 25, which is at most 32, so the actor counts as stopped and data[8]
		// starts counting.
		if (data[9] != 0 || (data[1] >> 6) * (data[1] >> 6) + (data[0] >> 6) * (data[0] >> 6) <= 32)
		{
			data[8]++;
			if (data[5] == 11)
			{
				if (animIndex2 == 11)
				{
					setAnimIndex(12);
					GameCanvas.setAudioTrack(20);
					data[8] = 0;
					return;
				}
				hitAround(7);
				if (data[8] >= animation.getFrameCount(animIndex2))
				{
					GameCanvas.removeEntity(this);
					if (GameCanvas.enemyUnit == this)
						GameCanvas.enemyUnit = null;
				}
			}
			else
			{
				// After stopping, ticks 0 to 11 animate, tick 12 explodes once if data[9] is still
				// 0, and tick 16 removes the actor.
				if (data[8] < 12)
				{
					setAnimIndex(6);
					return;
				}
				if (data[8] == 12 && data[9] == 0)
				{
					GameCanvas.setAudioTrack(26);
					hitArea(null, 35, 6);
					return;
				}
				if (data[8] == 16)
				{
					GameCanvas.removeEntity(this);
					if (GameCanvas.enemyUnit == this)
						GameCanvas.enemyUnit = null;
				}
			}
			return;
		}
		posX += data[0];
		posY += data[1];
		// Sample the 3x3 tiles around the new position into data[10..18]
		int tileX = posX >> 0xc;
		int tileY = posY >> 0xc;
		for (int dy = -1; dy <= 1; dy++)
		{
			for (int dx = -1; dx <= 1; dx++)
			{
				int tile;
				// Cells off the map (-1) count as 8.
				if ((tile = tileAt(tileX + dx, tileY + dy)) == -1)
					tile = 8;
				// A kind-4 cell counts as 8 when both horizontal neighbours of the centre cell are
				// 8; the test uses the centre row whatever dx and dy are.
				if (tile == 4 && tileAt(tileX + 1, tileY) == 8 && tileAt(
						tileX - 1, tileY) == 8)
					tile = 8;
				// (-1, -1) goes to data[10], the centre to data[14] and (1, 1) to data[18].
				data[10 + (1 + dy) * 3 + (1 + dx)] = tile;
			}
		}
		// data[14] is the centre cell, the one the new position lies in.
		if (data[14] == 8)
		{
			if (parent == player)
			{
				if (data[11] == 8)
				{
					GameCanvas.setAudioTrack(20);
					hitArea(null, 35, 6);
					GameCanvas.removeEntity(this);
				}
				else
					data[9] = 1;
			}
			else if (data[0] > 0)
			{
				if (data[1] > 0)
				{
					bounceOff(0, 1, 3);
				}
				else if (data[1] < 0)
				{
					bounceOff(6, 7, 3);
				}
				else
				{
					data[0] = -(data[0] / 100) * 50;
					data[1] = -(data[1] / 100) * 33;
				}
			}
			else if (data[0] < 0)
			{
				if (data[1] > 0)
				{
					bounceOff(2, 1, 5);
				}
				else if (data[1] < 0)
				{
					bounceOff(8, 7, 5);
				}
				else
				{
					data[0] = -(data[0] / 100) * 50;
					data[1] = data[1] / 100 * 33;
				}
			}
			else
			{
				data[0] = data[0] / 100 * 50;
				data[1] = -(data[1] / 100) * 33;
			}
		}
		else
		{
			int[] box = getBounds();
			int[] otherBox;
			for (int idx = 0; idx < GameCanvas.actorCount; idx++)
			{
				Actor other = GameCanvas.actors[idx];
				otherBox = other.getBounds();
				if (other.kind == 1050)
				{
					otherBox[0] += 0x1000;
					otherBox[2] -= 0x1000;
					if (overlaps(box, otherBox))
					{
						if (parent == player)
						{
							GameCanvas.setAudioTrack(20);
							hitArea(null, 35, 6);
							GameCanvas.removeEntity(this);
						}
						else
						{
							// newX holds the y at which the straight path from the old position
							// reaches otherBox[0]; the shifts 2 + 2 - 4 cancel, so it is oldY - dy
							// * (oldX - otherBox[0]) / dx.
							int newX;
							if (oldX != posX)
								newX = oldY - (oldY - posY >> 2) * (oldX - otherBox[0]
										>> 2) / (oldX - posX >> 4);
							else
								newX = oldY;
							// A crossing below otherBox[1] puts the actor on top of the box with a
							// vertical bounce; otherwise it is pushed out sideways with a
							// horizontal bounce.
							if (newX < otherBox[1])
							{
								posY -= box[3] - otherBox[1];
								data[0] = data[0] / 100 * 50;
								data[1] = -(data[1] / 100) * 33;
							}
							else
							{
								if (oldX < posX)
									posX += otherBox[0] - box[2];
								else
									posX += otherBox[2] - box[0];
								data[0] = -(data[0] / 100) * 50;
								data[1] = data[1] / 100 * 33;
							}
						}
					}
					// Undoes the 0x1000 horizontal shrink, so otherBox ends with the values
					// getBounds returned.
					otherBox[0] -= 0x1000;
					otherBox[2] += 0x1000;
				}
				else if (other.kind == 1045 || other.kind == 1046)
				{
					if (overlaps(box, otherBox) && other.state == 0)
					{
						if (parent == player)
						{
							GameCanvas.setAudioTrack(20);
							hitArea(null, 35, 6);
							GameCanvas.removeEntity(this);
						}
						else if (oldX < other.posX)
						{
							posX -= otherBox[0] - posX;
							data[0] = -(data[0] / 100) * 50;
							data[1] = data[1] / 100 * 33;
						}
						else
						{
							posX -= otherBox[2] - posX;
							data[0] = -(data[0] / 100) * 50;
							data[1] = data[1] / 100 * 33;
						}
					}
				}
				else if (parent == player)
				{
					if (other.kind == 14 && overlaps(box, other.getBounds()))
					{
						GameCanvas.setAudioTrack(20);
						hitArea(null, 35, 6);
						GameCanvas.removeEntity(this);
					}
					else if (other.kind == 19211)
					{
						int[] doorBox;
						(doorBox = other.getBounds())[0] = other.posX - 0x1000;
						doorBox[2] = other.posX + 0x1000;
						if ((other.flags & 0x00020000) != 0)
							doorBox[1] = doorBox[3] - 8192;
						if (overlaps(box, doorBox))
						{
							GameCanvas.setAudioTrack(20);
							hitArea(null, 35, 6);
							GameCanvas.removeEntity(this);
						}
					}
				}
			}
		}
		// Acceleration is added every step, then the vertical velocity is clamped to plus or minus
		// 4096.
		data[1] += data[3];
		if (data[1] > 4096)
			data[1] = 4096;
		if (data[1] < -4096)
			data[1] = -4096;
		data[7]++;
	}

}
