/*
 * Drives one computer-controlled car on a tile grid, keeping its position as a tile plus a pixel
 * offset inside that tile. update runs a two-state machine. In state 0 the car waits until it
 * nears the tile edge it is heading for, then planRoute picks an exit from the openDirs bits,
 * biased by towardPlayer. In state 1 it turns until the heading matches the plan, and then
 * reposition snaps it into the lane for the new direction. advance moves the car by heading and
 * speed, and wrapOffset carries offsets across tile borders and reports each move to the world's
 * tile marks. checkCollisions runs separately and stops or slows cars through speed and penalty.
 */
package app.chase;

public class Car extends Vehicle {

    /**
     * Set only by kind 2. Armed cars keep preferring the player's direction after reaching its
     * tile, and they pick the crash sound while MissionData.alarm is on.
     */
    boolean      armed           = false;
    /**
     * Latched true the first time the car stands on the player's tile. While it is set, planRoute
     * stops restricting unarmed, non-moving cars to the player's direction.
     */
    boolean      reached         = false;
    boolean      parked          = false;
    /**
     * Set by the pixel-position constructor; update's distance check never removes local cars.
     */
    boolean      local           = false;
    /**
     * Travel direction bit: 1 moves down (offsetY grows), 2 right, 4 up and 8 left; 0 means no
     * exit was found.
     */
    byte         direction;
    int          tileX;
    int          tileY;
    int          carIndex;
    /**
     * Pixel position inside tile (tileX, tileY); wrapOffset moves the car to a neighbouring tile
     * when an offset leaves 0 to tileSize - 1.
     */
    int          offsetX         = 0;
    int          offsetY         = 0;
    ChaseGame      world;
    Car[]         cars;
    /**
     * Ceiling that update accelerates toward in steps of 3; setting it to 0 keeps a stopped car
     * from starting again.
     */
    int          maxSpeed2;
    static boolean      verbose         = false;
    /**
     * 0 while driving toward the next tile edge, 1 while turning onto the plan chosen at that
     * edge.
     */
    int          state           = 0;
    int          steer           = 0;
    /**
     * Result of planRoute: heading, direction bit, and starting offsetX and offsetY.
     */
    int[]        plan            = null;
    /**
     * In state 1, braking turns on every update, while coasting turns only after patience runs
     * out.
     */
    boolean      braking         = false;
    boolean      coasting        = false;
    /**
     * Distance budget for a coasting turn: state 1 subtracts speed from it on each update and
     * starts turning once it goes negative. It is reset to 124 after every completed turn.
     */
    int          patience        = 124;
    /**
     * Added to speed for each step in advance. checkCollisions resets it to 0 and then sets it to
     * slow, stop or back off the car.
     */
    int          penalty         = 0;
    /**
     * -1 when idle. After a collision sound it counts up on each update and returns to -1 once it
     * passes 100, so the sound repeats at most once per about a hundred updates.
     */
    int          waitTimer       = -1;
    /**
     * Pixel position at the previous advance, used to pass person.computeMove the distance moved
     * since then.
     */
    int          lastX           = 0;
    int          lastY           = 0;

