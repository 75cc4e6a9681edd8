package com.solsatra.android.ANMP.GloftDRV5_scr854;

public final class GameScreen extends com.solsatra.android.ANMP.GloftDRV5_scr854.GameLoop implements com.solsatra.android.ANMP.GloftDRV5_scr854.Updatable, com.solsatra.android.ANMP.GloftDRV5_scr854.PlaybackControl
{
	static int gameState;
	static int projectionScale;
	private static byte[] segmentDirections;
	private static short[] segmentLengths;
	private static boolean[] selectionChanged;
	private static int[] selectionIndices;
	private static boolean selectionEnabled;
	private static boolean confirmSoundEnabled;
	private static boolean inputLocked;
	private static int fogColorAlt;
	private static int fogColor;
	private static int fogStartDepth;
	private static int fogEndDepth;
	private static SpriteSheetRenderer[] textureSprites;
	private static SpriteSheetRenderer[] uiSprites;
	private static int cameraHeight;
	private static int polygonColor;
	private static int fogAmount;
	private static int clipDx0;
	private static int clipDx1;
	private static int clipDz0;
	private static int clipDz1;
	private static int clipDy0;
	private static int clipDy1;
	private static int clipNear;
	private static int screenX0;
	private static int screenX1;
	private static int screenX2;
	private static int screenY0;
	private static int screenY1;
	private static int screenY2;
	private static int[] routeStartNodes;
	private static int[] routeStartOffsets;
	private static int[] routeEndOffsets;
	private static byte[][] byteTables;
	private static int[][] routeNodes;
	static boolean mirrored;
	private static int skyClipHeight;
	private static short[][] segmentPointsX;
	private static short[][] segmentPointsY;
	static Racer playerCar;
	private static int[] carUnlocked;
	private static int[] selectableItems;
	private static Racer[] cars;
	private static int trackIndex;
	static int x;
	static int y;
	private static int[] polygon;
	private static int[] clippedPolygon;
	private static int[] lastPolygon;
	static int targetNode;
	static int targetOffset;
	static int raceMode;
	static int routeIndex;
	private static boolean selectionConfirmed;
	private static int listOffset;
	private static boolean skipConfirmSound;
	private static boolean resumeMusicPending;
	private static int selectedCar;
	static byte[] carUpgradeLevels;
	private static int[] statLabelIds;
	private static int maxSpeedStat;
	private static int maxHandlingStat;
	private static short[][][] trackData;

	// Draws the remaining route as a dotted line from the player's car to the target.
	private static void drawRoutePath(int[] route, int count, int offsetX, int offsetY) {
		// route[0] and route[count - 1] are compared with segmentDirections, and the entries
		// between them are segment indices.
		if (count > 0) {
			GameLoop.graphics.setColor(4780112);
			int start = 1;
			int startPos;
			int endPos;
			if (raceMode != 8) {
				int node = 1;
				// Drawing starts at the segment the player's car is on. When that is not the first
				// segment, route[0] is overwritten in the caller's array.
				while (node < count - 1) {
					if (route[node] != playerCar.nodeIndex) {
						node++;
						continue;
					}
					if (node != 1) {
						route[0] = routeNodes[routeIndex][node - 2];
						start = node;
					} else {
						start = node;
					}
					break;
				}
				int carPos = segmentPosition(playerCar.nodeIndex, playerCar.nodeOffset);
				// Driving against the segment's direction measures the car's position from the
				// segment's far end.
				startPos = playerCar.direction != segmentDirections[route[start]] ? segmentLengths[route[start]] - carPos : carPos;
				int targetPos = segmentPosition(targetNode, targetOffset);
				endPos = segmentLengths[route[count - 2]] - targetPos;
			} else {
				// Mode 8 draws from the route's stored start instead of from the car.
				int routeStart = segmentPosition(routeStartNodes[routeIndex], routeStartOffsets[routeIndex]);
				startPos = route[0] != segmentDirections[route[1]] ? segmentLengths[route[1]] - routeStart : routeStart;
				endPos = segmentPosition(targetNode, routeEndOffsets[routeIndex]);
			}
			// Segments with direction 3 or 0 count the target's position from their far end.
			if (segmentDirections[targetNode] == 3 || segmentDirections[targetNode] == 0) {
				endPos = segmentLengths[targetNode] - endPos;
			}
			if (startPos < 0) {
				startPos = 0;
			}
			for (int node = start; node < count - 1; node++) {
				int from = 0;
				short length = segmentLengths[route[node]];
				int to;
				if (node == start) {
					from = startPos + 0;
					if (route[0] != segmentDirections[route[start]] && count - 2 != start) {
						to = 0;
					} else {
						to = length;
					}
				} else {
					to = length;
				}
				if (node == count - 2) {
					to -= endPos;
					if (route[count - 1] != segmentDirections[route[count - 2]] && count - 2 != start) {
						from = segmentLengths[route[node]];
					}
				}
				// Ordering from and to lets the loop run upward whatever the travel direction.
				if (from > to) {
					int swap = from;
					from = to;
					to = swap;
				}
				// A dot is drawn at every second point, plus one at to - 1 so each piece's end is
				// marked. from and to index the segment's point arrays, so they must stay within
				// their length.
				for (; from < to; from += 2) {
					fillRect(segmentPointsX[route[node]][from] + offsetX - 1, segmentPointsY[route[node]][from] + offsetY - 1, 3, 3);
				}
				if (to > 0) {
					fillRect(segmentPointsX[route[node]][to - 1] + offsetX - 1, segmentPointsY[route[node]][to - 1] + offsetY - 1, 3, 3);
				}
			}
		}
	}

	// Projects and draws one triangle; vertices are (x, depth, y) triples, [9] holds colour/texture, [10] the flags.
	private static void drawPolygon(int[] polygonData, boolean clip) {
		int x0 = polygonData[0];
		int x1 = polygonData[3];
		int x2 = polygonData[6];
		int z0 = polygonData[1];
		int z1 = polygonData[4];
		int z2 = polygonData[7];
		int y0 = polygonData[2];
		int y1 = polygonData[5];
		int y2 = polygonData[8];
		// Flags and colour are read from the field polygon, not from polygonData, so the recursive
		// calls on clippedPolygon keep this triangle's flags. Those calls pass clip as false, so a
		// piece is never clipped twice.
		if ((polygon[10] & 0x800) != 0 ? false : clip) {
			// A triangle wholly beyond depth 20480, or wholly at or before 256, is dropped before
			// any work.
			if (z0 > 20480 && z1 > 20480 && z2 > 20480 || z0 <= 256 && z1 <= 256 && z2 <= 256) {
				return;
			}
			// Clip against the near plane at depth 256
			if ((polygon[10] & 0x1000) != 0) {
				if (z0 < 256) {
					z0 = 256;
				}
				if (z2 < 256) {
					z1 = 256;
					z2 = 256;
				}
			} else if (z0 < 256 && z1 < 256) {
				clipDx0 = x0 - x2;
				clipDx1 = x1 - x2;
				clipDz0 = z0 - z2;
				clipDz1 = z1 - z2;
				clipDy0 = y0 - y2;
				clipDy1 = y1 - y2;
				int ratio0 = GameLoop.fixedDiv(clipNear = 256 - z2, clipDz0);
				int ratio1 = GameLoop.fixedDiv(clipNear, clipDz1);
				x0 = GameLoop.fixedMul(clipDx0, ratio0) + x2;
				x1 = GameLoop.fixedMul(clipDx1, ratio1) + x2;
				y0 = GameLoop.fixedMul(clipDy0, ratio0) + y2;
				y1 = GameLoop.fixedMul(clipDy1, ratio1) + y2;
				z0 = 256;
				z1 = 256;
			} else if (z1 < 256 && z2 < 256) {
				clipDx0 = x1 - x0;
				clipDx1 = x2 - x0;
				clipDz0 = z1 - z0;
				clipDz1 = z2 - z0;
				clipDy0 = y1 - y0;
				clipDy1 = y2 - y0;
				int ratio0 = GameLoop.fixedDiv(clipNear = 256 - z0, clipDz0);
				int ratio1 = GameLoop.fixedDiv(clipNear, clipDz1);
				x1 = GameLoop.fixedMul(clipDx0, ratio0) + x0;
				x2 = GameLoop.fixedMul(clipDx1, ratio1) + x0;
				y1 = GameLoop.fixedMul(clipDy0, ratio0) + y0;
				y2 = GameLoop.fixedMul(clipDy1, ratio1) + y0;
				z2 = 256;
				z1 = 256;
			} else if (z0 < 256 && z2 < 256) {
				clipDx0 = x0 - x1;
				clipDx1 = x2 - x1;
				clipDz0 = z0 - z1;
				clipDz1 = z2 - z1;
				clipDy0 = y0 - y1;
				clipDy1 = y2 - y1;
				int ratio0 = GameLoop.fixedDiv(clipNear = 256 - z1, clipDz0);
				int ratio1 = GameLoop.fixedDiv(clipNear, clipDz1);
				x0 = GameLoop.fixedMul(clipDx0, ratio0) + x1;
				x2 = GameLoop.fixedMul(clipDx1, ratio1) + x1;
				y0 = GameLoop.fixedMul(clipDy0, ratio0) + y1;
				y2 = GameLoop.fixedMul(clipDy1, ratio1) + y1;
				z2 = 256;
				z0 = 256;
			} else if (z0 < 256) {
				clipDx0 = x1 - x0;
				clipDx1 = x2 - x0;
				clipDz0 = z1 - z0;
				clipDz1 = z2 - z0;
				clipDy0 = y1 - y0;
				clipDy1 = y2 - y0;
				int ratio0 = GameLoop.fixedDiv(clipNear = 256 - z0, clipDz0);
				int ratio1 = GameLoop.fixedDiv(clipNear, clipDz1);
				clippedPolygon[0] = GameLoop.fixedMul(clipDx0, ratio0) + x0;
				clippedPolygon[3] = x0 + GameLoop.fixedMul(clipDx1, ratio1);
				clippedPolygon[6] = x2;
				clippedPolygon[2] = GameLoop.fixedMul(clipDy0, ratio0) + y0;
				clippedPolygon[5] = GameLoop.fixedMul(clipDy1, ratio1) + y0;
				clippedPolygon[8] = y2;
				clippedPolygon[1] = 256;
				clippedPolygon[4] = 256;
				clippedPolygon[7] = z2;
				clippedPolygon[9] = polygonData[9];
				x0 = clippedPolygon[0];
				z0 = clippedPolygon[1];
				y0 = clippedPolygon[2];
				drawPolygon(clippedPolygon, false);
			} else if (z1 < 256) {
				clipDx0 = x0 - x1;
				clipDx1 = x2 - x1;
				clipDz0 = z0 - z1;
				clipDz1 = z2 - z1;
				clipDy0 = y0 - y1;
				clipDy1 = y2 - y1;
				int ratio0 = GameLoop.fixedDiv(clipNear = 256 - z1, clipDz0);
				int ratio1 = GameLoop.fixedDiv(clipNear, clipDz1);
				clippedPolygon[0] = GameLoop.fixedMul(clipDx0, ratio0) + x1;
				clippedPolygon[3] = x1 + GameLoop.fixedMul(clipDx1, ratio1);
				clippedPolygon[6] = x2;
				clippedPolygon[2] = GameLoop.fixedMul(clipDy0, ratio0) + y1;
				clippedPolygon[5] = GameLoop.fixedMul(clipDy1, ratio1) + y1;
				clippedPolygon[8] = y2;
				clippedPolygon[1] = 256;
				clippedPolygon[4] = 256;
				clippedPolygon[7] = z2;
				clippedPolygon[9] = polygonData[9];
				x1 = clippedPolygon[0];
				z1 = clippedPolygon[1];
				y1 = clippedPolygon[2];
				drawPolygon(clippedPolygon, false);
			} else if (z2 < 256) {
				clipDx0 = x0 - x2;
				clipDx1 = x1 - x2;
				clipDz0 = z0 - z2;
				clipDz1 = z1 - z2;
				clipDy0 = y0 - y2;
				clipDy1 = y1 - y2;
				int ratio0 = GameLoop.fixedDiv(clipNear = 256 - z2, clipDz0);
				int ratio1 = GameLoop.fixedDiv(clipNear, clipDz1);
				clippedPolygon[0] = GameLoop.fixedMul(clipDx0, ratio0) + x2;
				clippedPolygon[3] = x2 + GameLoop.fixedMul(clipDx1, ratio1);
				clippedPolygon[6] = x1;
				clippedPolygon[2] = GameLoop.fixedMul(clipDy0, ratio0) + y2;
				clippedPolygon[5] = GameLoop.fixedMul(clipDy1, ratio1) + y2;
				clippedPolygon[8] = y1;
				clippedPolygon[1] = 256;
				clippedPolygon[4] = 256;
				clippedPolygon[7] = z1;
				clippedPolygon[9] = polygonData[9];
				x2 = clippedPolygon[0];
				z2 = clippedPolygon[1];
				y2 = clippedPolygon[2];
				drawPolygon(clippedPolygon, false);
			}
		}
		// 0x20000 and 0x10000 each limit the sprite to one driving direction. 0x8000 chooses
		// whether directions 1 and 3 or 0 and 2 count, and mirrored inverts that choice. All three
		// depths must be at least 256 before dividing.
		if ((polygon[10] & 0x1000) != 0) {
			// Textured quad drawn as a perspective sprite, optionally only for one driving direction
			if (((polygon[10] & 0x20000) == 0
					|| ((polygon[10] & 0x8000) != 0 ? !((playerCar.direction == 1 || playerCar.direction == 3) ^ mirrored) : !((playerCar.direction == 0 || playerCar.direction == 2) ^ mirrored)))
					&& ((polygon[10] & 0x10000) == 0 || ((polygon[10] & 0x8000) != 0
					? ((playerCar.direction != 1 && playerCar.direction != 3 ? 0 : 1) ^ (!mirrored ? 1 : 0)) == 0
					: ((playerCar.direction != 0 && playerCar.direction != 2 ? 0 : 1) ^ (!mirrored ? 1 : 0)) == 0)) && (z0 >= 256 && z1 >= 256 && z2 >= 256)) {
				// Only vertices 0 and 1 are projected. The lower corner under vertex 0 is the
				// fourth corner of a parallelogram, y2 + y0 - y1, at depth z0. Adding 427 centres
				// x on the 854-pixel width used by the bounds test below.
				int projX0 = projectionScale * x0 / z0 + 427;
				int projTop0 = x - projectionScale * y0 / z0;
				int projX1 = projectionScale * x1 / z1 + 427;
				int projTop1 = x - projectionScale * y1 / z1;
				int projBottom1 = x - projectionScale * y2 / z1;
				int projBottom0 = x - (y2 + y0 - y1) * projectionScale / z0;
				// With 0x400, the sprite is skipped unless vertex 0 projects left of vertex 1.
				if ((polygon[10] & 0x400) == 0 || projX0 < projX1) {
					int flip = 0;
					if ((polygon[10] & 0x4000) != 0) {
						flip = 1;
					}
					int drawBottom1;
					int drawX1;
					int drawTop0;
					// Edges are passed left to right; swapping them toggles flip so the texture
					// keeps its orientation.
					if (projX0 > projX1) {
						drawBottom1 = projBottom1;
						drawX1 = projX0;
						flip = flip == 0 ? 1 : 0;
						drawTop0 = projTop1;
						projTop1 = projTop0;
					} else {
						drawBottom1 = projBottom0;
						drawX1 = projX1;
						projBottom0 = projBottom1;
						projX1 = projX0;
						drawTop0 = projTop0;
					}
					// polygon[9] packs the texture in bits 0 to 7, the palette in bits 8 to 14 and
					// the frame in bits 16 to 23.
					int textureId = polygon[9] & 0xff;
					int frame = polygon[9] >> 16 & 0xff;
					int palette = polygon[9] >> 8 & 0x7f;
					textureSprites[textureId].setPalette(palette);
					try {
						textureSprites[textureId].paintPerspective(GameLoop.graphics, frame, projX1, drawX1, drawTop0, projTop1, projBottom0, drawBottom1, flip != 0 ? 1 : 0);
					} catch (Exception e) {
						new StringBuffer().append("Perspective Sprite Error :: texture_id = ").append(textureId)
								.append("; frame = ").append(frame).append("; pal = ").append(palette);
					}
				}
			}
		} else {
			// Fog grows with depth between fogStartDepth and fogEndDepth
			if (z0 != lastPolygon[1]) {
				if (z0 > fogStartDepth) {
					fogAmount = (z0 - fogStartDepth << 8) / (fogEndDepth - fogStartDepth);
				} else {
					fogAmount = 0;
				}
			}
			polygonColor = polygon[9];
			if (fogAmount != 0) {
				// Flags 0x200 or 0x80 fade toward fogColorAlt instead of fogColor.
				if ((polygon[10] & 0x200) == 0 && (polygon[10] & 0x80) == 0) {
					polygonColor = blendColor(fogColor, polygonColor, fogAmount);
				} else {
					polygonColor = blendColor(fogColorAlt, polygonColor, fogAmount);
				}
			}
			GameLoop.graphics.setColor(polygonColor);
			int clipped = 0;
			// If any vertex has cameraHeight + y below zero, drawing is held to the top
			// skyClipHeight rows, and the clip is reset after the fill.
			if (skyClipHeight > 0 && (cameraHeight + y0 < 0 || cameraHeight + y1 < 0 || cameraHeight + y2 < 0)) {
				GameLoop.setClip(GameLoop.graphics, 0, 0, 854, skyClipHeight);
				clipped = 1;
			}
			// Only reproject vertices that changed since the previous polygon
			if (x0 != lastPolygon[0] || z0 != lastPolygon[1]) {
				screenX0 = x0 * projectionScale / z0 + 427;
			}
			if (y0 != lastPolygon[2] || z0 != lastPolygon[1]) {
				screenY0 = x - y0 * projectionScale / z0;
			}
			if (x1 != lastPolygon[3] || z1 != lastPolygon[4]) {
				screenX1 = projectionScale * x1 / z1 + 427;
			}
			if (y1 != lastPolygon[5] || z1 != lastPolygon[4]) {
				screenY1 = x - y1 * projectionScale / z1;
			}
			// Flag 4 draws a line from vertex 0 to vertex 1, and vertex 2 is not projected.
			if ((polygon[10] & 4) == 0) {
				if (x2 != lastPolygon[6] || z2 != lastPolygon[7]) {
					screenX2 = projectionScale * x2 / z2 + 427;
				}
				if (y2 != lastPolygon[8] || z2 != lastPolygon[7]) {
					screenY2 = x - y2 * projectionScale / z2;
				}
			}
			if ((polygon[10] & 4) != 0) {
				GameLoop.drawLine(GameLoop.graphics, screenX0, screenY0, screenX1, screenY1);
			} else {
				GameLoop.prepareFill(GameLoop.graphics);
				int minX;
				if (screenX0 < screenX1) {
					minX = screenX0;
				} else {
					minX = screenX1;
				}
				if (minX >= screenX2) {
					minX = screenX2;
				}
				int maxX;
				if (screenX0 > screenX1) {
					maxX = screenX0;
				} else {
					maxX = screenX1;
				}
				if (maxX <= screenX2) {
					maxX = screenX2;
				}
				int minY;
				if (screenY0 < screenY1) {
					minY = screenY0;
				} else {
					minY = screenY1;
				}
				if (minY >= screenY2) {
					minY = screenY2;
				}
				int maxY;
				if (screenY0 > screenY1) {
					maxY = screenY0;
				} else {
					maxY = screenY1;
				}
				int bottom = maxY <= screenY2 ? screenY2 : maxY;
				// The fill is skipped when the bounding box lies wholly outside 854 by 480.
				if (maxX >= 0 && minX <= 854 && bottom >= 0 && minY <= 480) {
					GameLoop.fillTriangle(screenX0, screenY0, screenX1, screenY1, screenX2, screenY2);
				}
			}
			copyPolygon(polygonData, lastPolygon, 0, 0, 10);
			if (clipped != 0) {
				resetClip();
			}
		}
	}