    final void update() {
        if (waitTimer >= 0 && ++waitTimer > 100) {
            waitTimer = -1;
        }
        // Accelerates by 3 per update toward maxSpeed2, but a car at speed 0 only starts once the
        // player's car goes at least 7.
        if (speed < maxSpeed2 && (world.car.speed >= 7 || speed != 0)) {
            speed += 3;
        }

        /* ---------- state logic ---------- */
        switch (state) {

            // Each branch fires when the car nears the edge it is heading for. The clockwise turn
            // on screen (left to up, up to right, right to down, down to left) brakes at once, the
            // anticlockwise turn coasts, and going straight sets neither flag.
            case 0:
                braking = false;
                coasting = false;

                // Moving left with offsetX under 30; the exits are tested around (tileX, tileY +
                // 1) through openDirs(0, 1).
                if (offsetX < 30 && direction == 8) {
                    byte dir = towardPlayer();
                    plan = planRoute(openDirs(0, 1), dir);
                    if (plan[1] == 4) {
                        braking = true;
                    } else if (plan[1] == 1) {
                        if (active) {
                            // Active cars with a positive offsetY double patience, so they coast
                            // twice as far before turning.
                            if (offsetY > 0) {
                                patience *= 2;
                            }
                        }
                        coasting = true;
                    }
                    // With no open exit the plan is all zeros and neither flag is set, so state 1
                    // never turns; dropping speed and maxSpeed2 to 0 keeps the car where it is.
                    if (plan[1] == 0) {
                        speed = maxSpeed2 = 0;
                    }
                    state++;
                    break;
                }

                // Moving right with offsetX past 54; the exits are tested around (tileX + 1,
                // tileY). Down brakes and up coasts, mirroring the leftward case.
                if (offsetX > 54 && direction == 2) {
                    byte dir = towardPlayer();
                    plan = planRoute(openDirs(1, 0), dir);
                    if (plan[1] == 1) {
                        braking = true;
                    } else if (plan[1] == 4) {
                        if (active) {
                            if (offsetY > 0) {
                                patience *= 2;
                            }
                        }
                        coasting = true;
                    }
                    if (plan[1] == 0) {
                        speed = maxSpeed2 = 0;
                    }
                    plan[2] += TileMapRenderer.tileSize;
                    state++;
                    break;
                }

                // Moving up with offsetY under 30; the exits are tested around the car's own cell.
                // Right brakes and left coasts.
                if (offsetY < 30 && direction == 4) {
                    byte dir = towardPlayer();
                    plan = planRoute(openDirs(0, 0), dir);
                    if (plan[1] == 2) {
                        braking = true;
                    } else if (plan[1] == 8) {
                        if (active) {
                            if (offsetX > 0) {
                                patience *= 2;
                            }
                            coasting = true;
                        } else {
                            coasting = true;
                        }
                    }
                    if (plan[1] == 0) {
                        speed = maxSpeed2 = 0;
                    }
                    state++;
                    break;
                }

                // Moving down with offsetY past 54; the exits are tested around (tileX + 1, tileY
                // + 1). Left brakes and right coasts.
                if (offsetY > 54 && direction == 1) {
                    byte dir = towardPlayer();
                    plan = planRoute(openDirs(1, 1), dir);
                    if (plan[1] == 8) {
                        braking = true;
                    } else if (plan[1] == 2) {
                        if (active) {
                            if (offsetX > 0) {
                                patience *= 2;
                            }
                            coasting = true;
                        } else {
                            coasting = true;
                        }
                    }
                    if (plan[1] == 0) {
                        speed = maxSpeed2 = 0;
                    }
                    state++;
                    break;
                }

                break;

            case 1:
                // Braking calls turn with 3 (active) or 2 on every update. Coasting calls turn
                // with -2 or -1, and only once patience has been used up by the distance driven.
                if (coasting) {
                    if ((patience -= speed) < 0) {
                        if (active) {
                            turn(-2);
                        } else {
                            turn(-1);
                        }
                    }
                } else if (braking) {
                    if (active) {
                        turn(3);
                    } else {
                        turn(2);
                    }
                }

                // keep turning until the heading is close to the planned one
                int dist = Math.abs(heading - plan[0]);
                // A dist of up to 300 counts as aligned. A dist above 3200 is also accepted, for
                // example heading 3500 against plan 0. A straight-on plan gives dist 0 and ends
                // state 1 in the same update.
                if (dist >= 300 && dist <= 3200) {
                    break;
                }

                // Completes the turn: exact heading, fresh patience, the lane for the new
                // direction, then back to state 0.
                heading = plan[0];
                patience = 124;
                reposition(plan[1]);
                direction = (byte) plan[1];
                state = 0;
                break;
        }

        // tileCol and tileRow are read as the player's tile here and throughout this class.
        int playerTileX = TileMapRenderer.tileCol;
        int playerTileY = TileMapRenderer.tileRow;

        if (!reached && tileX == playerTileX && tileY == playerTileY) {
            reached = true;
        }

        wrapOffset();
        // A car more than 2 tiles away on either axis that is neither moving nor local, and still
        // has a slot, is handed to world.removeSlot. The rest of the update still runs.
        if ((Math.abs(tileX - playerTileX) > 2
                || Math.abs(tileY - playerTileY) > 2) && !moving && !local
                && carIndex > -1) {
            world.removeSlot(carIndex);
        }
        turn(steer);
        advance(state != 0);
    }