	/**
	 * Always writes from dst index 0; the fourth argument is not read, and any exception from the
	 * copy is swallowed.
	 */
	private static void copyPolygon(int[] src, int[] dst, int srcPos, int ignored, int length) {
		try {
			GameLoop.copyInts(src, srcPos, dst, 0, length);
		} catch (Exception e) {}
	}

	private static void copyShortArray(short[] src, short[] dst, int srcPos, int ignored, int length) {
		try {
			GameLoop.copyShorts(src, srcPos, dst, 0, 11);
		} catch (Exception e) {}
	}

	// Draws the stat bars of the selected car, comparing the current and the next upgrade level.
	private static void drawCarStats(int[][] upgrades) {
		int panelX = MenuLayout.panelX + 218;
		if (gameState == 76) {
			panelX += MenuLayout.extraX + 225;
		}
		int panelY = MenuLayout.panelY + 270;
		if (gameState == 76) {
			panelY += MenuLayout.extraY + 10;
		}
		int[] nextStats = new int[6];
		int[] currentStats = new int[6];
		int textX = panelX + 3;
		int textY = panelY + 3;
		drawPanel(panelX, panelY, 178, 255, 220, 2236962, true);
		// Upgrade row level - 1 holds a level's values, level 0 means no upgrade, and the preview
		// level stops at upgrades.length.
		byte level = carUpgradeLevels[selectedCar];
		int nextLevel;
		if (upgrades != null) {
			if (level < upgrades.length) {
				nextLevel = level + 1;
			} else {
				nextLevel = level;
			}
		} else {
			nextLevel = level;
		}
		nextStats[1] = currentStats[1] = cars[selectedCar].baseSpeed;
		if (upgrades != null) {
			if (nextLevel != 0) {
				nextStats[1] += GameLoop.upgradeValue(upgrades[nextLevel - 1][3]);
			}
			if (level != 0) {
				currentStats[1] += GameLoop.upgradeValue(upgrades[level - 1][3]);
			}
		}
		// Every stat is scaled to the 172-pixel bar; speed and grip are scaled against
		// maxSpeedStat and maxHandlingStat.
		currentStats[1] = currentStats[1] * 172 / maxSpeedStat;
		nextStats[1] = nextStats[1] * 172 / maxSpeedStat;
		// Acceleration is shown as 80000 over the time: a time of 1000 gives 80, then a bar of 137
		// pixels.
		nextStats[2] = currentStats[2] = 80000 / cars[selectedCar].getAccelerationTime(0);
		if (upgrades != null) {
			if (nextLevel != 0) {
				nextStats[2] = 80000 / cars[selectedCar].getAccelerationTime(upgrades[nextLevel - 1][5]);
			}
			if (level != 0) {
				currentStats[2] = 80000 / cars[selectedCar].getAccelerationTime(upgrades[level - 1][5]);
			}
		}
		currentStats[2] = currentStats[2] * 172 / 100;
		nextStats[2] = nextStats[2] * 172 / 100;
		int currentTopGear = cars[selectedCar].gearSpeeds[cars[selectedCar].gearSpeeds.length - 1];
		int nextTopGear;
		if (upgrades != null) {
			// Column 7 is a percent bonus on the top gear, so 10 turns 200 into 220.
			nextTopGear = nextLevel != 0 ? (upgrades[nextLevel - 1][7] + 100) * currentTopGear / 100 : currentTopGear;
			if (level != 0) {
				currentTopGear = currentTopGear * (upgrades[level - 1][7] + 100) / 100;
			}
		} else {
			nextTopGear = currentTopGear;
		}
		currentStats[3] = convertSpeed(currentTopGear) * 172 / 500;
		nextStats[3] = convertSpeed(nextTopGear) * 172 / 500;
		nextStats[4] = currentStats[4] = cars[selectedCar].grip;
		if (upgrades != null) {
			if (nextLevel != 0) {
				nextStats[4] = nextStats[4] * (upgrades[nextLevel - 1][6] + 100) / 100;
			}
			if (level != 0) {
				currentStats[4] = currentStats[4] * (upgrades[level - 1][6] + 100) / 100;
			}
		}
		currentStats[4] = currentStats[4] * 172 / maxHandlingStat;
		nextStats[4] = nextStats[4] * 172 / maxHandlingStat;
		nextStats[5] = currentStats[5] = cars[selectedCar].physicsParams[15];
		if (upgrades != null) {
			if (nextLevel != 0) {
				int value = nextStats[5];
				nextStats[5] = (upgrades[nextLevel - 1][4] + 100) * value / 100;
			}
			if (level != 0) {
				int value = currentStats[5];
				currentStats[5] = (upgrades[level - 1][4] + 100) * value / 100;
			}
		}
		currentStats[5] = currentStats[5] * 172 / 1000;
		nextStats[5] = nextStats[5] * 172 / 1000;
		// Index 0 of both arrays is unused.
		for (int stat = 1; stat < nextStats.length; stat++) {
			uiSprites[1].setPalette(0);
			drawText(statLabelIds[stat], 1, textX, textY, 20);
			textY += 25;
			int current = currentStats[stat];
			int shown = nextStats[stat];
			int diff = shown - current;
			int diffColor;
			// A loss shows the next value in grey with the drop in red; a gain shows the current
			// value in grey with the rise in green.
			if (current > shown) {
				diff = current - shown;
				diffColor = 16711680;
			} else {
				shown = current;
				diffColor = 65280;
			}
			GameLoop.setColor(0);
			fillRect(textX, textY, 172, 4);
			GameLoop.setColor(10526880);
			fillRect(textX, textY, shown, 4);
			if (diff > 0) {
				GameLoop.setColor(diffColor);
				fillRect(textX + shown, textY, diff, 4);
			}
			textY += 30;
		}
	}