    /**
     * Runs four checks in order: against the player's car, against the partner car, against cars
     * in adjacent tiles while turning, and against cars in this tile. The three ranges are
     * half-widths in pixels of square boxes.
     */
    final void checkCollisions() {
        final int hitRange   = 19;
        final int nearRange  = 17;
        final int touchRange = 7;

        // An active car whose person is done is skipped entirely and keeps its last penalty.
        if (active && person.done) return;
        // penalty is rebuilt on every call, so it only affects the steps taken until the next
        // check.
        penalty = 0;

        // Only runs within one tile of the player on both axes. dx and dy are the player's pixel
        // position minus this car's, with worldX and worldY used as the player's offset in its
        // tile.
        if (Math.abs(TileMapRenderer.tileCol - tileX) < 2
                && Math.abs(TileMapRenderer.tileRow - tileY) < 2) {

            int dx = TileMapRenderer.worldX
                   + (TileMapRenderer.tileCol - tileX) * TileMapRenderer.tileSize - offsetX;
            int dy = TileMapRenderer.worldY
                   + (TileMapRenderer.tileRow - tileY) * TileMapRenderer.tileSize - offsetY;

            int absX = Math.abs(dx);
            int absY = Math.abs(dy);

            if (absX < hitRange && absY < hitRange) {
                // The first hit plays one sound, crash for armed cars during an alarm and a beep
                // otherwise; waitTimer then blocks repeats.
                if (!active && waitTimer < 0) {
                    if (armed && MissionData.alarm) {
                        SoundPlayer.playCrash();
                    } else {
                        SoundPlayer.playBeep();
                    }
                    waitTimer = 0;
                }

                // Adds a quarter of speed to the step: speed 20 moves as 25 until the penalty is
                // cleared.
                penalty = speed / 4;

                if (absX < nearRange && absY < nearRange) {

                    // An active car touching an inactive player car stops, and if the player is
                    // still moving its person is deactivated.
                    if (active && !world.car.active) {
                        if (absX <= touchRange && absY <= touchRange) {
                            if (world.car.speed != 0) person.deactivate();
                            speed = maxSpeed2 = 0;
                        }
                        return;
                    }

                    // When the player's car is active, active cars ignore it and other cars react
                    // only inside the 7 px touch box.
                    if (world.car.active) {
                        if (active) {
                            return;
                        }
                        if (absX > touchRange || absY > touchRange) {
                            return;
                        }
                    }

                    // A forward-moving car reports the hit to world.applyPenalty. A moving car
                    // also loses maxSpeed2 and stays stopped, while other cars keep maxSpeed2 and
                    // accelerate again in update.
                    if (speed > 0) {
                        world.applyPenalty(moving, armed && MissionData.alarm);
                        if (moving) {
                            maxSpeed2 = 0;
                        }
                    }

                    // The player's car is pushed by dx and dy, and this car ends with both speed
                    // and penalty at 0.
                    world.car.nudge(dx, dy);
                    penalty = speed = 0;
                }
            }
        }

        if (world.car.partner != null
                || (world.car.active && MissionData.hasCar)) {

            // bounds gives the other car's tile in [0] and [1] and its in-tile offset in [2] and
            // [3], and it is compared the same way as the player above.
            int[] bounds = world.car.getBounds();
            if (bounds != null) {

                int absX = Math.abs(bounds[2]
                        + (bounds[0] - tileX) * TileMapRenderer.tileSize - offsetX);
                int absY = Math.abs(bounds[3]
                        + (bounds[1] - tileY) * TileMapRenderer.tileSize - offsetY);

                if (absX < hitRange - 1 && absY < hitRange - 1) {
                    // Inside 18 px the car steps 16 less than its speed.
                    penalty = -16;

                    if (absX < nearRange && absY < nearRange) {
                        if (active) {
                            if (absX <= touchRange && absY <= touchRange) {
                                speed = 0;
                            }
                            return;
                        }
                        System.out.println("otherCar crash");
                        // Setting penalty to -speed before zeroing speed makes the next step
                        // negative: speed 20 steps as -20, or -17 after update adds 3, which backs
                        // the car off.
                        penalty = -speed;
                        speed = 0;
                    }
                }
            }
        }

        // While turning, an inactive car checks other inactive cars exactly one tile away on
        // either axis. relX and relY are this car's pixel position minus the other car's.
        if (state == 1 && !active) {
            for (int i = 0; i < world.cars.length; i++) {
                if (world.cars[i] == null) continue;
                Car other = world.cars[i];

                if (other.active) continue;
                if (Math.abs(other.tileX - tileX) == 1
                        || Math.abs(other.tileY - tileY) == 1) {

                    int relX = TileMapRenderer.tileSize * (tileX - other.tileX)
                            - other.offsetX + offsetX;
                    if (Math.abs(relX) < hitRange - 1) {
                        int relY = TileMapRenderer.tileSize * (tileY - other.tileY)
                                - other.offsetY + offsetY;
                        if (Math.abs(relY) < hitRange - 1) {
                            resolveContact(other, relX, relY);
                            other.wrapOffset();
                        }
                    }
                }
            }
        }

        // bit i of the flags is set when car i occupies this tile
        int flags = world.getTileFlags(tileX, tileY);
        // Bits for this car and for empty slots are skipped, and each candidate must also match
        // this tile by its own fields.
        for (int i = 0; i < world.cars.length; i++) {
            if ((flags & 1 << i) == 0 || i == carIndex) continue;
            Car other = world.cars[i];
            if (other == null) continue;

            if (other.tileY != tileY || other.tileX != tileX) continue;

            // Cars going the same way, or with either one stopped, go to resolveContact. When
            // exactly one of the pair is active, contact only counts inside the touch box and
            // while that car's person is not done. Crossing cars within 15 px just slow by 7.
            if (direction == other.direction
                    || direction == 0 || other.direction == 0) {
                int relX = offsetX - other.offsetX;
                int relY = offsetY - other.offsetY;
                boolean collision;

                if (active && !other.active) {
                    collision = Math.abs(relX) <= touchRange
                            && Math.abs(relY) <= touchRange && !person.done;
                } else if (!active && other.active) {
                    collision = Math.abs(relX) <= touchRange
                            && Math.abs(relY) <= touchRange && !other.person.done;
                } else {
                    collision = true;
                }

                if (collision) {
                    resolveContact(other, relX, relY);
                    other.wrapOffset();
                }
            } else if (Math.abs(offsetX - other.offsetX) < nearRange - 1
                       && Math.abs(offsetY - other.offsetY) < nearRange - 1) {
                penalty = -touchRange;
            }
        }

        wrapOffset();
    }

    /**
     * Stops whichever car is behind along this car's direction, judged by the sign of the offset
     * on that axis within 18 px. Moving down with relY 5, this car is ahead and the other stops;
     * with relY -5 this car stops. A car with direction 0 halts the other if either axis is within
     * 18 px. An offset of exactly 0 on the travel axis stops neither car.
     */
    private final void resolveContact(Car other, int relX, int relY) {
        final int sepMargin = 18;

        switch (direction) {
            case 0:
                if (Math.abs(relX) < sepMargin || Math.abs(relY) < sepMargin) {
                    other.speed = 0;
                }
                break;

            case 1:
                if (relY < sepMargin && relY > 0) {
                    other.speed = 0;
                } else if (relY > -sepMargin && relY < 0) {
                    speed = 0;
                }
                break;

            case 2:
                if (relX < sepMargin && relX > 0) {
                    other.speed = 0;
                } else if (relX > -sepMargin && relX < 0) {
                    speed = 0;
                }
                break;

            case 4:
                if (relY < sepMargin && relY > 0) {
                    System.out.println("CAR_" + carIndex + " breaking, going UP");
                    speed = 0;
                } else if (relY > -sepMargin && relY < 0) {
                    other.speed = 0;
                }
                break;

            case 8:
                if (relX < sepMargin && relX > 0) {
                    speed = 0;
                } else if (relX > -sepMargin && relX < 0) {
                    other.speed = 0;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Sets the coordinate across the new direction to a fixed lane: 12 px from the top for right,
     * 12 px from the left for up, and tileSize - 12 for down and left, so opposite directions sit
     * on opposite sides. Active cars sit 10 px further in. An offset that is already out of range
     * keeps the lane in the neighbouring tile: offsetX -20 going down becomes -12, and wrapOffset
     * then moves the car one tile left with offsetX tileSize - 12.
     */
    private final void reposition(int newDir) {
        final int roadWidth  = 12;
        final int activeBias = active ? -10 : 0;

        switch (newDir) {
            case 1:
                if (offsetX < 0) {
                    offsetX = -roadWidth + activeBias;
                } else {
                    offsetX = TileMapRenderer.tileSize - roadWidth + activeBias;
                }
                break;

            case 2:
                if (offsetY > TileMapRenderer.tileSize) {
                    offsetY = TileMapRenderer.tileSize + roadWidth - activeBias;
                } else {
                    offsetY = roadWidth - activeBias;
                }
                break;

            case 4:
                if (offsetX > TileMapRenderer.tileSize) {
                    offsetX = TileMapRenderer.tileSize + roadWidth - activeBias;
                } else {
                    offsetX = roadWidth - activeBias;
                }
                break;

            case 8:
                if (offsetY < 0) {
                    offsetY = -roadWidth + activeBias;
                } else {
                    offsetY = TileMapRenderer.tileSize - roadWidth + activeBias;
                }
                break;

            default:
                break;
        }
        wrapOffset();
    }

    // direction bits pointing towards the player; falls back to in-tile offsets on the same tile
    private final byte towardPlayer() {
        // Car at tile (5, 3) and player at (2, 7) give 8 | 1 = 9, two bits for a diagonal.
        byte dir = (byte) (
            (tileX > TileMapRenderer.tileCol ? 8 : (tileX < TileMapRenderer.tileCol ? 2 : 0))
          | (tileY > TileMapRenderer.tileRow ? 4 : (tileY < TileMapRenderer.tileRow ? 1 : 0))
        );

        // On the same tile the in-tile offsets are compared with worldX and worldY instead; if
        // both are equal the result stays 0.
        if (dir == 0) {
            dir = (byte) (dir
                | (offsetX > TileMapRenderer.worldX ? 8 : (offsetX < TileMapRenderer.worldX ? 2 : 0))
                | (offsetY > TileMapRenderer.worldY ? 4 : (offsetY < TileMapRenderer.worldY ? 1 : 0))
            );
        }
        return dir;
    }

    // direction bits of the exits open from the given neighbouring tile, excluding the way back
    private final byte openDirs(int rightBias, int downBias) {
        // Bits 1 and 2 test cell (y, x), bit 4 the cell above and bit 8 the cell to the left, so
        // the biases shift which cells are tested. Each bit stays clear when its flag check is set
        // or when it would reverse the current direction.
        int x   = tileX + rightBias;
        int y   = tileY + downBias;
        byte dirs = 0;
        if (TileMapRenderer.isWallAt(y, x, true)
                && !TileMapRenderer.hasSideFlag(
                    TileMapRenderer.tileGrid[y][x],
                    TileMapRenderer.wallKinds[1][1], 4)
                && direction != 4) {
            dirs |= 1;
        }
        if (TileMapRenderer.isWallAt(y, x, false)
                && !TileMapRenderer.hasFlag(
                    TileMapRenderer.tileGrid[y][x],
                    TileMapRenderer.wallKinds[1][1])
                && direction != 8) {
            dirs |= 2;
        }
        if (TileMapRenderer.isWallAt(y - 1, x, true)
                && !TileMapRenderer.hasSideFlag(
                    TileMapRenderer.tileGrid[y - 1][x],
                    TileMapRenderer.wallKinds[1][1], 4)
                && direction != 1) {
            dirs |= 4;
        }
        if (TileMapRenderer.isWallAt(y, x - 1, false)
                && !TileMapRenderer.hasFlag(
                    TileMapRenderer.tileGrid[y][x - 1],
                    TileMapRenderer.wallKinds[1][1])
                && direction != 2) {
            dirs |= 8;
        }
        return dirs;
    }

    private final boolean hasBit(byte mask, byte bits) {
        return (mask & bits) != 0;
    }

    /**
     * Moving cars drop the bits toward the player as long as some other exit remains. Other cars
     * keep only the bits toward the player, unless none match or the car has reached the player
     * without being armed. From what is left, the first of right, left, down, up wins. Example:
     * exits 1|2, preferred 1, a non-moving car that has not reached the player gives masked 1 and
     * route {1800, 1, -20, 0} for an inactive car.
     */
    private final int[] planRoute(byte available, byte preferred) {
        if (moving) {
            byte masked = (byte) (available & ~preferred);
            if (masked != 0) {
                available = masked;
            }
        } else {
            byte masked = (byte) (available & preferred);
            if (masked != 0 && (!reached || armed)) {
                available = masked;
            }
        }

        // Holds heading, direction bit, offsetX and offsetY, and stays all zeros when no bit is
        // left. The signed offsets matter only in place, where their sign steers reposition into
        // this tile or the previous one.
        int[] route = new int[] { 0, 0, 0, 0 };

        if (hasBit(available, (byte) 2)) {
            // Headings are 900 apart: up 0, right 900, down 1800, left 2700.
            route[0] = 900;
            route[1] = 2;
            route[3] = active ? 8 : 20;
        } else if (hasBit(available, (byte) 8)) {
            route[0] = 2700;
            route[1] = 8;
            route[3] = active ? -12 : -20;
        } else if (hasBit(available, (byte) 1)) {
            route[0] = 1800;
            route[1] = 1;
            route[2] = active ? -12 : -20;
        } else if (hasBit(available, (byte) 4)) {
            route[0] = 0;
            route[1] = 4;
            route[2] = active ? 8 : 20;
        }
        return route;
    }

    /**
     * Moves at most one tile per axis per call, so an offset must lie within one tile size of the
     * valid range. Each move updates the world's tile marks from the old tile to the new one.
     */
    private final void wrapOffset() {
        if (offsetX >= TileMapRenderer.tileSize) {
            tileX++;
            world.markTile(carIndex, tileX, tileY, tileX - 1, tileY, false);
            offsetX -= TileMapRenderer.tileSize;
        } else if (offsetX < 0) {
            tileX--;
            world.markTile(carIndex, tileX, tileY, tileX + 1, tileY, false);
            offsetX += TileMapRenderer.tileSize;
        }

        if (offsetY >= TileMapRenderer.tileSize) {
            tileY++;
            world.markTile(carIndex, tileX, tileY, tileX, tileY - 1, false);
            offsetY -= TileMapRenderer.tileSize;
        } else if (offsetY < 0) {
            tileY--;
            world.markTile(carIndex, tileX, tileY, tileX, tileY + 1, false);
            offsetY += TileMapRenderer.tileSize;
        }
    }

    final void advance(boolean turning) {
        // Debug output and the HUD pointer from the player's pixel position to this car run only
        // for moving cars.
        if (moving) {
            System.out.println("I am at: " + tileX + "|" + tileY
                    + ", myREcDir=" + direction);
            System.out.println("I am at: " + offsetX + "|" + offsetY
                    + ", myREcDir=" + direction);
            int px = TileMapRenderer.tileCol * TileMapRenderer.tileSize + TileMapRenderer.worldX;
            int py = TileMapRenderer.tileRow * TileMapRenderer.tileSize + TileMapRenderer.worldY;
            world.hud.computeDirection(px, py,
                    tileX * TileMapRenderer.tileSize + offsetX,
                    tileY * TileMapRenderer.tileSize + offsetY);
        }
        // Steps by the table entry for heading / 100 times speed + penalty, divided by 1000 with
        // truncation toward zero, so a product under 1000 in size moves nothing on that axis.
        offsetX += cosTable[heading / 100] * (speed + penalty) / 1000;
        offsetY -= sinTable[heading / 100] * (speed + penalty) / 1000;
        wrapOffset();

        // An active car carries its person along: it stops once the person is done, wakes the
        // person at the current tile, and passes the movement since the last step with Y negated.
        if (active && speed > 0) {
            if (person.done) speed = 0;
            if (!person.visible) person.wake(tileX, tileY);

            int curX = tileX * TileMapRenderer.tileSize + offsetX;
            int curY = tileY * TileMapRenderer.tileSize + offsetY;
            person.computeMove(lastY - curY, curX - lastX, false);
            lastY = curY;
            lastX = curX;
        }

        // The screen position is relative to the player's tile drawn at centerX and centerY. The
        // frame index is heading / 225, so 2700 gives 12, and the sprite is centred on x and drawn
        // 9 px above y.
        x = (tileX - TileMapRenderer.tileCol) * TileMapRenderer.tileSize + TileMapRenderer.centerX + offsetX;
        y = (tileY - TileMapRenderer.tileRow) * TileMapRenderer.tileSize + TileMapRenderer.centerY + offsetY;
        headingIndex = heading / 225;
        drawX = x - Vehicle.frameBounds[headingIndex][1] / 2;
        drawY = y - 9;
    }

    /**
     * Kinds 0 and 2 are plain cars with their own frame, and kind 2 is also armed. Kinds 1 and 3
     * carry a Spark person and are active, which fixes their speed at 14 instead of startSpeed.
     * place then searches around (startX, startY).
     */
    public Car(ChaseGame world, int kind, int startX, int startY, int startSpeed,
               int order, int carIdx) {

        switch (kind) {
            case 0:
                image = Vehicle.frames[1];
                break;
            case 1:
                person = new Spark(true, true, false);
                active = true;
                break;
            case 2:
                armed  = true;
                image  = Vehicle.frames[2];
                break;
            case 3:
                person = new Spark(true, false, false);
                active = true;
                break;
            default:
                break;
        }

        this.world = world;
        cars = new Car[world.cars.length];
        carIndex = carIdx;
        speed = startSpeed;
        maxSpeed2 = startSpeed;
        if (active) {
            speed = 14;
            maxSpeed2 = 14;
        }

        place(startX, startY, order, false);
    }

    /**
     * Builds a local car from a pixel position; a moving one starts at speed 42 and the rest start
     * at 0.
     */
    public Car(ChaseGame world, int kind, int pixelX, int pixelY,
               boolean fromParent, boolean inParking, int carIdx) {

        System.out.println("CREATING LOCAL GHOST");
        local     = true;
        moving    = fromParent;
        speed     = fromParent ? 42 : 0;
        maxSpeed2 = speed;
        this.world  = world;
        parked    = inParking;
        cars      = new Car[world.cars.length];
        carIndex  = carIdx;

        tileX = pixelX / TileMapRenderer.tileSize;
        tileY = pixelY / TileMapRenderer.tileSize;

        if (kind == 0) kind = 1;

        switch (kind) {
            case 1:
                // Rounds to the nearest tile: a remainder over half a tile moves the car to the
                // next column or row, then place puts it there without searching.
                if (pixelX % TileMapRenderer.tileSize > TileMapRenderer.tileSize / 2) tileX++;
                if (pixelY % TileMapRenderer.tileSize > TileMapRenderer.tileSize / 2) tileY++;
                image = Vehicle.frames[kind];
                place(tileX, tileY, -1, true);
                System.out.println("LOCAL GHOST AT: "
                        + tileX + "|" + tileY + ", "
                        + offsetX + "|" + offsetY);
                break;
            case 3:
                person  = new Spark(true, true, false);
                active  = true;
                // Active kinds keep the exact pixel remainder and skip place, so this constructor
                // gives them no route, heading or tile mark.
                offsetX = pixelX % TileMapRenderer.tileSize;
                offsetY = pixelY % TileMapRenderer.tileSize;
                System.out.println("CREATING BULLE PESSANT");
                break;
            case 4:
                person  = new Spark(true, false, true);
                active  = true;
                offsetX = pixelX % TileMapRenderer.tileSize;
                offsetY = pixelY % TileMapRenderer.tileSize;
                break;
            default:
                image = Vehicle.frames[kind];
                break;
        }
    }

    private final void place(int col, int row, int order, boolean exactPos) {
        if (exactPos) {
            tileX = col;
            tileY = row;
        } else {
            // search the neighbourhood for a road tile, in reverse order when order > 0
            int iterStart = 1;
            if (order > 0) {
                iterStart = -1;
            }

            // Offsets run from 2 down to -2, or from -2 up to 2 when order > 0, skipping 1 on each
            // axis and the start tile itself. The first tile with hasAnyWall wins; if none does,
            // tileX and tileY keep their previous values.
            search:
            for (int j = 2 * iterStart; j != 3 * -iterStart; j -= iterStart) {
                if (j == 1) continue;
                for (int i = 2 * iterStart; i != 3 * -iterStart; i -= iterStart) {
                    if (i == 1) continue;
                    if (Math.abs(j) + Math.abs(i) < 1) continue;
                    if (TileMapRenderer.hasAnyWall(row + j, col + i)) {
                        tileX = col + i;
                        tileY = row + j;
                        break search;
                    }
                }
            }
        }

        // Plans from the car's own cell to set heading, direction and starting offsets. reposition
        // then snaps the lane, and advance computes the screen position before the tile is
        // registered.
        int[] route = planRoute(openDirs(0, 0), towardPlayer());
        heading  = route[0];
        direction = (byte) route[1];
        offsetX  = route[2];
        offsetY  = route[3];

        // With no exit the tile becomes -1, -1 and the car is never registered in the tile marks.
        if (direction == 0) {
            tileX = -1;
            tileY = -1;
        } else {
            reposition(direction);
            advance(true);
            world.markTile(carIndex, tileX, tileY, 0, 0, true);
            System.out.println("CAR " + carIndex + " OK --- " + tileX + "|" + tileY);
        }
    }
}