	/**
	 * Each non-null source row gets a fresh array, so dst shares no rows with src. Null rows leave
	 * dst untouched, and dst must be at least as long as src.
	 */
	private static void copyShorts2D(short[][] src, short[][] dst) {
		int length = src.length;
		for (int row = 0; row < length; row++) {
			if (src[row] != null) {
				dst[row] = new short[src[row].length];
				short[] srcRow = src[row];
				short[] dstRow = dst[row];
				try {
					GameLoop.copyShorts(srcRow, 0, dstRow, 0, srcRow.length);
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Same deep copy one level up: each table gets a new row array before its rows are copied.
	 */
	private static void copyShorts3D(short[][][] src, short[][][] dst) {
		int length = src.length;
		for (int table = 0; table < length; table++) {
			if (src[table] != null) {
				dst[table] = new short[src[table].length][];
				copyShorts2D(src[table], dst[table]);
			}
		}
	}

	// Handles confirm and scroll keys of a selection list; returns true when the selection is confirmed.
	private static boolean handleSelectionInput(int slot, int count, int prevKey1, int prevKey2, int nextKey1, int nextKey2, boolean unused) {
		boolean confirmed;
		// While inputLocked is set, no key is read and no state changes.
		if (inputLocked) {
			confirmed = false;
		} else if (selectionEnabled && (GameLoop.isKeyPressed(5) || GameLoop.isKeyPressed(11) || GameLoop.isKeyPressed(Options.softKeysSwapped ? 18 : 19))) {
			if (!skipConfirmSound && confirmSoundEnabled && gameState != 81 && gameState != 77 && gameState != 47 && gameState != 49) {
				try {
					// At most one sound plays: the pending one first, then sound 10 for an
					// unlocked car in slot 0, otherwise 12.
					if (gameState != 45 && resumeMusicPending) {
						resumeMusicPending = false;
						SoundManager.playSound(0, 0, 0);
					} else if (slot == 0 && carUnlocked != null && gameState != 14 && carUnlocked[selectionIndices[slot]] == 1) {
						SoundManager.playSound(10, 1, 1);
					} else if (gameState != 49) {
						SoundManager.playSound(12, 1, 1);
					}
				} catch (Exception e) {}
			}
			if (skipConfirmSound) {
				skipConfirmSound = false;
			}
			confirmed = true;
		} else {
			int changed;
			// A key state below zero counts as pressed. Previous and next are checked separately,
			// so both can apply in one call.
			if (GameLoop.keyStates[prevKey1] >= 0 && GameLoop.keyStates[prevKey2] >= 0) {
				changed = 0;
			} else {
				// listOffset wraps within 0 to selectableItems.length -
				// trackData[trackIndex].length, and selectionIndices[1] mirrors it after every
				// scroll.
				if (--listOffset < 0) {
					listOffset = selectableItems.length - trackData[trackIndex].length;
				}
				// Only states 22 and 49 step the slot's own index; the wrap below applies in every
				// state.
				if (gameState == 22 || gameState == 49) {
					selectionIndices[slot] = selectionIndices[slot] - 1;
				}
				selectionChanged[slot] = true;
				selectionConfirmed = false;
				selectionIndices[1] = listOffset;
				changed = 1;
			}
			if (GameLoop.keyStates[nextKey1] < 0 || GameLoop.keyStates[nextKey2] < 0) {
				if (gameState == 22 || gameState == 49) {
					selectionIndices[slot] = selectionIndices[slot] + 1;
				}
				if (++listOffset > selectableItems.length - trackData[trackIndex].length) {
					listOffset = 0;
				}
				selectionChanged[slot] = true;
				selectionConfirmed = false;
				selectionIndices[1] = listOffset;
				changed = 1;
			}
			// Wrap the selection around the list
			if (selectionIndices[slot] < 0) {
				selectionIndices[slot] = count - 1;
			}
			if (selectionIndices[slot] > count - 1) {
				selectionIndices[slot] = 0;
			}
			if (changed != 0 && gameState != 12) {
				SoundManager.playSound(11, 1, 1);
			}
			// Runs on every call that does not confirm, even when no key moved.
			onSelectionChanged(slot);
			confirmed = false;
		}
		return confirmed;
	}
}
